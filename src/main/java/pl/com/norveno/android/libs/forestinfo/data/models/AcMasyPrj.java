/*
 * Maps rows of the ac_masy_prj table, with the same key layout as AcMasy2 but two mass columns,
 * masa_obl and masa_prop, in place of one. lok is both the ORMLite id and the foreign key to
 * AcLok, so a row is looked up and linked by the same number. An AcSwsp can be held in memory
 * beside the mapped fields, but it is never stored.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AcMasyPrj.TABLE_NAME)
public class AcMasyPrj {

	public static final String TABLE_NAME = "ac_masy_prj";
	public static final String LOK = "lok";
	public static final String GAT_KOD = "gat_kod";
	public static final String KL_DLUG = "kl_dlug";
	public static final String KL_GRUB = "kl_grub";
	public static final String MASA_OBL = "masa_obl";
	public static final String MASA_PROP = "masa_prop";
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
	
	@DatabaseField(canBeNull=false, columnName = KL_DLUG)
	private String klDlug;
	
	@DatabaseField(canBeNull=false, columnName = KL_GRUB)
	private String klGrub;
	
	/**
	 * The two mass columns are separate nullable floats with no relation between them checked
	 * here.
	 */
	@DatabaseField(columnName = MASA_OBL)
	private Float masaObl;
	
	@DatabaseField(columnName = MASA_PROP)
	private Float masaProp;

	@DatabaseField(canBeNull=false, columnName = SORTYMENT)
	private String sortyment;
	
	
	/**
	 * Reads the same lok column as the id and links to the AcLok row with that lok; ORMLite fills
	 * only its id unless refreshed.
	 */
	@DatabaseField(columnName = LOK, foreign = true, foreignColumnName = AcLok.LOK)
	private AcLok acLok;
	
	/**
	 * Not annotated, so a DAO neither loads nor saves it; it holds only what setAcSwsp puts there.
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

	public Float getMasaObl() {
		return masaObl;
	}

	public void setMasaObl(Float masaObl) {
		this.masaObl = masaObl;
	}

	public Float getMasaProp() {
		return masaProp;
	}

	public void setMasaProp(Float masaProp) {
		this.masaProp = masaProp;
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
