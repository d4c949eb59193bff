/*
 * Holds one row of the f_plan_info table, which ORMLite maps field by field through the
 * column-name constants below; the class only carries values and runs no logic.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite builds instances through the implicit no-argument constructor, so adding any constructor
 * requires keeping a no-argument one as well.
 */
@DatabaseTable(tableName = FPlanInfo.TABLE_NAME)
public class FPlanInfo {
	public static final String TABLE_NAME = "f_plan_info";
	public static final String SUBSYS_INT_NUM = "subsys_int_num";
	public static final String PLAN_POS = "plan_pos";
	public static final String INFO_TYPE_CD = "info_type_cd";
	public static final String INFO = "info";
	public static final String UNIT_CD = "unit_cd";
	
	
	/**
	 * Every column may be null both in the object and in the table. With no field declared as an
	 * id, rows are reached by column queries rather than by id lookups.
	 */
	@DatabaseField(columnName = SUBSYS_INT_NUM)
	private Long subsysIntNum;
	@DatabaseField(columnName = PLAN_POS)
	private Long planPos;
	@DatabaseField(columnName = INFO_TYPE_CD)
	private String infoTypeCd;
	@DatabaseField(columnName = INFO)
	private String info;
	@DatabaseField(columnName = UNIT_CD)
	private String unitCd;

	
    public Long getSubsysIntNum() {
        return subsysIntNum;
    }

    public void setSubsysIntNum(Long subsysIntNum) {
        this.subsysIntNum = subsysIntNum;
    }    

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public String getInfoTypeCd() {
        return infoTypeCd;
    }

    public void setInfoTypeCd(String infoTypeCd) {
        this.infoTypeCd = infoTypeCd;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }
}
