package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * ORMLite entity for rows of f_inout. Fields marked canBeNull = false are created as NOT NULL
 * columns, so inserting an instance with any of them unset fails in the database, not in this
 * class.
 */
@DatabaseTable(tableName = FInout.TABLE_NAME)
public class FInout {

	/**
	 * Table and column names are referenced by queries elsewhere through these constants. Renaming
	 * a value here renames the column ORMLite expects, and existing databases will no longer
	 * match.
	 */
	public static final String TABLE_NAME = "f_inout";

	public static final String PROT_UPD_NUM = "prot_upd_num";
	public static final String PROT_INT_NUM = "prot_int_num";
	public static final String CHANGE_CD = "change_cd";
	public static final String PROT_DESC = "prot_desc";
	public static final String PROT_ADDR = "prot_addr";
	public static final String PROT_NAME_1 = "prot_name_1";
	public static final String PROT_NAME_2 = "prot_name_2";
	public static final String PROT_DATE = "prot_date";
	public static final String CHECK_ADDR = "check_addr";
	public static final String CHECK_NAME_1 = "check_name_1";
	public static final String CHECK_NAME_2 = "check_name_2";
	public static final String CHECK_DATE = "check_date";
	public static final String REF_CD = "ref_cd";
	public static final String REF_DATE = "ref_date";


    /*
    PROT_INT_NUM
    Id informacji o protokole wydania/przyjęcia drewna lub środków do produkcji leśnej
    Opis: NUM30	Format: ZZn(30)	Uwagi:	Walidacja: NOT NULL
     */
	@DatabaseField(columnName = PROT_INT_NUM, id = false, generatedId =  true, canBeNull = false)
	private Long protIntNum;


	/*
    PROT_UPD_NUM
    Numer aktualizacji
    Opis: NUM5	Format: ZZn(5)	Uwagi: jak w JIP	Walidacja: NOT NULL
     */
	@DatabaseField(columnName = PROT_UPD_NUM)
	private Integer protUpdNum;


	/*
	CHANGE_CD
	Typ wpisu w dzienniku
    Opis: CDU10	Format: ZZZZZZZZZZ	Uwagi: kod z zasobu „Massdocuments”; wyko-rzystywane wartości:
    				300: Projekt protokołu wydania drewna;
    				302: Korekta protokołu wydania drewna
                    500: Potwierdzenie przyjęcia drewna
    Walidacja: CDU10=300 lub 302 lub 500
     */

	@DatabaseField(columnName = CHANGE_CD, canBeNull = false)
	private String changeCd;

    // typ protokołu
	public String getChangeCd() {
        return changeCd;
    }

    /**
     * The stored value is not checked against the codes listed in the comment above the field. Any
     * string is accepted here and only rejected if the database itself refuses it.
     */
    public void setChangeCd(String changeCd) {
        this.changeCd = changeCd;
    }

    /*
    prot_desc
    Forma realizacji Zamówienia:
	Opis: CDU10	Format: ZZZZZZZZZZ
	Uwagi: Kod z listy:
			“3” - Protokół wydania drewna
			„I” - Protokół przyjęcia środków do produkcji leśnej
	Walidacja:
	PROT_DESC= 3 AND OIU_TM_PATH C/R/6
	lub
	PROT_DESC= I  AND OIU_TM_PATH F/I/4
	     */
	@DatabaseField(columnName = PROT_DESC, canBeNull = false)
	private String protDesc;

    // FORMA REALIZACJI ZAMOWIENIA
	public String getProtDesc() {
        return protDesc;
    }

    public void setProtDesc(String protDesc) {
        this.protDesc = protDesc;
    }

	/*
	PROT_ADDR
	Odbiorca nbsp(warunek ARODES_OIU_ADDRESS_TYPE=PROT_ADDR AND WEU_WS_PATH=R
    Opis: NUM30	Format: ZZn(30)	Uwagi: FK do ADRESS_INT_NUM
    Walidacja: Klucz obcy do JIP
                Dla PROT_ADDR gdzie ARODES_OIU_ADDRESS_TYPE=”PROT_ADDR”
                (WEU_WS_PATH=”R”) nie może być NULL
     */
	@DatabaseField(columnName = PROT_ADDR, canBeNull = false)
	private Integer protAddr;


	//	Nazwa (pełna lub skrócona) Odbiorcy (warunek ARODES_OIU_ADDRESS_TYPE=PROT_ADDR AND
	// WEU_WS_PATH=R
	@DatabaseField(columnName = PROT_NAME_1)
	private String protName1;

