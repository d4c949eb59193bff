/*
 * Maps one row of fc_plan_material to an object for ORMLite, through fields bound to the column
 * constants and accessors that pass values through unchanged. The columns match fc_plan_goal
 * except that mat_amnt and mat_kind_fl take the places of mat_qty and detail_info. Code that
 * handles both tables must use each class's own constant for those columns. Instances come from
 * the implicit no-argument constructor, and their fields are filled by reflection.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Like FcPlanGoal, this class has no id field. queryForId, update and deleteById are unavailable,
 * and rows are selected by queries on these columns.
 */
@DatabaseTable (tableName = FcPlanMaterial.TABLE_NAME)
public class FcPlanMaterial {
	
	public static final String TABLE_NAME = "fc_plan_material";
	public static final String INT_NUM = "int_num";
	public static final String PLAN_POS = "plan_pos";
	public static final String CS_PLAN_GRP_CD = "cs_plan_grp_cd";
	public static final String UNIT_CD = "unit_cd";
	public static final String MAT_AMNT = "mat_amnt";
	public static final String ACTUAL_QTY_FL = "actual_qty_fl";
	public static final String UNIT_PRICE = "unit_price";
	public static final String INS_DAT = "ins_dat";
	public static final String UPD_DAT = "upd_dat";
	public static final String REF_CD = "ref_cd";
	public static final String MAT_KIND_FL = "mat_kind_fl";
	public static final String TAG_ACT_FL = "tag_act_fl";
	public static final String INT_LOCK = "int_lock";
	public static final String COST_AMNT = "cost_amnt";
	
	@DatabaseField(columnName = INT_NUM)
	private Long intNum;
	
	@DatabaseField(columnName = PLAN_POS)
	private Long planPos;
	
	@DatabaseField(columnName = CS_PLAN_GRP_CD)
	private String csPlanGrpCd;
	
	@DatabaseField(columnName = UNIT_CD)
	private String unitCd;
	
	// matAmnt, unitPrice and costAmnt are Floats with about seven significant digits. For example,
	// 1234567.89 is stored as 1234567.875.
	@DatabaseField(columnName = MAT_AMNT)
	private Float matAmnt;
	
	@DatabaseField(columnName = ACTUAL_QTY_FL)
	private String actualQtyFl;
	
	@DatabaseField(columnName = UNIT_PRICE)
	private Float unitPrice;
	
	// The date is kept as yyyy-MM-dd text. Any time of day is lost on write, and the value reads
	// back at midnight.
	@DatabaseField(columnName = INS_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date insDat;
	
	@DatabaseField(columnName = UPD_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date updDat;
	
	@DatabaseField(columnName = REF_CD)
	private String refCd;
	
	@DatabaseField(columnName = MAT_KIND_FL)
	private String matKindFl;
	
	@DatabaseField(columnName = TAG_ACT_FL)
	private String tagActFl;
	
	@DatabaseField(columnName = INT_LOCK)
	private String intLock;
	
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

	// This getter returns null for an empty column. Assigning the result to a primitive float
	// throws NullPointerException.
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
