/*
 * Maps rows of fc_plan_activity through ORMLite, keyed by a Long in the int_num column.
 * Quantities, price and cost are Float fields, and two dates are stored as yyyy-MM-dd text. The
 * plan_pos column holds a Long with the same name and type as the key of FcObjectMeasures.
 * planInfo has no annotation, so ORMLite leaves it out, and it stays null after a load until
 * setPlanInfo is called. ORMLite uses the empty constructor to create each instance before filling
 * its fields.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = FcPlanActivity.TABLE_NAME)
public class FcPlanActivity {
    public static final String TABLE_NAME               = "fc_plan_activity";

    public static final String INT_NUM                  = "int_num";
    public static final String PLAN_POS                 = "plan_pos";
    public static final String ACTIVITY_CD              = "activity_cd";
    public static final String WORK_AMNT                = "work_amnt";
    public static final String UNIT_PRICE               = "unit_price";
    public static final String UNIT_CD                  = "unit_cd";
    public static final String ACT_AMNT                 = "act_amnt";
    public static final String INS_DAT                  = "ins_dat";
    public static final String UPD_DAT                  = "upd_dat";
    public static final String REF_CD                   = "ref_cd";
    public static final String DIFF_CD                  = "diff_cd";
    public static final String EXP_FACTOR_PERC          = "exp_factor_perc";
    public static final String RELEVANT_ACT_FL          = "relevant_act_fl";
    public static final String WORK_KIND_FL             = "work_kind_fl";
    public static final String TAG_ACT_FL               = "tag_act_fl";
    public static final String INT_LOCK                 = "int_lock";
    public static final String COST_AMNT                = "cost_amnt";

    /**
     * Primary key used by queryForId, update and delete by id. canBeNull = false declares the
     * column NOT NULL when ORMLite creates the table.
     */
    @DatabaseField(canBeNull = false, id = true, columnName = INT_NUM)
    private Long intNum;

    /**
     * Shares its column name and Long type with the primary key of FcObjectMeasures. No foreign
     * key is declared, so nothing here requires a matching row to exist.
     */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    @DatabaseField(columnName = ACTIVITY_CD)
    private String activityCd;

    /**
     * Float keeps about seven significant digits: 1234567.89 is held as 1234567.875. Sums over
     * many rows can therefore drift from exact decimal totals, and the same applies to the other
     * Float columns.
     */
    @DatabaseField(columnName = WORK_AMNT)
    private Float workAmnt;

    @DatabaseField(columnName = UNIT_PRICE)
    private Float unitPrice;

    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;

    @DatabaseField(columnName = ACT_AMNT)
    private Float actAmnt;

    /**
     * DATE_STRING keeps only year, month and day, so time of day is dropped on save and a loaded
     * value holds the start of that day. Text that does not match the pattern makes ORMLite fail
     * the read.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", columnName = INS_DAT)
    private Date insDat;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", columnName = UPD_DAT)
    private Date updDat;

    @DatabaseField(columnName = REF_CD)
    private String refCd;

    @DatabaseField(columnName = DIFF_CD)
    private String diffCd;

    @DatabaseField(columnName = EXP_FACTOR_PERC)
    private Float expFactorPerc;

    @DatabaseField(columnName = RELEVANT_ACT_FL)
    private String relevantActFl;

    @DatabaseField(columnName = WORK_KIND_FL)
    private String workKindFl;

    @DatabaseField(columnName = TAG_ACT_FL)
    private String tagActFl;

    @DatabaseField(columnName = INT_LOCK)
    private String intLock;

    @DatabaseField(columnName = COST_AMNT)
    private Float costAmnt;

    /**
     * Not persisted: ORMLite skips fields without a DatabaseField annotation, so this value exists
     * only on the object in memory.
     */
    private String planInfo;

    //-----------------------------------------------------------------------------
    // Constructor

    public FcPlanActivity() {
    }


    //-----------------------------------------------------------------------------
    // Accessor methods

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

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    public Float getWorkAmnt() {
        return workAmnt;
    }

    public void setWorkAmnt(Float workAmnt) {
        this.workAmnt = workAmnt;
    }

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

    public Float getActAmnt() {
        return actAmnt;
    }

    public void setActAmnt(Float actAmnt) {
        this.actAmnt = actAmnt;
    }

    public Date getInsDat() {
        return insDat;
    }

    public void setInsDat(Date insDat) {
        this.insDat = insDat;
    }

    public Date getUpdDat() {
        return updDat;
    }

    public void setUpdDat(Date updDat) {
        this.updDat = updDat;
    }

    public String getRefCd() {
        return refCd;
    }

    public void setRefCd(String refCd) {
        this.refCd = refCd;
    }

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

    /**
     * Null for any object read from the table until setPlanInfo has been called on it.
     */
    public String getPlanInfo() {
        return planInfo;
    }

    public void setPlanInfo(String planInfo) {
        this.planInfo = planInfo;
    }

    public String getIntLock() {
        return intLock;
    }

    public void setIntLock(String intLock) {
        this.intLock = intLock;
    }

    public Float getCostAmnt() {
        return costAmnt;
    }

    /**
     * Accepts null, which ORMLite then writes as NULL to cost_amnt on the next update of this row.
     */
    public void setCostAmnt(Float costAmnt) {
        this.costAmnt = costAmnt;
    }
}
