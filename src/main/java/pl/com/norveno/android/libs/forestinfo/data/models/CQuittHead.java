/*
 * Maps a row of c_quitt_head to an ORMLite bean, with a public constant for each column name and
 * one getter and setter per field. intNum is the primary key, so DAO lookups, updates and deletes
 * by id match on it, and two rows with the same int_num cannot both be stored. quittDat is kept in
 * the database as yyyy-MM-dd text, so only the calendar day survives a round trip.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = CQuittHead.TABLE_NAME)
public class CQuittHead {
	public final static String TABLE_NAME = "c_quitt_head";
	
	public final static String INT_NUM = "int_num";
	/**
	 * As the id field without generatedId, the value must be assigned before create; it is written
	 * as given, and an insert repeating an existing value fails with an SQL error.
	 */
	@DatabaseField(columnName = INT_NUM, canBeNull = false, id = true)
	private Long intNum;
	
	public final static String QUITT_NR = "quitt_nr";
	@DatabaseField(columnName = QUITT_NR, canBeNull = true)
	private String quittNr;
	
	public final static String QUITT_DAT = "quitt_dat";
	/**
	 * DATE_STRING writes the Date through this pattern, so a value carrying a time such as 14:30
	 * is read back at midnight of the same day; text in the column that does not match the pattern
	 * makes the read fail.
	 */
	@DatabaseField(columnName = QUITT_DAT, canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date quittDat;
	
	public final static String QUITT_KIND_FL = "quitt_kind_fl";
	@DatabaseField(columnName = QUITT_KIND_FL, canBeNull = true)
	private String quittKindFl;
	
	public final static String QUITT_STATE_FL = "quitt_state_fl";
	@DatabaseField(columnName = QUITT_STATE_FL, canBeNull = true)
	private String quittStateFl;
	
	public final static String PLAN_POS = "plan_pos";
	/**
	 * plan_pos and new_arodes_int_num are the NOT NULL columns besides the key; a create with
	 * either left null is rejected by the database.
	 */
	@DatabaseField(columnName = PLAN_POS, canBeNull = false)
	private Long planPos;
	
	public final static String NEW_ARODES_INT_NUM = "new_arodes_int_num";
	@DatabaseField(columnName = NEW_ARODES_INT_NUM, canBeNull = false)
	private Integer newArodesIntNum;	
	
	public final static String NEW_FOREST_RANG_CD = "new_forest_rang_cd";
	@DatabaseField(columnName = NEW_FOREST_RANG_CD, canBeNull = true)
	private String newForestRangCd;
	
	public final static String DIRECTION_CD = "direction_cd";
	@DatabaseField(columnName = DIRECTION_CD, canBeNull = true)
	private Integer directionCd;
	
	/**
	 * Nullable Integer, so a row without a plan year gives null here and unboxing it to int would
	 * throw.
	 */
	public final static String CS_PLAN_YEAR = "cs_plan_year";
	@DatabaseField(columnName = CS_PLAN_YEAR, canBeNull = true)
	private Integer csPlanYear;

	public Long getIntNum() {
		return intNum;
	}

	public void setIntNum(Long intNum) {
		this.intNum = intNum;
	}

	public String getQuittNr() {
		return quittNr;
	}

	public void setQuittNr(String quittNr) {
		this.quittNr = quittNr;
	}

	public Date getQuittDat() {
		return quittDat;
	}

	public void setQuittDat(Date quittDat) {
		this.quittDat = quittDat;
	}

	public String getQuittKindFl() {
		return quittKindFl;
	}

	public void setQuittKindFl(String quittKindFl) {
		this.quittKindFl = quittKindFl;
	}

	public String getQuittStateFl() {
		return quittStateFl;
	}

	public void setQuittStateFl(String quittStateFl) {
		this.quittStateFl = quittStateFl;
	}

	public Long getPlanPos() {
		return planPos;
	}

	public void setPlanPos(Long planPos) {
		this.planPos = planPos;
	}

	public Integer getNewArodesIntNum() {
		return newArodesIntNum;
	}

	public void setNewArodesIntNum(Integer newArodesIntNum) {
		this.newArodesIntNum = newArodesIntNum;
	}

	public String getNewForestRangCd() {
		return newForestRangCd;
	}

	public void setNewForestRangCd(String newForestRangCd) {
		this.newForestRangCd = newForestRangCd;
	}

	public Integer getDirectionCd() {
		return directionCd;
	}

	public void setDirectionCd(Integer directionCd) {
		this.directionCd = directionCd;
	}

	public Integer getCsPlanYear() {
		return csPlanYear;
	}

	public void setCsPlanYear(Integer csPlanYear) {
		this.csPlanYear = csPlanYear;
	}

}
