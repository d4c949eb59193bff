/*
 * Maps each row of the ac_opispow table to one object through ORMLite annotations, with lok as the
 * row key and every other column held in a nullable wrapper field (Integer, Float, String or
 * Date). The public string constants are the one place the table and column names are spelled: the
 * annotations refer to them, and query code can use the same constants, so a renamed column needs
 * only one edit. ORMLite reads and writes the annotated fields directly, so the getters and
 * setters only pass values to and from the rest of the app. The two date columns are stored as
 * yyyy-MM-dd text, which drops any time of day.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/** Tabela AC_OPISPOW
 *
 */
@DatabaseTable(tableName = AcOpispow.TABLE_NAME)
public class AcOpispow {

	public static final String TABLE_NAME = "ac_opispow";

	/**
	 * Query builders can pass these constants, for example a where on LOK, and so match the
	 * strings the field annotations map; the mapping itself follows the annotated fields, not the
	 * order of these constants.
	 */
	public static final String LOK = "lok";					//nr lokalizacji
	public static final String STOK = "stok";				//nazwa stanowiska
	public static final String OCHRONA = "ochrona";			//symbol ochrony w granicach zrebu
	/**
	 * The three ter_ ranges are mapped to String, so any comparison on them inside a query is
	 * textual, where for example "10" sorts before "9".
	 */
	public static final String TER_PODM = "ter_podm";		//podmokly od - do
	public static final String TER_JAR = "ter_jar";			//jaroskpisowy od - do
	public static final String TER_FAL = "ter_fal";			//falist od - do
	public static final String POW_MAN = "pow_man";			//powierzchnia controlgis
	public static final String GRUB_IGL = "grub_igl";		//grubizna iglasta
	public static final String GRUB_LIS = "grub_lis";		//grubizna lisciasta
	public static final String DROB_IGL = "drob_igl";		//drobnica iglasta
	public static final String DROB_LIS = "drob_lis";		//drobnica liasciasta
	public static final String POW_ZRED = "pow_zred";		//powierzchnia zredukowana
	public static final String DAT_WPROW = "dat_wprow";		//data wprowadzenia stanowiska
	public static final String M1WM = "m1wm";				//powierzchnia stanowiska z systemu eZIS
	public static final String POW_PROB = "pow_prob"; 		//pole z naliczenia
	public static final String POW_ODN = "pow_odn"; 		//pole z naliczenia
	public static final String WSP_TRUD = "wsp_trud"; 		//pole z naliczenia
	public static final String WSP_TRUD_ST = "wsp_trud_st";	//pole z naliczenia
	public static final String NR_RAPT = "nr_rapt";			//pole z naliczenia
	public static final String ODL_ZR_W = "odl_zr_w"; 		//pole z naliczenia
	public static final String ODL_ZR_S = "odl_zr_s"; 		//pole z naliczenia
	public static final String PR_ZR_W = "pr_zr_w"; 		//pole z naliczenia
	public static final String PR_ZR_S = "pr_zr_s"; 		//pole z naliczenia
	public static final String ODL_POD_W = "odl_pod_w"; 	//pole z naliczenia
	public static final String ODL_POD_S = "odl_pod_s"; 	//pole z naliczenia
	public static final String PR_POD_W = "pr_pod_w"; 		//pole z naliczenia
	public static final String PR_POD_S = "pr_pod_s"; 		//pole z naliczenia
	public static final String ST_ZRYW = "st_zryw"; 		//pole z naliczenia
	public static final String CZPOZYSKDREWNA = "czpozyskdrewna"; //pole z naliczenia
	public static final String ST_TRUD_POZ = "st_trud_poz"; //pole z naliczenia
	public static final String ZR_KONNA = "zr_konna"; 		//pole z naliczenia (zrywka konna)
	public static final String ZR_ROL = "zr_rol"; 			//pole z naliczenia (zrywka rolnicza)
	public static final String ZR_SPEC = "zr_spec"; 		//pole z naliczenia (zrywka specjalna)
	public static final String PR_POD = "pr_pod"; 			//pole z naliczenia
	public static final String WYS_POD = "wys_pod"; 		//pole z naliczenia
	public static final String P_POD_30 = "p_pod_30"; 		//pole z naliczenia
	public static final String NAB_S3 = "nab_s3"; 			//nabiegas sed. 3a
	public static final String NAB_S4 = "nab_s4"; 			//nabiegas sed. 4
	public static final String NAB_M = "nab_m"; 			//nabiegas celu mglistego
	public static final String NEAGATYW = "negatyw"; 		//negatywne opisy ściolki, ubioru i podszytu
	public static final String KOD_UZ = "kod_uz"; 			//kod uzytkownika (do sledzenia operatorow)
	public static final String DAT_KOR = "dat_kor"; 		//data korekty
	public static final String UWAGA = "uwaga"; 			//specyficzne uwagi na temat stanowiska
	public static final String ZANIED = "zanied";
	public static final String ST_PIL = "st_pil";
	public static final String WARTOSC = "wartosc";




