/*
 * Maps one row of the fc_plan_goal table to a plain object for ORMLite. Each private field is
 * bound by @DatabaseField to the column named in the public constant above it, and the getters and
 * setters copy values in and out without checks. ORMLite sets the fields directly through
 * reflection and creates instances with the implicit no-argument constructor. A constructor with
 * parameters would therefore need an explicit empty one next to it.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * No field is marked as the id, so ORMLite's id-based DAO calls such as queryForId, update and
 * deleteById cannot be used with this class. Rows are found and changed through queries on the
 * column constants instead.
 */
@DatabaseTable (tableName = FcPlanGoal.TABLE_NAME)
public class FcPlanGoal {
	
	// The annotations below take their column names from these constants, and queries can use them
	// too. Changing a value renames the mapped column in both places at once.
	public static final String TABLE_NAME = "fc_plan_goal";
	public static final String INT_NUM = "int_num";
	public static final String PLAN_POS = "plan_pos";
	public static final String CS_PLAN_GRP_CD = "cs_plan_grp_cd";
	public static final String UNIT_CD = "unit_cd";
	public static final String MAT_QTY = "mat_qty";
	public static final String ACTUAL_QTY_FL = "actual_qty_fl";
	public static final String INS_DAT = "ins_dat";
	public static final String UPD_DAT = "upd_dat";
	public static final String REF_CD = "ref_cd";
	public static final String TAG_ACT_FL = "tag_act_fl";
	public static final String UNIT_PRICE = "unit_price";
	public static final String DETAIL_INFO = "detail_info";
	public static final String INT_LOCK = "int_lock";
	public static final String COST_AMNT = "cost_amnt";
	
	@DatabaseField(columnName = INT_NUM)
	private Long intNum;
	
	@DatabaseField(columnName = CS_PLAN_GRP_CD)
	private String csPlanGrpCd;
	
	@DatabaseField(columnName = PLAN_POS)
	private Long planPos;
	
	@DatabaseField(columnName = UNIT_CD)
	private String unitCd;
	
	@DatabaseField(columnName = MAT_QTY)
	private Float matQty;
	
	@DatabaseField(columnName = ACTUAL_QTY_FL)
	private String actualQtyFl;
	
	// DATE_STRING stores the date as yyyy-MM-dd text, so the time of day is dropped. A Date at
	// 14:30 is written as its day only and reads back at midnight.
	@DatabaseField(columnName = INS_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date insDat;
	
	// This uses the same day-only text storage as insDat. Nothing in this class fills either date
	// automatically.
	@DatabaseField(columnName = UPD_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date updDat;
	
	@DatabaseField(columnName = REF_CD)
	private String refCd;
	
	@DatabaseField(columnName = TAG_ACT_FL)
	private String tagActFl;
	
	@DatabaseField(columnName = UNIT_PRICE)
	private Float unitPrice;
	
	@DatabaseField(columnName = DETAIL_INFO)
	private String detailInfo;
	
	@DatabaseField(columnName = INT_LOCK)
	private String intLock;
	
	// A Float keeps about seven significant digits, so an amount of 1234567.89 is held as
	// 1234567.875. matQty and unitPrice have the same limit.
	@DatabaseField(columnName = COST_AMNT)
	private Float costAmnt;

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

	// The value is boxed and is null when the column is empty. Unboxing it into a float then
	// throws NullPointerException.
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

	public String getIntLock() {
		return intLock;
	}

	public void setIntLock(String intLock) {
		this.intLock = intLock;
	}

	public Float getCostAmnt() {
		return costAmnt;
	}

	public void setCostAmnt(Float costAmnt) {
		this.costAmnt = costAmnt;
	}

}
