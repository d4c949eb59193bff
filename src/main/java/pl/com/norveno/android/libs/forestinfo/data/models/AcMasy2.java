/*
 * Maps rows of the ac_masy2 table, holding a mass for a combination of species code, length class,
 * thickness class and assortment. lok is both the ORMLite id and the foreign key to AcLok, so each
 * row is found by, and linked through, its lok number. An AcSwsp can be attached in memory, but it
 * is never stored.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AcMasy2.TABLE_NAME)
public class AcMasy2 {

	public static final String TABLE_NAME = "ac_masy2";
	public static final String LOK = "lok";
	public static final String GAT_KOD = "gat_kod";
	public static final String KIER_ROZCH = "kier_rozch";
	public static final String KL_DLUG = "kl_dlug";
	public static final String KL_GRUB = "kl_grub";
	public static final String MASA = "masa";
	public static final String SORTYMENT = "sortyment";
	
	/**
	 * As the id, lok is what DAO lookups by id and updates match on.
	 */
	@DatabaseField(id=true, canBeNull=false, columnName = LOK)
	private Integer lok;
	
	/**
	 * The non-null columns here and below must be set before a create, or the insert fails on
	 * them.
	 */
	@DatabaseField(canBeNull=false, columnName = GAT_KOD)
	private String gatKod;
	
	@DatabaseField(columnName = KIER_ROZCH)
	private Integer kierRozch;
	
	@DatabaseField(canBeNull=false, columnName = KL_DLUG)
	private String klDlug;
	
	@DatabaseField(canBeNull=false, columnName = KL_GRUB)
	private String klGrub;
	
	@DatabaseField(columnName = MASA)
	private Float masa;

	@DatabaseField(canBeNull=false, columnName = SORTYMENT)
	private String sortyment;
	
	
	/**
	 * Reads the same lok column as the id and links to the AcLok row with that lok; ORMLite fills
	 * only its id unless refreshed.
	 */
	@DatabaseField(columnName = LOK, foreign = true, foreignColumnName = AcLok.LOK)
	private AcLok acLok;
	
	/**
	 * Not annotated, so a DAO neither loads nor saves it; it is filled only through setAcSwsp.
	 */
	private AcSwsp acSwsp;
	
	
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

	public String getSortyment() {
		return sortyment;
	}

	public void setSortyment(String sortyment) {
		this.sortyment = sortyment;
	}

	public String getKlGrub() {
		return klGrub;
	}

	public void setKlGrub(String klGrub) {
		this.klGrub = klGrub;
	}

	public String getKlDlug() {
		return klDlug;
	}

	public void setKlDlug(String klDlug) {
		this.klDlug = klDlug;
	}

	public Float getMasa() {
		return masa;
	}

	public void setMasa(Float masa) {
		this.masa = masa;
	}

	public Integer getKierRozch() {
		return kierRozch;
	}

	public void setKierRozch(Integer kierRozch) {
		this.kierRozch = kierRozch;
	}

	public AcLok getAcLok() {
		return acLok;
	}

	public void setAcLok(AcLok acLok) {
		this.acLok = acLok;
	}

	/**
	 * Null unless setAcSwsp was called on this instance.
	 */
	public AcSwsp getAcSwsp() {
		return acSwsp;
	}

	public void setAcSwsp(AcSwsp acSwsp) {
		this.acSwsp = acSwsp;
	}

	

}
