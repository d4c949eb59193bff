/*
 * Maps each ac_swsp row to an object through ORMLite, keyed by gat_int_num, with lok and gat_kod
 * also required. lok is an ordinary column here, not the key, so ORMLite does not stop several
 * rows from sharing one lok value; the rows for a location are selected with a where on LOK. The
 * class holds no logic and only carries values between the database and the rest of the code.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AcSwsp.TABLE_NAME)
public class AcSwsp {

	public static final String TABLE_NAME = "ac_swsp";

	public static final String GAT_INT_NUM = "gat_int_num";		//numer wewnetrzny gatunku
	public static final String LOK = "lok";						//nr lokalizacji
	public static final String GAT_KOD = "gat_kod";				//kod gatunku
	public static final String SP = "sp";						//udzial powierzchniowy gatunku
	public static final String SW = "sw";						//wlasna zasobnosc gatunku
	public static final String WARSTWA = "warstwa";				//symbol warstwy, do ktorej nalezy gatunek
	public static final String S2 = "s2";						//liczba sztuk gatunku w I klasie wieku
	public static final String S2A_KR = "s2a_kr";				//liczba sztuk gatunkow w II klasie wieku
	public static final String S2B_KR = "s2b_kr";				//liczba sztuk gatunkow w II klasie wieku
	public static final String S2B = "s2b"; 					//NIE UZYWAJ
	public static final String S3A = "s3a";						//NIE UZYWAJ
	public static final String S4 = "s4";						//liczba sztuk gatunkow w IV klasie wieku
	public static final String M = "m";							//liczba drzew martwych gatnku
	public static final String WD = "wd";						//wiek drzew gatunku
	public static final String PRZEL_Z_POW = "przel_z_pow";

	/**
	 * gat_int_num is the ORMLite id and is not generated, so each object needs a distinct value
	 * before create; a second create with the same value fails on the primary key.
	 */
	@DatabaseField(canBeNull = false, columnName = GAT_INT_NUM, id = true)
	private Integer gatIntNum;

	/**
	 * lok and gatKod are declared NOT NULL as well, so leaving either one unset makes the insert
	 * fail when ORMLite created the table.
	 */
	@DatabaseField(canBeNull = false, columnName = LOK)
	private Integer lok;

	@DatabaseField(canBeNull = false, columnName = GAT_KOD)
	private String gatKod;

	@DatabaseField(columnName = WD)
	private Integer wd;

	@DatabaseField(columnName = S2)
	private Integer s2;

	@DatabaseField(columnName = S2A_KR)
	private Integer s2aKr;

	@DatabaseField(columnName = S2B_KR)
	private Integer s2bKr;

	@DatabaseField(columnName = S2B)
	private Integer s2b;

	@DatabaseField(columnName = S3A)
	private Integer s3a;

	@DatabaseField(columnName = S4)
	private Integer s4;

	@DatabaseField(columnName = M)
	private Integer m;

	@DatabaseField(columnName = SP)
	private Integer sp;

	/**
	 * sw is the only Double among the numeric fields here, keeping about 15 to 16 significant
	 * digits, while all the others are Integer and hold whole numbers only.
	 */
	@DatabaseField(columnName = SW)
	private Double sw;

	@DatabaseField(columnName = WARSTWA)
	private String warstwa;

	@DatabaseField(columnName = PRZEL_Z_POW)
	private String przelZPow;


	public Integer getGatIntNum() {
		return gatIntNum;
	}

	/**
	 * Changing the id on a loaded object redirects a later update to the row with the new key.
	 */
	public void setGatIntNum(Integer gatIntNum) {
		this.gatIntNum = gatIntNum;
	}

	public Integer getLok() {
		return lok;
	}

	public void setLok(Integer lok) {
		this.lok = lok;
	}

	public String getGatKod() {
		return gatKod;
	}

	public void setGatKod(String gatKod) {
		this.gatKod = gatKod;
	}

	public Integer getWd() {
		return wd;
	}

	public void setWd(Integer wd) {
		this.wd = wd;
	}

	public Integer getS2() {
		return s2;
	}

	public void setS2(Integer s2) {
		this.s2 = s2;
	}

	public Integer getS2aKr() {
		return s2aKr;
	}

	public void setS2aKr(Integer s2aKr) {
		this.s2aKr = s2aKr;
	}

	public Integer getS2bKr() {
		return s2bKr;
	}

	public void setS2bKr(Integer s2bKr) {
		this.s2bKr = s2bKr;
	}

	public Integer getS2b() {
		return s2b;
	}

	public void setS2b(Integer s2b) {
		this.s2b = s2b;
	}

	public Integer getS3a() {
		return s3a;
	}

	public void setS3a(Integer s3a) {
		this.s3a = s3a;
	}

	public Integer getS4() {
		return s4;
	}

	public void setS4(Integer s4) {
		this.s4 = s4;
	}

	public Integer getM() {
		return m;
	}

	public void setM(Integer m) {
		this.m = m;
	}

	public Integer getSp() {
		return sp;
	}

	public void setSp(Integer sp) {
		this.sp = sp;
	}

	public Double getSw() {
		return sw;
	}

	public void setSw(Double sw) {
		this.sw = sw;
	}

	public String getWarstwa() {
		return warstwa;
	}

	public void setWarstwa(String warstwa) {
		this.warstwa = warstwa;
	}

	public String getPrzelZPow() {
		return przelZPow;
	}

	public void setPrzelZPow(String przelZPow) {
		this.przelZPow = przelZPow;
	}


}
