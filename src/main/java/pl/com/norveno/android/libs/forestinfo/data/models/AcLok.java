/*
 * Maps rows of the ac_lok table, keyed by lok, with columns for location, year and several code
 * flags. The same lok column is also mapped twice as a foreign key, to AcOpispow and to AcDost, so
 * one lok number ties a row here to its rows in those tables. Other models such as AcMasy2 and
 * AcMasyPrj point back here through their own lok column. The accessors pass values straight
 * through; all mapping comes from the annotations.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AcLok.TABLE_NAME)
public class AcLok {

	/**
	 * Column name constants are public for use in queries and in foreign mappings from other
	 * models.
	 */
	public static final String TABLE_NAME = "ac_lok";
	public static final String LOK = "lok";
	public static final String OBREB = "obreb";
	public static final String LESN = "lesn";
	public static final String ADRES = "adres";
	public static final String GR_CZYNN = "gr_czynn";
	public static final String ROK = "rok";
	public static final String TYP_SZAC = "typ_szac";
	public static final String WSK_KPL = "wsk_kpl";
	/**
	 * Unlike the others this name is uppercase; SQLite matches column names without regard to
	 * case.
	 */
	public static final String PLAN = "PLAN";
	public static final String CIETY = "ciety";
	public static final String CIEC_ZAK = "ciec_zak";
	public static final String OBJECT_REF = "object_ref";
	public static final String LICZENIE = "liczenie";
	public static final String INT_LOCK = "int_lock";
	public static final String ORDER_KEY = "order_key";
	
	/**
	 * The ORMLite id, so DAO lookups by id use it; it may not be null.
	 */
	@DatabaseField(id=true, canBeNull=false, columnName = LOK)
	private Integer lok;
	
	@DatabaseField(columnName= OBREB)
	private Integer obreb;
	
	@DatabaseField(columnName= LESN)
	private Integer lesn;
	
	@DatabaseField(columnName= ADRES)
	private String adres;
	
	@DatabaseField(columnName= GR_CZYNN)
	private String grCzynn;
	
	@DatabaseField(columnName= ROK)
	private Integer rok;
	
	@DatabaseField(columnName= TYP_SZAC)
	private String typSzac;
	
	@DatabaseField(columnName= WSK_KPL)
	private String wskKpl;
	
	@DatabaseField(columnName= LICZENIE)
	private String liczenie;
	
	@DatabaseField(columnName= PLAN)
	private String plan;
	
	@DatabaseField(columnName= CIETY)
	private String ciety;
	
	@DatabaseField(columnName= CIEC_ZAK)
	private String ciecZak;
	
	/**
	 * The field is named intLok but maps to the int_lock column given by INT_LOCK.
	 */
	@DatabaseField(columnName= INT_LOCK)
	private String intLok;
	
	@DatabaseField(columnName= OBJECT_REF)
	private Integer objectRef;
	
	@DatabaseField(columnName= ORDER_KEY)
	private String orderKey;
	
	/**
	 * Shares the lok column with the id, so the foreign AcOpispow is the one whose lok equals this
	 * row's lok. ORMLite fills only that id in the linked object unless it is refreshed.
	 */
	@DatabaseField(columnName = LOK, foreign = true, foreignColumnName = "lok")
	private AcOpispow opispow;
	
	/**
	 * Same pattern as opispow: reads the lok column again and links to the AcDost row with the
	 * same lok, holding only its id until refreshed.
	 */
	@DatabaseField(columnName = LOK, foreign = true, foreignColumnName = AcDost.LOK)
	private AcDost dost;
	
	
	public Integer getLok() {
		return lok;
	}

	public void setLok(Integer lok) {
		this.lok = lok;
	}

	public Integer getObreb() {
		return obreb;
	}

	public void setObreb(Integer obreb) {
		this.obreb = obreb;
	}

	public Integer getLesn() {
		return lesn;
	}

	public void setLesn(Integer lesn) {
		this.lesn = lesn;
	}

	public String getAdres() {
		return adres;
	}

	public void setAdres(String adres) {
		this.adres = adres;
	}

	public String getGrCzynn() {
		return grCzynn;
	}

	public void setGrCzynn(String grCzynn) {
		this.grCzynn = grCzynn;
	}

	public Integer getRok() {
		return rok;
	}

	public void setRok(Integer rok) {
		this.rok = rok;
	}

	public String getTypSzac() {
		return typSzac;
	}

	public void setTypSzac(String typSzac) {
		this.typSzac = typSzac;
	}

	public String getWskKpl() {
		return wskKpl;
	}

	public void setWskKpl(String wskKpl) {
		this.wskKpl = wskKpl;
	}

	public String getLiczenie() {
		return liczenie;
	}

	public void setLiczenie(String liczenie) {
		this.liczenie = liczenie;
	}

	public String getPlan() {
		return plan;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}

	public String getCiety() {
		return ciety;
	}

	public void setCiety(String ciety) {
		this.ciety = ciety;
	}

	public String getCiecZak() {
		return ciecZak;
	}

	public void setCiecZak(String ciecZak) {
		this.ciecZak = ciecZak;
	}


	/**
	 * Reads and writes the int_lock column through the intLok field.
	 */
	public String getIntLok() {
		return intLok;
	}

	public void setIntLok(String intLok) {
		this.intLok = intLok;
	}

	public Integer getObjectRef() {
		return objectRef;
	}

	public void setObjectRef(Integer objectRef) {
		this.objectRef = objectRef;
	}

	public String getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(String orderKey) {
		this.orderKey = orderKey;
	}

	/**
	 * The returned object may carry only its lok unless the caller refreshed it through an
	 * AcOpispow DAO.
	 */
	public AcOpispow getOpispow() {
		return opispow;
	}

	public void setOpispow(AcOpispow opispow) {
		this.opispow = opispow;
	}

	public AcDost getDost() {
		return dost;
	}

	/**
	 * Sets the linked AcDost; on save ORMLite writes that object's lok into the shared lok column.
	 */
	public void setDost(AcDost dost) {
		this.dost = dost;
	}

}
