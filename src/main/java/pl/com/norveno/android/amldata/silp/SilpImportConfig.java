/*
 * Carries one import request to SilpDownloadService. SilpDataTab.getDataRange sets the option
 * codes and year range through the constructor. The SILP connection settings and the forestry list
 * are added afterwards through setters, and the service reads every field through the getters.
 */
package pl.com.norveno.android.amldata.silp;

public class SilpImportConfig {
	private String[] dataOptions;
	private Integer fromDate;
	private Integer toDate;
	public SilpConfiguration silpConfig;
	public String[] forestries;

	public SilpConfiguration getSilpConfig() {
		return silpConfig;
	}

	public void setSilpConfig(SilpConfiguration silpConfig) {
		this.silpConfig = silpConfig;
	}

	public String[] getForestries() {
		return forestries;
	}

	public void setForestries(String[] forestries) {
		this.forestries = forestries;
	}

	public String[] getDataOptions() {
		return dataOptions;
	}

	public Integer getFromDate() {
		return fromDate;
	}

	public Integer getToDate() {
		return toDate;
	}

	public SilpImportConfig(String[] dataOptions, Integer fromDate,
			Integer toDate) {
		this.dataOptions = dataOptions;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

}
