/*
 * Maps rows of mli_measures through ORMLite: a measure code with a plan year and two area values.
 * The accessors copy values without checks, and no field is the ORMLite id.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable (tableName = MliMeasures.TABLE_NAME)
public class MliMeasures {
	
	public static final String TABLE_NAME = "mli_measures";
	public static final String MLI_MEASURES_ID = "mli_measures_id";
	public static final String PLAN_YEAR = "plan_year";
	public static final String MEASURE_CD = "measure_cd";
	public static final String AREA = "area";
	public static final String AREA_ODN = "area_odn";
	
	// canBeNull = false adds NOT NULL to the generated table. Both mliMeasuresId and arodID must
	// be set before create, or the database rejects the row.
	@DatabaseField(canBeNull = false, columnName = MLI_MEASURES_ID)
	private Integer mliMeasuresId;
	
	// This column name is a literal rather than a constant, so queries on it must spell out
	// arodes_int_num themselves.
	@DatabaseField(canBeNull = false, columnName = "arodes_int_num")
	private Integer arodID;
	
	@DatabaseField(columnName = PLAN_YEAR)
	private Integer planYear;
	
	@DatabaseField(columnName = MEASURE_CD)
	private String measureCd;
	
	@DatabaseField(columnName = AREA)
	private Float area;
	
	@DatabaseField(columnName = AREA_ODN)
	private Float areaOdn;
	
	public Integer getMliMeasuresId() {
		return mliMeasuresId;
	}

	public void setMliMeasuresId(Integer mliMeasuresId) {
		this.mliMeasuresId = mliMeasuresId;
	}

	public Integer getArodID() {
		return arodID;
	}

	public void setArodID(Integer arodID) {
		this.arodID = arodID;
	}

	public Integer getPlanYear() {
		return planYear;
	}

	public void setPlanYear(Integer planYear) {
		this.planYear = planYear;
	}

	public String getMeasureCd() {
		return measureCd;
	}

	public void setMeasureCd(String measureCd) {
		this.measureCd = measureCd;
	}

	public Float getArea() {
		return area;
	}

	public void setArea(Float area) {
		this.area = area;
	}

	public Float getAreaOdn() {
		return areaOdn;
	}

	public void setAreaOdn(Float areaOdn) {
		this.areaOdn = areaOdn;
	}
}
