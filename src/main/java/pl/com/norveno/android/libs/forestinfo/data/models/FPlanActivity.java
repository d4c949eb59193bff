/*
 * Maps each row of table f_plan_activity through ORMLite: an activity code tied to a plan
 * position, with planned and actual amounts, unit price and unit, cost, a difference code, a
 * percentage factor and three text flags. Fields, getters and setters are interleaved rather than
 * grouped, so some fields are declared after the methods that use them. Six more values, planInfo
 * and the five Done fields, exist only in memory beside the mapped columns.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FPlanActivity.TABLE_NAME)
public class FPlanActivity {

    public static final String TABLE_NAME = "f_plan_activity";

    /**
     * plan_pos has the same column name as FObjectMeasures.PLAN_POS, so activities can be matched
     * to a measure row through it.
     */
    public static final String PLAN_POS = "plan_pos";
    public static final String INT_NUM = "int_num";
    public static final String ACTIVITY_CD = "activity_cd";
    public static final String WORK_AMNT = "work_amnt";
    public static final String UNIT_PRICE = "unit_price";
    public static final String UNIT_CD = "unit_cd";
    public static final String ACT_AMNT = "act_amnt";
    public static final String COST_AMNT = "cost_amnt";
    public static final String DIFF_CD = "diff_cd";
    public static final String EXP_FACTOR_PERC = "exp_factor_perc";
    public static final String RELEVANT_ACT_FL = "relevant_act_fl";
    public static final String WORK_KIND_FL = "work_kind_fl";
    public static final String TAG_ACT_FL = "tag_act_fl";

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

    /**
     * Neither intNum nor any other field is marked id or generatedId, so ORMLite's id-based calls
     * do not apply, and the value is whatever the stored row holds.
     */
    @DatabaseField(columnName = INT_NUM)
    private Long intNum;

    // plan_pos
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    // działanie
    @DatabaseField(columnName = ACTIVITY_CD)
    private String activityCd;

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    // planowana ilość

    public Float getWorkAmnt() {
        return workAmnt;
    }

    public void setWorkAmnt(Float workAmnt) {
        this.workAmnt = workAmnt;
    }

    @DatabaseField(columnName = WORK_AMNT)
    private Float workAmnt;

    public Float getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }


    /**
     * Amounts, price, cost and factor are Floats, so they hold single-precision values and can be
     * null when the column is empty.
     */
    @DatabaseField(columnName = UNIT_PRICE)
    private Float unitPrice;


    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;

    // wykonana ilość
    @DatabaseField(columnName = ACT_AMNT)
    private Float ActAmnt;

    /**
     * The field is named ActAmnt with a capital letter, but its column comes from columnName, so
     * the spelling does not affect the mapping. setActAmnt assigns it without this because the
     * parameter name differs in case.
     */
    public Float getActAmnt() {
        return ActAmnt;
    }

    public void setActAmnt(Float actAmnt) {
        ActAmnt = actAmnt;
    }

    // kod przyczyny rozbieżności
    public String getDiffCd() {
        return diffCd;
    }

    public void setDiffCd(String diffCd) {
        this.diffCd = diffCd;
    }

    public Float getExpFactorPerc() {
        return expFactorPerc;
    }

    public void setExpFactorPerc(Float expFactorPerc) {
        this.expFactorPerc = expFactorPerc;
    }

    public String getRelevantActFl() {
        return relevantActFl;
    }

    public void setRelevantActFl(String relevantActFl) {
        this.relevantActFl = relevantActFl;
    }

    public String getWorkKindFl() {
        return workKindFl;
    }

    public void setWorkKindFl(String workKindFl) {
        this.workKindFl = workKindFl;
    }

    public String getTagActFl() {
        return tagActFl;
    }

    public void setTagActFl(String tagActFl) {
        this.tagActFl = tagActFl;
    }

    @DatabaseField(columnName = DIFF_CD)
    private String diffCd;

    /**
     * costAmnt is declared here but is read and written by the getter and setter at the top of the
     * class.
     */
    @DatabaseField(columnName = COST_AMNT)
    private Float costAmnt;


    @DatabaseField(columnName = EXP_FACTOR_PERC)
    private Float expFactorPerc;

    @DatabaseField(columnName = RELEVANT_ACT_FL)
    private String relevantActFl;

    @DatabaseField(columnName = WORK_KIND_FL)
    private String workKindFl;

    @DatabaseField(columnName = TAG_ACT_FL)
    private String tagActFl;

    private Float planInfo;
    private Float actAmntDone;
    private Float costAmntDone;
    private String diffCdDone;
    private Float expFactorPercDone;
    private Float planInfoDone;

    public Float getPlanInfo() {
        return planInfo;
    }

    public void setPlanInfo(Float planInfo) {
        this.planInfo = planInfo;
    }

    public Float getActAmntDone() {
        return actAmntDone;
    }

    public void setActAmntDone(Float actAmntDone) {
        this.actAmntDone = actAmntDone;
    }

    public Float getCostAmntDone() {
        return costAmntDone;
    }

    public void setCostAmntDone(Float costAmntDone) {
        this.costAmntDone = costAmntDone;
    }

    public String getDiffCdDone() {
        return diffCdDone;
    }

    public void setDiffCdDone(String diffCdDone) {
        this.diffCdDone = diffCdDone;
    }

    public Float getExpFactorPercDone() {
        return expFactorPercDone;
    }

    public void setExpFactorPercDone(Float expFactorPercDone) {
        this.expFactorPercDone = expFactorPercDone;
    }

    public Float getPlanInfoDone() {
        return planInfoDone;
    }

    public void setPlanInfoDone(Float planInfoDone) {
        this.planInfoDone = planInfoDone;
    }
}
