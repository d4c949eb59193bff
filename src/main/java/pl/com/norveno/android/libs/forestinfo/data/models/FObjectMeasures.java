/*
 * Maps each row of table f_object_measures through ORMLite, holding a plan position, year and
 * type, a measure and an urgency code, an object reference and five text flag columns. Every field
 * except planPos accepts null. Apart from the getters and setters, one method turns the stored
 * plan position into a shorter display string.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FObjectMeasures.TABLE_NAME)
public class FObjectMeasures {

	/**
	 * These are distinct int constants 0, 1 and 2; none of them is stored in any column of this
	 * class.
	 */
	public static final int ALL = 0;
	public static final int STARTED = 1;
	public static final int FINISHED = 2;

	public static final String TABLE_NAME = "f_object_measures";

	public static final String PLAN_POS = "plan_pos";
	public static final String PLAN_OBJ_NUM = "plan_obj_num";
	public static final String PLAN_YEAR = "plan_year";
	public static final String PLAN_TYPE_CD = "plan_type_cd";
	public static final String MEASURE_CD = "measure_cd";
	public static final String URGENCY_CD = "urgency_cd";
	public static final String AREA_REF_FL = "area_ref_fl";
	public static final String OBJECT_TYPE_FL = "object_type_fl";
	public static final String OBJECT_REF = "object_ref";
	public static final String MEASURE_DONE_FL = "measure_done_fl";
	public static final String ACTUAL_DONE_FL = "actual_done_fl";
	public static final String ACTUAL_QTY_FL = "actual_qty_fl";

	/**
	 * canBeNull = false makes the created table declare plan_pos NOT NULL, so inserting a row
	 * whose planPos is null fails in the database.
	 */
	@DatabaseField(columnName = PLAN_POS, canBeNull = false)
	private Long planPos;
	@DatabaseField(columnName = PLAN_OBJ_NUM)
	private Integer planObjNum;
	@DatabaseField(columnName = PLAN_YEAR)
	private Integer planYear;
	@DatabaseField(columnName = PLAN_TYPE_CD)
	private String planTypeCd;
	@DatabaseField(columnName = MEASURE_CD)
	private String measureCd;
	@DatabaseField(columnName = URGENCY_CD)
	private String urgencyCd;
	@DatabaseField(columnName = AREA_REF_FL)
	private String areaRefFl;
	@DatabaseField(columnName = OBJECT_TYPE_FL)
	private String objectTypeFl;
	@DatabaseField(columnName = OBJECT_REF)
	private Integer objectRef;
	
	/**
	 * These flags are stored as text like the other _fl columns, so their values are compared as
	 * strings, not as booleans.
	 */
	@DatabaseField(columnName = MEASURE_DONE_FL)
    private String measureDoneFl;
    
    @DatabaseField(columnName = ACTUAL_DONE_FL)
    private String actualDoneFl;
    
    @DatabaseField(columnName = ACTUAL_QTY_FL)
    private String actualQtyFl;

	public Integer getPlanObjNum() {
		return planObjNum;
	}

	public void setPlanObjNum(Integer planObjNum) {
		this.planObjNum = planObjNum;
	}

    public Long getPlanPos() {
        return planPos;
    }

    /**
     * Keeps only the last ten decimal digits by taking the remainder by 10^10, and passes null
     * through. For example, 123456789012345 gives 6789012345, while 50000000000123 gives 123
     * because the remainder's leading zeros are not printed. A negative planPos gives a negative
     * result, following Java's % rule.
     */
    public String getPlanPosToDisplay() {
        return planPos == null ? null : Long.toString( planPos % 10000000000l );
    }

    public void setPlanPos(Long planPos) {
		this.planPos = planPos;
	}

    public Integer getPlanYear() {
		return planYear;
	}

	public void setPlanYear(Integer planYear) {
		this.planYear = planYear;
	}

	public String getPlanTypeCd() {
		return planTypeCd;
	}

	public void setPlanTypeCd(String planTypeCd) {
		this.planTypeCd = planTypeCd;
	}

	public String getMeasureCd() {
		return measureCd;
	}

	public void setMeasureCd(String measureCd) {
		this.measureCd = measureCd;
	}

	public String getUrgencyCd() {
		return urgencyCd;
	}

	public void setUrgencyCd(String urgencyCd) {
		this.urgencyCd = urgencyCd;
	}

	public String getAreaRefFl() {
		return areaRefFl;
	}

	public void setAreaRefFl(String areaRefFl) {
		this.areaRefFl = areaRefFl;
	}

	public String getObjectTypeFl() {
		return objectTypeFl;
	}

	public void setObjectTypeFl(String objectTypeFl) {
		this.objectTypeFl = objectTypeFl;
	}

	public Integer getObjectRef() {
		return objectRef;
	}

	public void setObjectRef(Integer objectRef) {
		this.objectRef = objectRef;
	}

	public String getMeasureDoneFl() {
        return measureDoneFl;
    }

    public void setMeasureDoneFl(String measureDoneFl) {
        this.measureDoneFl = measureDoneFl;
    }

    public String getActualDoneFl() {
        return actualDoneFl;
    }

    public void setActualDoneFl(String actualDoneFl) {
        this.actualDoneFl = actualDoneFl;
    }

    public String getActualQtyFl() {
        return actualQtyFl;
    }

    public void setActualQtyFl(String actualQtyFl) {
        this.actualQtyFl = actualQtyFl;
    }
}
