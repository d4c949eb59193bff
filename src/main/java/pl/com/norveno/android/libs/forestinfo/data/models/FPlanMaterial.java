/*
 * Maps one row of f_plan_material through ORMLite and adds two formatted read-outs built from
 * in-memory values. Ten annotated fields are persisted by column name. Six more are not annotated,
 * so they are null on load and are filled only through their setters. getPow and getPowDone
 * combine those in-memory values with the amounts to give a base value followed by a ratio, and
 * they return null until both inputs are present.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import android.annotation.SuppressLint;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FPlanMaterial.TABLE_NAME)
public class FPlanMaterial {
    public static final String TABLE_NAME = "f_plan_material";
    public static final String PLAN_POS = "plan_pos";
    public static final String MAT_KIND_FL = "mat_kind_fl";
    public static final String MAT_AMNT = "mat_amnt";
    public static final String ACTUAL_QTY_FL = "actual_qty_fl";
    public static final String TAG_ACT_FL = "tag_act_fl";
    public static final String UNIT_PRICE = "unit_price";
    public static final String COST_AMNT = "cost_amnt";
    public static final String UNIT_CD = "unit_cd";
    public static final String CS_PLAN_GRP_CD = "cs_plan_grp_cd";
    public static final String INT_NUM = "int_num";


    /**
     * Wrapper types let each SQL NULL load as null, and the getters return these values exactly as
     * stored.
     */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;
    @DatabaseField(columnName = MAT_KIND_FL)
    private String matKindFl;
    @DatabaseField(columnName = MAT_AMNT)
    private Float matAmnt;
    @DatabaseField(columnName = ACTUAL_QTY_FL)
    private String actualQtyFl;
    @DatabaseField(columnName = TAG_ACT_FL)
    private String tagActFl;
    @DatabaseField(columnName = UNIT_PRICE)
    private Float unitPrice;
    @DatabaseField(columnName = COST_AMNT)
    private Float costAmnt;
    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;
    @DatabaseField(columnName = CS_PLAN_GRP_CD)
    private String csPlanGrpCd;
    @DatabaseField(columnName = INT_NUM)
    private Long intNum;

    private Float matAmntDone;
    private Float costAmntDone;
    private Float powInfo;
    private Float powInfoDone;
    private Integer swiadInfo;
    private String wiezbaInfo;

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

    public Float getMatAmnt() {
        return matAmnt;
    }

    public void setMatAmnt(Float matAmnt) {
        this.matAmnt = matAmnt;
    }

    public String getActualQtyFl() {
        return actualQtyFl;
    }

    public void setActualQtyFl(String actualQtyFl) {
        this.actualQtyFl = actualQtyFl;
    }

    public Float getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getMatKindFl() {
        return matKindFl;
    }

    public void setMatKindFl(String matKindFl) {
        this.matKindFl = matKindFl;
    }

    public String getTagActFl() {
        return tagActFl;
    }

    public void setTagActFl(String tagActFl) {
        this.tagActFl = tagActFl;
    }

    public Float getPowInfo() {
        return powInfo;
    }

    public void setPowInfo(Float powInfo) {
        this.powInfo = powInfo;
    }

    public Integer getSwiadInfo() {
        return swiadInfo;
    }

    public void setSwiadInfo(Integer swiadInfo) {
        this.swiadInfo = swiadInfo;
    }

    public String getWiezbaInfo() {
        return wiezbaInfo;
    }

    public void setWiezbaInfo(String wiezbaInfo) {
        this.wiezbaInfo = wiezbaInfo;
    }

    public Float getMatAmntDone() {
        return matAmntDone;
    }

    public void setMatAmntDone(Float matAmntDone) {
        this.matAmntDone = matAmntDone;
    }

    public Float getCostAmntDone() {
        return costAmntDone;
    }

    public void setCostAmntDone(Float costAmntDone) {
        this.costAmntDone = costAmntDone;
    }

    public Float getPowInfoDone() {
        return powInfoDone;
    }

    public void setPowInfoDone(Float powInfoDone) {
        this.powInfoDone = powInfoDone;
    }

    /**
     * Divides matAmnt by powInfo, then prints powInfo followed by the quotient to two decimals:
     * powInfo 2.5 and matAmnt 10 give "2.5 (4.00)". %s prints the Float through Float.toString,
     * which ignores locale, while %.2f uses the default locale, so under a comma-decimal locale
     * the same values give "2.5 (4,00)". A powInfo of 0 yields Infinity in the brackets, or NaN
     * when matAmnt is 0 too. Either input being null returns null.
     */
    @SuppressLint("DefaultLocale")
    public String getPow() {
        return powInfo != null && matAmnt != null ? String.format("%s (%.2f)", powInfo, matAmnt / powInfo) : null;
    }

    /**
     * Uses the same format as getPow but takes the done values: powInfoDone 4 and matAmntDone 6
     * give "4.0 (1.50)", since Float.toString prints 4 as 4.0.
     */
    @SuppressLint("DefaultLocale")
    public String getPowDone() {
        return powInfoDone != null && matAmntDone != null ? String.format("%s (%.2f)", powInfoDone, matAmntDone / powInfoDone) : null;
    }
}
