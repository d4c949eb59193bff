/*
 * Maps a row of c_wood_head to an ORMLite bean keyed by intNum, with a public constant per column,
 * annotated boxed fields and getter and setter pairs. origDocumentDat, acceptDat and woodDat are
 * persisted as yyyy-MM-dd text, so only the calendar day survives a round trip. planYear and
 * measureCd carry no annotation, so they are never read from or written to the table and stay null
 * until set in code. getPlanPosToDisplay derives a shortened text form of planPos for display.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = CWoodHead.TABLE_NAME)
public class CWoodHead {
	public final static String TABLE_NAME = "c_wood_head";
	
	public final static String INT_NUM = "int_num";
	/**
	 * Primary key without generatedId: the caller assigns it before create, and queryForId, update
	 * and delete all match on it; canBeNull is not given, but a null key cannot identify a row.
	 */
	@DatabaseField(columnName = INT_NUM, id = true)
	private Long intNum;
	
	public final static String STOCK_NR = "stock_nr";
	@DatabaseField(columnName = STOCK_NR, canBeNull = true)
	private String stockNr;
	
	public final static String WOOD_STOCK_FL = "wood_stock_fl";
	@DatabaseField(columnName = WOOD_STOCK_FL, canBeNull = true)
	private String woodStockFl;
	
	public final static String WOD_CATEGORY_FL = "wod_category_fl";
	@DatabaseField(columnName = WOD_CATEGORY_FL, canBeNull = true)
	private String wodCategoryFl;
	
	public final static String RELEASE_FL = "release_fl";
	@DatabaseField(columnName = RELEASE_FL, canBeNull = true)
	private String releaseFl;
	
	public final static String ORIG_DOCUMENT_NR = "orig_document_nr";
	@DatabaseField(columnName = ORIG_DOCUMENT_NR, canBeNull = true)
	private String origDocumentNr;
	
	public final static String ORIG_DOCUMENT_DAT = "orig_document_dat";
	/**
	 * Read back with the same pattern, so text in this column that does not match yyyy-MM-dd makes
	 * loading the row fail.
	 */
	@DatabaseField(columnName = ORIG_DOCUMENT_DAT, canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date origDocumentDat;
	
	public final static String DIRECTION_CD = "direction_cd";
	@DatabaseField(columnName = DIRECTION_CD, canBeNull = true)
	private Integer directionCd;
	
	public final static String SUPPLIER_ADDR_NR = "supplier_addr_nr";
	@DatabaseField(columnName = SUPPLIER_ADDR_NR, canBeNull = true)
	private Integer supplierAddrNr;
	
	public final static String CS_PLAN_YEAR = "cs_plan_year";
	@DatabaseField(columnName = CS_PLAN_YEAR, canBeNull = true)
	private Integer csPlanYear;
	
	public final static String PLAN_POS = "plan_pos";
	/**
	 * NOT NULL column, so a bean with planPos unset is refused on insert; beans built in code can
	 * still hold null, which getPlanPosToDisplay handles.
	 */
	@DatabaseField(columnName = PLAN_POS, canBeNull = false)
	private Long planPos;
	
	public final static String SERIAL_IN_PLAN_POS = "serial_in_plan_pos";
	@DatabaseField(columnName = SERIAL_IN_PLAN_POS, canBeNull = true)
	private Integer serialInPlanPos;
	
	public final static String DIFF_CD = "diff_cd";
	@DatabaseField(columnName = DIFF_CD, canBeNull = true)
	private String diffCd;
	
	public final static String EXP_FACTOR_PERC = "exp_factor_perc";
	/**
	 * The percentage is kept exactly as stored; nothing in this class scales it, so 12.5 stays
	 * 12.5 and is not turned into 0.125.
	 */
	@DatabaseField(columnName = EXP_FACTOR_PERC, canBeNull = true)
	private Float expFactorPerc;
	
	public final static String ACCEPT_DAT = "accept_dat";
	@DatabaseField(columnName = ACCEPT_DAT, canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date acceptDat;
	
	public final static String ACCEPT_ADDR_NR = "accept_addr_nr";
	@DatabaseField(columnName = ACCEPT_ADDR_NR, canBeNull = true)
	private Integer acceptAddrNr;
	
	public final static String WOOD_DAT = "wood_dat";
	@DatabaseField(columnName = WOOD_DAT, canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date woodDat;
	
	/**
	 * The column name is written as a literal instead of a constant, so query code must spell
	 * arodes_int_num itself; the Java name arodId differs from the column name.
	 */
	@DatabaseField(columnName = "arodes_int_num", canBeNull = true)
	private Integer arodId;
	
	/**
	 * planYear and measureCd are not annotated and hence not persisted: after a query both are
	 * null, and values set on them are dropped by create and update.
	 */
	private Integer planYear;
	
	private String measureCd;

	public Long getIntNum() {
		return intNum;
	}

	public void setIntNum(Long intNum) {
		this.intNum = intNum;
	}

	public String getStockNr() {
		return stockNr;
	}

	public void setStockNr(String stockNr) {
		this.stockNr = stockNr;
	}

	public String getWoodStockFl() {
		return woodStockFl;
	}

	public void setWoodStockFl(String woodStockFl) {
		this.woodStockFl = woodStockFl;
	}

	public String getWodCategoryFl() {
		return wodCategoryFl;
	}

	public void setWodCategoryFl(String wodCategoryFl) {
		this.wodCategoryFl = wodCategoryFl;
	}

	public String getReleaseFl() {
		return releaseFl;
	}

	public void setReleaseFl(String releaseFl) {
		this.releaseFl = releaseFl;
	}

	public String getOrigDocumentNr() {
		return origDocumentNr;
	}

	public void setOrigDocumentNr(String origDocumentNr) {
		this.origDocumentNr = origDocumentNr;
	}

	public Date getOrigDocumentDat() {
		return origDocumentDat;
	}

	public void setOrigDocumentDat(Date origDocumentDat) {
		this.origDocumentDat = origDocumentDat;
	}

	public Integer getDirectionCd() {
		return directionCd;
	}

	public void setDirectionCd(Integer directionCd) {
		this.directionCd = directionCd;
	}

	public Integer getSupplierAddrNr() {
		return supplierAddrNr;
	}

	public void setSupplierAddrNr(Integer supplierAddrNr) {
		this.supplierAddrNr = supplierAddrNr;
	}

	public Integer getCsPlanYear() {
		return csPlanYear;
	}

	public void setCsPlanYear(Integer csPlanYear) {
		this.csPlanYear = csPlanYear;
	}

	public Long getPlanPos() {
		return planPos;
	}
	
	/**
	 * Zwraca numer pozycji planu pozyskania do wyświetlania na ekranie.
	 */
	public String getPlanPosToDisplay() {
		// Without this guard the modulo would unbox a null Long and throw, so a missing planPos
		// gives null text instead.
		if (planPos == null) {
			return null;
		} else {
			// Keeps only the last ten decimal digits: 123456789012345 % 10000000000 gives
			// 6789012345, and 20000000000042 shows as "42" because zeros at the front of those
			// digits are dropped. Java's % keeps the sign of planPos, so a negative value yields
			// negative text.
			return Long.toString(planPos % 10000000000L);
		}
	}

	public void setPlanPos(Long planPos) {
		this.planPos = planPos;
	}

	public Integer getSerialInPlanPos() {
		return serialInPlanPos;
	}

	public void setSerialInPlanPos(Integer serialInPlanPos) {
		this.serialInPlanPos = serialInPlanPos;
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

	public Date getAcceptDat() {
		return acceptDat;
	}

	public void setAcceptDat(Date acceptDat) {
		this.acceptDat = acceptDat;
	}

	public Integer getAcceptAddrNr() {
		return acceptAddrNr;
	}

	public void setAcceptAddrNr(Integer acceptAddrNr) {
		this.acceptAddrNr = acceptAddrNr;
	}

	public Date getWoodDat() {
		return woodDat;
	}

	public void setWoodDat(Date woodDat) {
		this.woodDat = woodDat;
	}

	public Integer getArodId() {
		return arodId;
	}

	public void setArodId(Integer arodId) {
		this.arodId = arodId;
	}

	public Integer getPlanYear() {
		return planYear;
	}

	public void setPlanYear(Integer planYear) {
		this.planYear = planYear;
	}

	public String getMeasureCd() {
		return measureCd;
	}

	public void setMeasureCd(String measureCd) {
		this.measureCd = measureCd;
	}
}
