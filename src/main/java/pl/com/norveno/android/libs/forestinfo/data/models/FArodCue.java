/*
 * Maps rows of f_arod_cue through ORMLite, each row linking an arod, via the FArodes.ID column, to
 * a measure code with its urgency, site and cutting numbers, cutting area, large-timber percentage
 * and rank order. Every column except the link is a nullable wrapper type, so a missing value
 * reads back as null, and unboxing it to a primitive throws a NullPointerException.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodCue.TABLE_NAME)
public class FArodCue {
    public static final String TABLE_NAME = "f_arod_cue";

    public static final String SITE_NR = "site_nr";
    public static final String MEASURE_CD = "measure_cd";
    public static final String URGENCY = "urgency";
    public static final String CUTTING_NR = "cutting_nr";
    public static final String CUTTING_AREA = "cutting_area";
    public static final String LARGE_TIMBER_PERC = "large_timber_perc";
    public static final String CUE_RANK_ORDER = "cue_rank_order";

    /**
     * Declared canBeNull = false, so a table that ORMLite creates rejects a row saved with this
     * field null. The class has no id field, so ORMLite's id-based DAO calls such as queryForId
     * can't be used with it.
     */
    @DatabaseField(columnName = FArodes.ID, canBeNull = false)
    private Integer arodID;
    @DatabaseField(columnName = SITE_NR)
    private Integer siteNr;
    @DatabaseField(columnName = MEASURE_CD)
    private String measureCd;
    @DatabaseField(columnName = URGENCY)
    private String urgency;
    @DatabaseField(columnName = CUTTING_NR)
    private Integer cuttingNr;
    /**
     * Held as a Float, which keeps about seven significant decimal digits.
     */
    @DatabaseField(columnName = CUTTING_AREA)
    private Float cuttingArea;
    @DatabaseField(columnName = LARGE_TIMBER_PERC)
    private Integer largeTimberPerc;
    /**
     * Nothing here sorts by this value; a query that needs rows in rank order must order by
     * CUE_RANK_ORDER itself.
     */
    @DatabaseField(columnName = CUE_RANK_ORDER)
    private Integer cueRankOrder;

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public Integer getSiteNr() {
        return siteNr;
    }

    public void setSiteNr(Integer siteNr) {
        this.siteNr = siteNr;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    public String getUrgency() {
        return urgency;
    }

    public void setUrgency(String urgency) {
        this.urgency = urgency;
    }

    public Integer getCuttingNr() {
        return cuttingNr;
    }

    public void setCuttingNr(Integer cuttingNr) {
        this.cuttingNr = cuttingNr;
    }

    public Float getCuttingArea() {
        return cuttingArea;
    }

    public void setCuttingArea(Float cuttingArea) {
        this.cuttingArea = cuttingArea;
    }

    public Integer getLargeTimberPerc() {
        return largeTimberPerc;
    }

    public void setLargeTimberPerc(Integer largeTimberPerc) {
        this.largeTimberPerc = largeTimberPerc;
    }

    public Integer getCueRankOrder() {
        return cueRankOrder;
    }

    public void setCueRankOrder(Integer cueRankOrder) {
        this.cueRankOrder = cueRankOrder;
    }
}
