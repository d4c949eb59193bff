/*
 * Maps a row of c_quitt_pos to an ORMLite bean made of column-name constants, annotated boxed
 * fields and getter and setter pairs. It has no id field, so rows are reached through column
 * queries rather than id-based DAO calls, and only int_num is declared NOT NULL.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CQuittPos.TABLE_NAME)
public class CQuittPos {
	public final static String TABLE_NAME = "c_quitt_pos";
	
	public final static String INT_NUM = "int_num";
	@DatabaseField(columnName = INT_NUM, canBeNull = false)
	private Long intNum;
	
	public final static String QUITT_NR = "quitt_nr";
	/**
	 * Held as Integer here, while the quitt_nr column of CQuittHead is mapped as String, so values
	 * compared across the two tables need converting first.
	 */
	@DatabaseField(columnName = QUITT_NR, canBeNull = true)
	private Integer quittNr;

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
	 * Single-precision quantity that is null when the column is empty, so callers unboxing it must
	 * check for null first.
	 */
	public final static String QUITT_QTY = "quitt_qty";
	@DatabaseField(columnName = QUITT_QTY, canBeNull = true)
	private Float quittQty;

	public Long getIntNum() {
		return intNum;
	}

	public void setIntNum(Long intNum) {
		this.intNum = intNum;
	}

	public Integer getQuittNr() {
		return quittNr;
	}

	/**
	 * The argument named ordNr is what ends up in quittNr; getQuittNr returns it unchanged.
	 */
	public void setQuittNr(Integer ordNr) {
		this.quittNr = ordNr;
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

	public Float getQuittQty() {
		return quittQty;
	}

	public void setQuittQty(Float quittQty) {
		this.quittQty = quittQty;
	}	
}
