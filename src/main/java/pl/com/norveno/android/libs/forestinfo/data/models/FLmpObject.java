/*
 * Maps each row of table f_lmp_object through ORMLite into ten nullable fields, one per column
 * named by the matching constant, with plain getters and setters and no other logic. No field is
 * marked as id, so rows are reached by querying columns. One such column is nr_rlmp_lp, whose name
 * matches the column in FLmpLocObject and lets the two tables be matched on it.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FLmpObject.TABLE_NAME)
public class FLmpObject {

    public static final String TABLE_NAME = "f_lmp_object";

    /**
     * ORMLite creates instances through this no-argument constructor and then fills the fields
     * from a row, so it must stay.
     */
    public FLmpObject() {
    }

    /**
     * The column names are public so that queries can use them instead of repeating the strings;
     * changing a value changes the column that ORMLite reads and writes.
     */
    public static final String NR_RLMP_LP = "nr_rlmp_lp";
    public static final String SPECIES_CD = "species_cd";
    public static final String TYP_LMP = "typ_lmp";
    public static final String NR_IBL = "nr_ibl";
    public static final String NR_BNL = "nr_bnl";
    public static final String ROK_SKRESL = "rok_skresl";
    public static final String KOD_NADL = "kod_nadl";
    public static final String NAZWA_NADL = "nazwa_nadl";
    public static final String OPIS1 = "opis1";
    public static final String OPIS2 = "opis2";

    /**
     * No field here sets canBeNull or id, so every column accepts null, and a missing value comes
     * back as null rather than as a default.
     */
    @DatabaseField(columnName = NR_RLMP_LP)
    private String nrRlmpLp;
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;
    @DatabaseField(columnName = TYP_LMP)
    private String typLmp;
    @DatabaseField(columnName = NR_IBL)
    private Integer nrIbl;
    @DatabaseField(columnName = NR_BNL)
    private String nrBnl;
    @DatabaseField(columnName = ROK_SKRESL)
    private Integer rokSkresl;
    @DatabaseField(columnName = KOD_NADL)
    private String kodNadl;
    @DatabaseField(columnName = NAZWA_NADL)
    private String nazwaNadl;
    @DatabaseField(columnName = OPIS1)
    private String opis1;
    @DatabaseField(columnName = OPIS2)
    private String opis2;

    public String getNrRlmpLp() {
        return nrRlmpLp;
    }

    public void setNrRlmpLp(String nrRlmpLp) {
        this.nrRlmpLp = nrRlmpLp;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    public String getTypLmp() {
        return typLmp;
    }

    public void setTypLmp(String typLmp) {
        this.typLmp = typLmp;
    }

    public Integer getNrIbl() {
        return nrIbl;
    }

    public void setNrIbl(Integer nrIbl) {
        this.nrIbl = nrIbl;
    }

    public String getNrBnl() {
        return nrBnl;
    }

    public void setNrBnl(String nrBnl) {
        this.nrBnl = nrBnl;
    }

    public Integer getRokSkresl() {
        return rokSkresl;
    }

    public void setRokSkresl(Integer rokSkresl) {
        this.rokSkresl = rokSkresl;
    }

    public String getKodNadl() {
        return kodNadl;
    }

    public void setKodNadl(String kodNadl) {
        this.kodNadl = kodNadl;
    }

    public String getNazwaNadl() {
        return nazwaNadl;
    }

    public void setNazwaNadl(String nazwaNadl) {
        this.nazwaNadl = nazwaNadl;
    }

    public String getOpis1() {
        return opis1;
    }

    public void setOpis1(String opis1) {
        this.opis1 = opis1;
    }

    public String getOpis2() {
        return opis2;
    }

    public void setOpis2(String opis2) {
        this.opis2 = opis2;
    }
}