	/**
	 * lok is the id ORMLite uses for queryForId, update and delete. It is not generated, so it
	 * must be set before create, and canBeNull = false makes the column NOT NULL when ORMLite
	 * creates the table.
	 */
	@DatabaseField(canBeNull = false, columnName = LOK, id = true)
	private Integer lok;

	@DatabaseField(columnName = STOK)
	private String stok;

	@DatabaseField(columnName = TER_PODM)
	private String terPodm;

	@DatabaseField(columnName = TER_JAR)
	private String terJar;

	@DatabaseField(columnName = TER_FAL)
	private String terFal;

	@DatabaseField(columnName = OCHRONA)
	private String ochrona;

	/**
	 * Area fields here and in powZred, m1wm, powProb and powOdn are Integer, so they hold whole
	 * numbers only; a NULL column reads back as null, not 0, and unboxing it throws.
	 */
	@DatabaseField(columnName = POW_MAN)
	private Integer powMan;

	/**
	 * DATE_STRING with this pattern keeps only the day: a Date set at 14:30 is written as its
	 * yyyy-MM-dd text and reads back as the start of that day, so comparing it with the original
	 * Date after a round trip fails.
	 */
	@DatabaseField(columnName = DAT_WPROW, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date datWprow;

	/**
	 * Same day-only text storage as datWprow; stored text in any other pattern cannot be parsed
	 * back into a Date when the row is read.
	 */
	@DatabaseField(columnName = DAT_KOR, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date datKor;

	/**
	 * Nothing in this class fills kodUz or datKor, so code that changes a row has to set them
	 * itself before calling update.
	 */
	@DatabaseField(columnName = KOD_UZ)
	private String kodUz;

	@DatabaseField(columnName = UWAGA)
	private String uwaga;

	/**
	 * The volume fields are single-precision Float, which keeps about seven significant digits:
	 * 123456.78 is held as 123456.78125, so values with more digits are rounded.
	 */
	@DatabaseField(columnName = GRUB_IGL)
	private Float grubIgl;

	@DatabaseField(columnName = GRUB_LIS)
	private Float grubLis;

	@DatabaseField(columnName = DROB_IGL)
	private Float drobIgl;

	@DatabaseField(columnName = DROB_LIS)
	private Float drobLis;

	@DatabaseField(columnName = POW_ZRED)
	private Integer powZred;


	@DatabaseField(columnName = NEAGATYW)
	private String negatyw;

	@DatabaseField(columnName = WARTOSC)
	private Float wartosc;

	@DatabaseField(columnName = M1WM)
	private Integer m1wm;

	@DatabaseField(columnName = POW_PROB)
	private Integer powProb;

	@DatabaseField(columnName = POW_ODN)
	private Integer powOdn;

	@DatabaseField(columnName = WSP_TRUD)
	private Float wspTrud;

	@DatabaseField(columnName = WSP_TRUD_ST)
	private Float wspTrudSt;

	@DatabaseField(columnName = NR_RAPT)
	private Integer nrRapt;

	@DatabaseField(columnName = ODL_ZR_W)
	private Integer odlZrW;

	@DatabaseField(columnName = ODL_ZR_S)
	private Integer odlZrS;

	@DatabaseField(columnName = PR_ZR_W)
	private Integer prZrW;

	@DatabaseField(columnName = PR_ZR_S)
	private Integer prZrS;

	@DatabaseField(columnName = ODL_POD_W)
	private Integer odlPodW;

	@DatabaseField(columnName = ODL_POD_S)
	private Integer odlPodS;

	@DatabaseField(columnName = PR_POD_W)
	private Integer prPodW;

	@DatabaseField(columnName = PR_POD_S)
	private Integer prPodS;

	@DatabaseField(columnName = ST_ZRYW)
	private Integer stZryw;

	/**
	 * Unlike the Integer computed fields around it, this one is String, as is pPod30 below, so the
	 * database compares their values as text.
	 */
	@DatabaseField(columnName = CZPOZYSKDREWNA)
	private String czpozyskdrewna;

	@DatabaseField(columnName = ST_TRUD_POZ)
	private Integer stTrudPoz;

	@DatabaseField(columnName = ZR_KONNA)
	private Integer zrKonna;

	@DatabaseField(columnName = ZR_ROL)
	private Integer zrRol;

	@DatabaseField(columnName = ZR_SPEC)
	private Integer zrSpec;

	/**
	 * zanied, stPil, nabS3, nabS4, nabM and negatyw are String columns with no format checked
	 * here, so whatever text is set is stored as given.
	 */
	@DatabaseField(columnName = ZANIED)
	private String zanied;

	@DatabaseField(columnName = P_POD_30)
	private String pPod30;

	@DatabaseField(columnName = PR_POD)
	private Integer prPod;

	@DatabaseField(columnName = WYS_POD)
	private Integer wysPod;

	@DatabaseField(columnName = NAB_S3)
	private String nabS3;

	@DatabaseField(columnName = NAB_S4)
	private String nabS4;

	@DatabaseField(columnName = NAB_M)
	private String nabM;

	@DatabaseField(columnName = ST_PIL)
	private String stPil;

	/**
	 * Returns null for a new object until setLok is called, since the field has no default.
	 */
	public Integer getLok() {
		return lok;
	}

	/**
	 * Changing lok on a loaded object and then calling update makes ORMLite target the row with
	 * the new lok, not the one it was read from; ORMLite's updateId is the call that moves a row
	 * to a new id.
	 */
	public void setLok(Integer lok) {
		this.lok = lok;
	}

	public String getStPil() {
		return stPil;
	}

	public void setStPil(String stPil) {
		this.stPil = stPil;
	}

	public String getOchrona() {
		return ochrona;
	}

	public void setOchrona(String ochrona) {
		this.ochrona = ochrona;
	}

	public Integer getPowMan() {
		return powMan;
	}

	public void setPowMan(Integer powMan) {
		this.powMan = powMan;
	}

	public Integer getPowZred() {
		return powZred;
	}

	public void setPowZred(Integer powZred) {
		this.powZred = powZred;
	}

	public Integer getPowProb() {
		return powProb;
	}

	public void setPowProb(Integer powProb) {
		this.powProb = powProb;
	}

	public Integer getPowOdn() {
		return powOdn;
	}

	public void setPowOdn(Integer powOdn) {
		this.powOdn = powOdn;
	}

	public Float getWspTrud() {
		return wspTrud;
	}

	public void setWspTrud(Float wspTrud) {
		this.wspTrud = wspTrud;
	}

	public Float getWspTrudSt() {
		return wspTrudSt;
	}

	public void setWspTrudSt(Float wspTrudSt) {
		this.wspTrudSt = wspTrudSt;
	}

	public Integer getNrRapt() {
		return nrRapt;
	}

	public void setNrRapt(Integer nrRapt) {
		this.nrRapt = nrRapt;
	}

	public Integer getOdlZrW() {
		return odlZrW;
	}

	public void setOdlZrW(Integer odlZrW) {
		this.odlZrW = odlZrW;
	}

	public Integer getOdlZrS() {
		return odlZrS;
	}

	public void setOdlZrS(Integer odlZrS) {
		this.odlZrS = odlZrS;
	}

	public Integer getPrZrW() {
		return prZrW;
	}

	public void setPrZrW(Integer prZrW) {
		this.prZrW = prZrW;
	}

	public Integer getPrZrS() {
		return prZrS;
	}

	public void setPrZrS(Integer prZrS) {
		this.prZrS = prZrS;
	}

	public Integer getOdlPodW() {
		return odlPodW;
	}

	public void setOdlPodW(Integer odlPodW) {
		this.odlPodW = odlPodW;
	}

	public Integer getOdlPodS() {
		return odlPodS;
	}

	public void setOdlPodS(Integer odlPodS) {
		this.odlPodS = odlPodS;
	}

	public Integer getPrPodW() {
		return prPodW;
	}

	public void setPrPodW(Integer prPodW) {
		this.prPodW = prPodW;
	}

	public Integer getPrPodS() {
		return prPodS;
	}

	public void setPrPodS(Integer prPodS) {
		this.prPodS = prPodS;
	}

	public Integer getStZryw() {
		return stZryw;
	}

	public void setStZryw(Integer stZryw) {
		this.stZryw = stZryw;
	}

	public String getCzpozyskdrewna() {
		return czpozyskdrewna;
	}

	public void setCzpozyskdrewna(String czpozyskdrewna) {
		this.czpozyskdrewna = czpozyskdrewna;
	}

	public Integer getStTrudPoz() {
		return stTrudPoz;
	}

	public void setStTrudPoz(Integer stTrudPoz) {
		this.stTrudPoz = stTrudPoz;
	}

	public Integer getZrKonna() {
		return zrKonna;
	}

	public void setZrKonna(Integer zrKonna) {
		this.zrKonna = zrKonna;
	}

	public Integer getZrRol() {
		return zrRol;
	}

	public void setZrRol(Integer zrRol) {
		this.zrRol = zrRol;
	}

	public Integer getZrSpec() {
		return zrSpec;
	}

	public void setZrSpec(Integer zrSpec) {
		this.zrSpec = zrSpec;
	}

	public String getZanied() {
		return zanied;
	}

	public void setZanied(String zanied) {
		this.zanied = zanied;
	}

	/**
	 * The accessor pair keeps the field's lowercase p after get and set, so callers must use
	 * getpPod30 and setpPod30 spelled exactly this way.
	 */
	public String getpPod30() {
		return pPod30;
	}

	public void setpPod30(String pPod30) {
		this.pPod30 = pPod30;
	}

	public Integer getPrPod() {
		return prPod;
	}

	public void setPrPod(Integer prPod) {
		this.prPod = prPod;
	}

	public Integer getWysPod() {
		return wysPod;
	}

	public void setWysPod(Integer wysPod) {
		this.wysPod = wysPod;
	}

	public String getNabS3() {
		return nabS3;
	}

	public void setNabS3(String nabS3) {
		this.nabS3 = nabS3;
	}

	public String getNabS4() {
		return nabS4;
	}

	public void setNabS4(String nabS4) {
		this.nabS4 = nabS4;
	}

	public String getNabM() {
		return nabM;
	}

	public void setNabM(String nabM) {
		this.nabM = nabM;
	}



	public Integer getM1wm() {
		return m1wm;
	}

	public void setM1wm(Integer m1wm) {
		this.m1wm = m1wm;
	}

	public String getTerPodm() {
		return terPodm;
	}

	public void setTerPodm(String terPodm) {
		this.terPodm = terPodm;
	}

	public String getTerJar() {
		return terJar;
	}

	public void setTerJar(String terJar) {
		this.terJar = terJar;
	}

	public String getTerFal() {
		return terFal;
	}

	public void setTerFal(String terFal) {
		this.terFal = terFal;
	}

	public String getNegatyw() {
		return negatyw;
	}

	public void setNegatyw(String negatyw) {
		this.negatyw = negatyw;
	}

	public String getStok() {
		return stok;
	}

	public void setStok(String stok) {
		this.stok = stok;
	}

	public Float getGrubIgl() {
		return grubIgl;
	}

	public void setGrubIgl(Float grubIgl) {
		this.grubIgl = grubIgl;
	}

	public Float getGrubLis() {
		return grubLis;
	}

	public void setGrubLis(Float grubLis) {
		this.grubLis = grubLis;
	}

	public Float getDrobIgl() {
		return drobIgl;
	}

	public void setDrobIgl(Float drobIgl) {
		this.drobIgl = drobIgl;
	}

	public Float getDrobLis() {
		return drobLis;
	}

	public void setDrobLis(Float drobLis) {
		this.drobLis = drobLis;
	}

	public Float getWartosc() {
		return wartosc;
	}

	public void setWartosc(Float wartosc) {
		this.wartosc = wartosc;
	}

	/**
	 * Returns the value as last set, or as parsed on read, in which case it carries no time of
	 * day.
	 */
	public Date getDatWprow() {
		return datWprow;
	}

	/**
	 * A time of day passed in stays on the object but is lost when the row is written.
	 */
	public void setDatWprow(Date datWprow) {
		this.datWprow = datWprow;
	}

	public Date getDatKor() {
		return datKor;
	}

	public void setDatKor(Date datKor) {
		this.datKor = datKor;
	}

	public String getKodUz() {
		return kodUz;
	}

	public void setKodUz(String kodUz) {
		this.kodUz = kodUz;
	}

	public String getUwaga() {
		return uwaga;
	}

	public void setUwaga(String uwaga) {
		this.uwaga = uwaga;
	}

}
