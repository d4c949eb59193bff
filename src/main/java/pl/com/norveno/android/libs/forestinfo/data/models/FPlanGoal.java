/*
 * Maps each row of the f_plan_goal table onto one object through ORMLite, which reads and writes
 * the annotated fields by reflection using the column-name constants declared below. Ten fields
 * are persisted. Two further fields live only in memory and are filled through their setters by
 * whatever code loads the row. The class runs no logic of its own, so the annotations and
 * constants are its whole contract with the database. No field is declared as an id, so ORMLite
 * calls keyed by id cannot be used on this type.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FPlanGoal.TABLE_NAME)
public class FPlanGoal {
	/**
	 * Public so query code can name the table and columns with these constants, which the
	 * annotations below also reuse. Changing a value changes the SQL column that the matching
	 * field maps to, and an existing database must then have that column.
	 */
	public static final String TABLE_NAME = "f_plan_goal";
	public static final String PLAN_POS = "plan_pos";
	public static final String MAT_QTY = "mat_qty";
	public static final String ACTUAL_QTY_FL = "actual_qty_fl";
	public static final String TAG_ACT_FL = "tag_act_fl";
	public static final String UNIT_PRICE = "unit_price";
	public static final String DETAIL_INFO = "detail_info";
	public static final String COST_AMNT = "cost_amnt";
	public static final String UNIT_CD = "unit_cd";
	public static final String CS_PLAN_GRP_CD = "cs_plan_grp_cd";
	public static final String INT_NUM = "int_num";

    /**
     * Wrapper types are used throughout so that a SQL NULL in any column loads as null rather than
     * as zero.
     */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;
    @DatabaseField(columnName = MAT_QTY)
    private Float matQty;
    @DatabaseField(columnName = ACTUAL_QTY_FL)
    private String actualQtyFl;
    @DatabaseField(columnName = TAG_ACT_FL)
    private String tagActFl;
    @DatabaseField(columnName = UNIT_PRICE)
    private Float unitPrice;
    @DatabaseField(columnName = DETAIL_INFO)
    private String detailInfo;
    @DatabaseField(columnName = COST_AMNT)
    private Float costAmnt;
    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;
    @DatabaseField(columnName = CS_PLAN_GRP_CD)
    private String csPlanGrpCd;
    @DatabaseField(columnName = INT_NUM)
    private Long intNum;

    /**
     * Not annotated, so ORMLite neither stores nor loads these two; they stay null until a caller
     * sets them after the row is read.
     */
    private Float matQtyDone;
    private Float costAmntDone;

    public Float getCostAmnt() {
        return costAmnt;
    }

    public void setCostAmnt(Float costAmnt) {
        this.costAmnt = costAmnt;
    }

    public Long getIntNum() {
        return intNum;
    }

    public void setIntNum(Long intNum) {
        this.intNum = intNum;
    }

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public String getCsPlanGrpCd() {
        return csPlanGrpCd;
    }

    public void setCsPlanGrpCd(String csPlanGrpCd) {
        this.csPlanGrpCd = csPlanGrpCd;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }

    public Float getMatQty() {
        return matQty;
    }

    public void setMatQty(Float matQty) {
        this.matQty = matQty;
    }

    public String getActualQtyFl() {
        return actualQtyFl;
    }

    public void setActualQtyFl(String actualQtyFl) {
        this.actualQtyFl = actualQtyFl;
    }

    public String getTagActFl() {
        return tagActFl;
    }

    public void setTagActFl(String tagActFl) {
        this.tagActFl = tagActFl;
    }

    public Float getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(String detailInfo) {
        this.detailInfo = detailInfo;
    }

    public Float getMatQtyDone() {
        return matQtyDone;
    }

    public void setMatQtyDone(Float matQtyDone) {
        this.matQtyDone = matQtyDone;
    }

    public Float getCostAmntDone() {
        return costAmntDone;
    }

    public void setCostAmntDone(Float costAmntDone) {
        this.costAmntDone = costAmntDone;
    }
}
