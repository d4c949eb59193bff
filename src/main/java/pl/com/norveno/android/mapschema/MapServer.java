/*
 * Mutable record of one map server row, filled by MapSchemaLoader through its setters and shared
 * by the map group and schema that reference it.
 */
package pl.com.norveno.android.mapschema;

public class MapServer {

	private int mapServerID;
	/**
	 * Starts true; nothing in the loader changes it.
	 */
	private boolean enabled = true;
	/**
	 * Raw type text, matched with equals against the MapServerType constants.
	 */
	private String mapServerType;
	private String url;
	private String description;
	/**
	 * Integer parsed from the stored CRS text after its first five characters.
	 */
	private int crs;
	private int mapId;

	public int getMapServerID() {
		return mapServerID;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getMapServerType() {
		return mapServerType;
	}

	public void setMapServerType(String mapServerType) {
		this.mapServerType = mapServerType;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setMapServerID(int mapServerID) {
		this.mapServerID = mapServerID;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String uRL) {
		url = uRL;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCrs() {
		return crs;
	}

	public void setCrs(int crs) {
		this.crs = crs;
	}

	public int getMapId() {
		return mapId;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	@Override
	public String toString() {
		return String.format("id=%d, type=%s, url=%s", mapServerID, mapServerType, url); 
	}	
}
