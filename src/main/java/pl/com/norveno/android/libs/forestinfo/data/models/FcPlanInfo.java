/*
 * Maps rows of fc_plan_info through ORMLite, one field per column named by the constants, with
 * plain getters and setters. Unlike FcPlanGoal and FcPlanMaterial, this class declares int_num as
 * its id, so DAO lookups, updates and deletes by id work here.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable (tableName = FcPlanInfo.TABLE_NAME)
public class FcPlanInfo {
	
	public static final String TABLE_NAME = "fc_plan_info";
	public static final String INT_NUM = "int_num";
	public static final String PLAN_POS = "plan_pos";
	public static final String INFO_TYPE_CD = "info_type_cd";
	public static final String INFO = "info";
	public static final String SUBSYS_INT_NUM = "subsys_int_num";
	public static final String AUTO_NORM = "auto_norm";
	public static final String INT_LOCK = "int_lock";
	public static final String TAG_ACT_FL = "tag_act_fl";
	
	// int_num is the primary key but is not generated. The caller must set intNum before create.
	// ORMLite adds NOT NULL to the column, and inserting a second row with an existing value fails
	// with a constraint error.
	@DatabaseField(id = true, columnName = INT_NUM, canBeNull = false)
	private Long intNum;
	
	@DatabaseField(columnName = PLAN_POS)
	private Long planPos;
	
	@DatabaseField(columnName = INFO_TYPE_CD)
	private String infoTypeCd;
	
	@DatabaseField(columnName = INFO)
	private String info;
	
	@DatabaseField(columnName = SUBSYS_INT_NUM)
	private Long subsysIntNum;
	
	@DatabaseField(columnName = AUTO_NORM)
	private String autoNorm;
	
	@DatabaseField(columnName = INT_LOCK)
	private String intLock;
	
	// defaultValue writes R into the column definition when ORMLite creates the table. A freshly
	// constructed object still has tagActFl null until it is set or read from a row.
	@DatabaseField(columnName = TAG_ACT_FL, defaultValue = "R")
	private String tagActFl;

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

	public Long getSubsysIntNum() {
		return subsysIntNum;
	}

	public void setSubsysIntNum(Long subsysIntNum) {
		this.subsysIntNum = subsysIntNum;
	}

	public String getAutoNorm() {
		return autoNorm;
	}

	public void setAutoNorm(String autoNorm) {
		this.autoNorm = autoNorm;
	}

	public String getIntLock() {
		return intLock;
	}

	public void setIntLock(String intLock) {
		this.intLock = intLock;
	}

	public String getTagActFl() {
		return tagActFl;
	}

	public void setTagActFl(String tagActFl) {
		this.tagActFl = tagActFl;
	}

}
