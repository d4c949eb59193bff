/*
 * Maps rows of the ac_dost table, keyed by lok, holding twelve string columns dost_1 to dost_12.
 * AcLok points at a row here through its own lok column, so an AcDost is reached by the same lok
 * number. The class adds no logic: each field has a plain getter and setter, and only the
 * annotations decide what a DAO reads and writes.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AcDost.TABLE_NAME)
public class AcDost {

	/**
	 * Column names are public so that queries and foreign-key mappings elsewhere, such as AcLok,
	 * can refer to them.
	 */
	public static final String TABLE_NAME = "ac_dost";
	public static final String LOK = "lok";
	public static final String DOST_1 = "dost_1";
	public static final String DOST_2 = "dost_2";
	public static final String DOST_3 = "dost_3";
	public static final String DOST_4 = "dost_4";
	public static final String DOST_5 = "dost_5";
	public static final String DOST_6 = "dost_6";
	public static final String DOST_7 = "dost_7";
	public static final String DOST_8 = "dost_8";
	public static final String DOST_9 = "dost_9";
	public static final String DOST_10 = "dost_10";
	public static final String DOST_11 = "dost_11";
	public static final String DOST_12 = "dost_12";
	
	/**
	 * The ORMLite id, so DAO lookups by id, updates and deletes use lok; it may not be null.
	 */
	@DatabaseField(id=true, canBeNull=false, columnName = LOK)
	private Integer lok;
	
	/**
	 * The twelve dost columns are all nullable strings with no ordering or format checked in this
	 * class.
	 */
	@DatabaseField(columnName= DOST_1)
	private String dost1;
	@DatabaseField(columnName= DOST_2)
	private String dost2;
	@DatabaseField(columnName= DOST_3)
	private String dost3;
	@DatabaseField(columnName= DOST_4)
	private String dost4;
	@DatabaseField(columnName= DOST_5)
	private String dost5;
	@DatabaseField(columnName= DOST_6)
	private String dost6;
	@DatabaseField(columnName= DOST_7)
	private String dost7;
	@DatabaseField(columnName= DOST_8)
	private String dost8;
	@DatabaseField(columnName= DOST_9)
	private String dost9;
	@DatabaseField(columnName= DOST_10)
	private String dost10;
	@DatabaseField(columnName= DOST_11)
	private String dost11;
	@DatabaseField(columnName= DOST_12)
	private String dost12;
	
	/**
	 * The lok setter changes the row identity; a DAO update after changing it targets the row with
	 * the new lok.
	 */
	public Integer getLok() {
		return lok;
	}
	public void setLok(Integer lok) {
		this.lok = lok;
	}

	/**
	 * Each dost accessor pair passes the value straight through without conversion or checks.
	 */
	public String getDost1() {
		return dost1;
	}
	public void setDost1(String dost1) {
		this.dost1 = dost1;
	}
	public String getDost2() {
		return dost2;
	}
	public void setDost2(String dost2) {
		this.dost2 = dost2;
	}
	public String getDost3() {
		return dost3;
	}
	public void setDost3(String dost3) {
		this.dost3 = dost3;
	}
	public String getDost4() {
		return dost4;
	}
	public void setDost4(String dost4) {
		this.dost4 = dost4;
	}
	public String getDost5() {
		return dost5;
	}
	public void setDost5(String dost5) {
		this.dost5 = dost5;
	}
	public String getDost6() {
		return dost6;
	}
	public void setDost6(String dost6) {
		this.dost6 = dost6;
	}
	public String getDost7() {
		return dost7;
	}
	public void setDost7(String dost7) {
		this.dost7 = dost7;
	}
	public String getDost8() {
		return dost8;
	}
	public void setDost8(String dost8) {
		this.dost8 = dost8;
	}
	public String getDost9() {
		return dost9;
	}
	public void setDost9(String dost9) {
		this.dost9 = dost9;
	}
	public String getDost10() {
		return dost10;
	}
	public void setDost10(String dost10) {
		this.dost10 = dost10;
	}
	public String getDost11() {
		return dost11;
	}
	public void setDost11(String dost11) {
		this.dost11 = dost11;
	}
	public String getDost12() {
		return dost12;
	}
	/**
	 * Last of the twelve pairs; adding a column means adding a constant, an annotated field and a
	 * pair like these.
	 */
	public void setDost12(String dost12) {
		this.dost12 = dost12;
	}
	
	
}
