/*
 * Maps rows to objects through ORMLite, using the table named in the @DatabaseTable annotation,
 * with lok as the id and every other column held in a nullable Integer field. The eight
 * column-name constants let query code refer to the same strings the annotations use. The class
 * holds no logic; update and delete find their row by lok.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ac_masy2")
public class AcUdzPrj {

	public static final String TABLE_NAME = "ac_udz_prj";

	public static final String LOK = "lok";
	public static final String GAT_KOD_O = "gat_kod_o";
	public static final String GAT_KOD_P = "gat_kod_p";
	public static final String GAT_KOD = "gat_kod";
	public static final String S2A_KR_PRJ = "s2a_kr_prj";
	public static final String S2B_KR_PRJ = "s2b_kr_prj";
	public static final String S2A_KR_OBL = "s2a_kr_obl";
	public static final String S2B_KR_OBL = "s2b_kr_obl";

	/**
	 * lok is the id but is not generated, so callers set it before create, and update or delete
	 * act on the row whose lok matches.
	 */
	@DatabaseField(columnName = LOK, id = true)
	private Integer lok;

	/**
	 * The three gat_kod columns are mapped to Integer here, while AcSwsp maps its gat_kod to
	 * String, so comparing codes across the two classes needs a conversion.
	 */
	@DatabaseField(columnName = GAT_KOD)
	private Integer gatKod;

	@DatabaseField(columnName = GAT_KOD_O)
	private Integer gatKodO;

	@DatabaseField(columnName = GAT_KOD_P)
	private Integer gatKodP;

	/**
	 * The _obl and _prj pairs are separate nullable fields, and nothing here keeps them in step.
	 */
	@DatabaseField(columnName = S2A_KR_OBL)
	private Integer s2aKrObl;

	@DatabaseField(columnName = S2B_KR_OBL)
	private Integer s2bKrObl;

	@DatabaseField(columnName = S2A_KR_PRJ)
	private Integer s2aKrPrj;

	@DatabaseField(columnName = S2B_KR_PRJ)
	private Integer s2bKrPrj;

	public Integer getLok() {
		return lok;
	}

	public void setLok(Integer lok) {
		this.lok = lok;
	}

	public Integer getGatKod() {
		return gatKod;
	}

	public void setGatKod(Integer gatKod) {
		this.gatKod = gatKod;
	}

	public Integer getGatKodO() {
		return gatKodO;
	}

	public void setGatKodO(Integer gatKodO) {
		this.gatKodO = gatKodO;
	}

	public Integer getGatKodP() {
		return gatKodP;
	}

	public void setGatKodP(Integer gatKodP) {
		this.gatKodP = gatKodP;
	}

	public Integer getS2aKrObl() {
		return s2aKrObl;
	}

	public void setS2aKrObl(Integer s2aKrObl) {
		this.s2aKrObl = s2aKrObl;
	}

	public Integer getS2bKrObl() {
		return s2bKrObl;
	}

	public void setS2bKrObl(Integer s2bKrObl) {
		this.s2bKrObl = s2bKrObl;
	}

	public Integer getS2aKrPrj() {
		return s2aKrPrj;
	}

	public void setS2aKrPrj(Integer s2aKrPrj) {
		this.s2aKrPrj = s2aKrPrj;
	}

	public Integer getS2bKrPrj() {
		return s2bKrPrj;
	}

	public void setS2bKrPrj(Integer s2bKrPrj) {
		this.s2bKrPrj = s2bKrPrj;
	}




}
