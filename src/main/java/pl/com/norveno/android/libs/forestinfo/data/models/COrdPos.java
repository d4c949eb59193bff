/*
 * Maps one row of the c_ord_pos table to a mutable bean for ORMLite: each persisted field pairs a
 * public column-name constant, usable when building queries, with a @DatabaseField annotation and
 * a plain getter and setter. No field is marked as id, so rows are created and found through
 * column queries, and ORMLite's id-based lookups, updates and deletes cannot be used for this
 * class. All fields are boxed types, so an empty column reads back as null rather than zero.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite builds each row object through the implicit no-argument constructor and then fills the
 * fields by reflection, so adding a constructor with arguments also needs an explicit no-argument
 * one.
 */
@DatabaseTable(tableName = COrdPos.TABLE_NAME)
public class COrdPos {
	public final static String TABLE_NAME = "c_ord_pos";
	
	public final static String ORD_NR = "ord_nr";
	@DatabaseField(columnName = ORD_NR, canBeNull = true)
	private Long ordNr;
	
	public final static String INT_NUM = "int_num";
	/**
	 * int_num is the only column here declared NOT NULL; where the table was created from these
	 * annotations, inserting a bean with intNum unset is refused by the database.
	 */
	@DatabaseField(columnName = INT_NUM, canBeNull = false)
	private Long intNum;
	
	public final static String ORD_POS_NR = "ord_pos_nr";	
	@DatabaseField(columnName = ORD_POS_NR, canBeNull = true)
	private Integer ordPosNr;
	
	public final static String CON_POS_NR = "con_pos_nr";
	@DatabaseField(columnName = CON_POS_NR, canBeNull = true)
	private Integer conPosNr;
	
	public final static String STOCK_NR = "stock_nr";	
	@DatabaseField(columnName = STOCK_NR, canBeNull = true)
	private String stockNr;
		
	public final static String SUB_STOCK_NR = "sub_stock_nr";
	@DatabaseField(columnName = SUB_STOCK_NR, canBeNull = true)
	private String subStockNr;
	
	/**
	 * Held as single-precision float, so a quantity such as 0.1 is stored only approximately.
	 */
	public final static String ORDER_QTY = "order_qty";
	@DatabaseField(columnName = ORDER_QTY, canBeNull = true)
	private Float orderQty;
	
	public final static String CS_PLAN_YEAR = "cs_plan_year";
	@DatabaseField(columnName = CS_PLAN_YEAR, canBeNull = true)
	private Integer csPlanYear;
	
	public final static String PLAN_POS = "plan_pos";
	@DatabaseField(columnName = PLAN_POS, canBeNull = true)
	private Long planPos;

	public Long getIntNum() {
		return intNum;
	}
	public void setIntNum(Long intNum) {
		this.intNum = intNum;
	}
	public Long getOrdNr() {
		return ordNr;
	}
	public void setOrdNr(Long ordNr) {
		this.ordNr = ordNr;
	}
	public Integer getOrdPosNr() {
		return ordPosNr;
	}
	public void setOrdPosNr(Integer ordPosNr) {
		this.ordPosNr = ordPosNr;
	}
	public Integer getConPosNr() {
		return conPosNr;
	}
	public void setConPosNr(Integer conPosNr) {
		this.conPosNr = conPosNr;
	}
	public String getStockNr() {
		return stockNr;
	}
	public void setStockNr(String stockNr) {
		this.stockNr = stockNr;
	}
	public String getSubStockNr() {
		return subStockNr;
	}
	public void setSubStockNr(String subStockNr) {
		this.subStockNr = subStockNr;
	}
	public Float getOrderQty() {
		return orderQty;
	}
	public void setOrderQty(Float orderQty) {
		this.orderQty = orderQty;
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
	public void setPlanPos(Long planPos) {
		this.planPos = planPos;
	}	

	
}
