/*
 * Maps each row of table f_parcel through ORMLite. A row holds an internal parcel number, the
 * parcel number as text, four administrative codes, an area, two register numbers and extra
 * information. Every field is nullable and has a plain getter and setter. parcel_int_num is also
 * the column name used by FParcelLandUse, so land-use rows can be matched to a parcel through it.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FParcel.TABLE_NAME)
public class FParcel {
	public static final String TABLE_NAME = "f_parcel";

	/**
	 * Public column names let queries name columns without repeating the strings; changing a value
	 * changes which column is read and written.
	 */
	public static final String PARCEL_INT_NUM = "parcel_int_num";
	public static final String PARCEL_NR = "parcel_nr";
	public static final String COUNTY_CD = "county_cd";
	public static final String DISTRICT_CD = "district_cd";
	public static final String MUNICIPALITY_CD = "municipality_cd";
	public static final String COMMUNITY_CD = "community_cd";
	public static final String PARCEL_AREA = "parcel_area";
	/**
	 * Register numbers are kept as text, so any letters, slashes or leading zeros in them are kept
	 * unchanged.
	 */
	public static final String LAND_REGISTER_NR = "land_register_nr";
	public static final String DIST_COURT_REG_NR = "dist_court_reg_nr";
	public static final String PARCEL_ADD_INFO = "parcel_add_info";

	/**
	 * This field is not marked id, so ORMLite's id-based DAO calls do not apply to this table, and
	 * rows are found by querying this column.
	 */
	@DatabaseField(columnName = PARCEL_INT_NUM)
	private Long parcelIntNum;
	@DatabaseField(columnName = PARCEL_NR)
	private String parcelNr;
	@DatabaseField(columnName = COUNTY_CD)
	private String countyCd;
	@DatabaseField(columnName = DISTRICT_CD)
	private String districtCd;
	@DatabaseField(columnName = MUNICIPALITY_CD)
	private String municipalityCd;
	@DatabaseField(columnName = COMMUNITY_CD)
	private String communityCd;
	/**
	 * Stored as a Float, so areas have single precision and lose digits beyond about seven
	 * significant figures.
	 */
	@DatabaseField(columnName = PARCEL_AREA)
	private Float parcelArea;
	@DatabaseField(columnName = LAND_REGISTER_NR)
	private String landRegisterNr;
	@DatabaseField(columnName = DIST_COURT_REG_NR)
	private String distCourtRegNr;
	@DatabaseField(columnName = PARCEL_ADD_INFO)
	private String parcelAddInfo;

	public Long getParcelIntNum() {
		return parcelIntNum;
	}

	public void setParcelIntNum(Long parcelIntNum) {
		this.parcelIntNum = parcelIntNum;
	}

	public String getParcelNr() {
		return parcelNr;
	}

	public void setParcelNr(String parcelNr) {
		this.parcelNr = parcelNr;
	}

	public String getCountyCd() {
		return countyCd;
	}

	public void setCountyCd(String countyCd) {
		this.countyCd = countyCd;
	}

	public String getDistrictCd() {
		return districtCd;
	}

	public void setDistrictCd(String districtCd) {
		this.districtCd = districtCd;
	}

	public String getMunicipalityCd() {
		return municipalityCd;
	}

	public void setMunicipalityCd(String municipalityCd) {
		this.municipalityCd = municipalityCd;
	}

	public String getCommunityCd() {
		return communityCd;
	}

	public void setCommunityCd(String communityCd) {
		this.communityCd = communityCd;
	}

	public Float getParcelArea() {
		return parcelArea;
	}

	public void setParcelArea(Float parcelArea) {
		this.parcelArea = parcelArea;
	}

	public String getLandRegisterNr() {
		return landRegisterNr;
	}

	public void setLandRegisterNr(String landRegisterNr) {
		this.landRegisterNr = landRegisterNr;
	}

	public String getDistCourtRegNr() {
		return distCourtRegNr;
	}

	public void setDistCourtRegNr(String distCourtRegNr) {
		this.distCourtRegNr = distCourtRegNr;
	}

	public String getParcelAddInfo() {
		return parcelAddInfo;
	}

	public void setParcelAddInfo(String parcelAddInfo) {
		this.parcelAddInfo = parcelAddInfo;
	}

}