	/**
	 * protAddr and checkAddr are Integer but declared NOT NULL. Leaving either null and then
	 * creating the row fails, even though the setter accepts null.
	 */
	public Integer getProtAddr() {
        return protAddr;
    }

    public void setProtAddr(Integer protAddr) {
        this.protAddr = protAddr;
    }

    public String getProtName1() {
        return protName1;
    }

    public void setProtName1(String protName1) {
        this.protName1 = protName1;
    }

    //	Nazwiska Odbiorcy (warunek ARODES_OIU_ADDRESS_TYPE=PROT_ADDR AND WEU_WS_PATH=R)
	@DatabaseField(columnName = PROT_NAME_2)
	private String protName2;

	public String getProtName2() {
        return protName2;
    }

    public void setProtName2(String protName2) {
        this.protName2 = protName2;
    }

    /*
    PROT_DATE
    Data wystawienia
    Opis: DATE8	Format: DD-MM-YYYY	Uwagi: jak w JIP
    			(informacja z zasobu robaczywość brana z ostatniej wiadomości w podtemacie dziennika)
    Walidacja: NOT NULL
     */
	@DatabaseField(columnName = PROT_DATE, canBeNull = false)
	private Date protDate;

	/**
	 * Date columns are persisted in ORMLite's default date format. The DD-MM-YYYY format named in
	 * the field comment is not applied by this class.
	 */
	public Date getProtDate() {
        return protDate;
    }

    public void setProtDate(Date protDate) {
        this.protDate = protDate;
    }

    /*
    CHECK_ADDR
    Odpowiedzialny za przyjęcie (warunek ARODES_OIU_ADDRESS_TYPE=CHECK_ADDR AND WEU_WS_PATH=(C,R))
    Opis: NUM30	Format: ZZn(30)	Uwagi: FK do ADRESS_INT_NUM
			(informacja z zasobu robaczywość brana tylko z WEU_WS_PATH= „R”)
    Walidacja:
    Klucz obcy do JIP
    Dla CHECK_ADDR gdzie ARODES_OIU_ADDRESS_TYPE=”CHECK_ADDR” (WEU_WS_PATH=”C )”
    nie może być NULL
     */
	@DatabaseField(columnName = CHECK_ADDR, canBeNull = false)
	private Integer checkAddr;

	public Integer getCheckAddr() {
        return checkAddr;
    }

    public void setCheckAddr(Integer checkAddr) {
        this.checkAddr = checkAddr;
    }

    /*
    CHECK_NAME_1
    Nazwa (pełna lub skrócona)
			(warunek ARODES_OIU_ADDRESS_TYPE=CHECK_ADDR AND WEU_WS_PATH=(C,R))
			(informacja z zasobu robaczywość brana z Kontroler = „R”)
     */
	@DatabaseField(columnName = CHECK_NAME_1)
	private String checkName1;

	public String getCheckName1() {
        return checkName1;
    }

    public void setCheckName1(String checkName1) {
        this.checkName1 = checkName1;
    }

    //	CHECK_NAME_2       Nazwiska (warunek ARODES_OIU_ADDRESS_TYPE=CHECK_ADDR AND WEU_WS_PATH=(C,R))
	@DatabaseField(columnName = CHECK_NAME_2)
	private String checkName2;

	public String getCheckName2() {
        return checkName2;
    }

    public void setCheckName2(String checkName2) {
        this.checkName2 = checkName2;
    }

    //	CHECK_DATE	Data przyjęcia
	@DatabaseField(columnName = CHECK_DATE, canBeNull = false)
	private Date checkDate;

	public Date getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    //	nr zlecenia
	@DatabaseField(columnName = REF_CD, canBeNull = false)
	private String refCd;

	/**
	 * refCd is NOT NULL, while the name fields around it are optional. Creating the row without
	 * refCd fails.
	 */
	public String getRefCd() {
        return refCd;
    }

    public void setRefCd(String refCd) {
        this.refCd = refCd;
    }

    /*
    REF_DATE (data z zlecenia)
    Zgodny z INOUT_VALID_DATE z tabeli JIP INOUT_APPROVAL
    Numer protokołu (unikalny w zasobie, jest kluczem-forma numeracji zależy od Zleceniodawcy)
     */
	@DatabaseField(columnName = REF_DATE, canBeNull = false)
	private Date refDate;

	public Date getRefDate() {
        return refDate;
    }

    public void setRefDate(Date refDate) {
        this.refDate = refDate;
    }

}
