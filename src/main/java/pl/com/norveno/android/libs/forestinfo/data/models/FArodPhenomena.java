/*
 * Maps rows of f_arod_phenomena through ORMLite, each tying an arod, via the FArodes.ID column, to
 * a phenomena code with optional location, species and plant codes, a count, an area, a flag and a
 * rank order. The class has no id field and the link column is not unique, so one arod may have
 * many rows, read by querying on FArodes.ID. Getters and setters only pass values through, with
 * null standing for a NULL column.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodPhenomena.TABLE_NAME)
public class FArodPhenomena {
    public static final String TABLE_NAME = "f_arod_phenomena";

    public static final String PHENOMENA_CD = "phenomena_cd";
    public static final String LOCATION_CD = "location_cd";
    /**
     * SPECIES_CD and LOCATION_CD repeat column names used by FArodGoal, FArodSpecArea and
     * FArodStorey, but each constant names a column only in its own table.
     */
    public static final String SPECIES_CD = "species_cd";
    public static final String PLANT_CD = "plant_cd";
    public static final String PHEN_NUM = "phen_num";
    public static final String PHEN_AREA = "phen_area";
    public static final String NATURE_MON_FL = "nature_mon_fl";
    public static final String PHEN_RANK_ORDER = "phen_rank_order";

    @DatabaseField(columnName = FArodes.ID, canBeNull = false)
    private Integer arodID;
    @DatabaseField(columnName = PHENOMENA_CD)
    private String phenomenaCd;
    @DatabaseField(columnName = LOCATION_CD)
    private String locationCd;
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;
    @DatabaseField(columnName = PLANT_CD)
    private String plantCd;
    /**
     * phenNum and phenArea are independent nullable values; nothing here requires one to be set
     * when the other is.
     */
    @DatabaseField(columnName = PHEN_NUM)
    private Integer phenNum;
    @DatabaseField(columnName = PHEN_AREA)
    private Float phenArea;
    /**
     * The flag is kept as a String, not a boolean, so any text stored in the column reads back
     * unchanged.
     */
    @DatabaseField(columnName = NATURE_MON_FL)
    private String natureMonFl;
    @DatabaseField(columnName = PHEN_RANK_ORDER)
    private Integer phenRankOrder;

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public Integer getPhenRankOrder() {
        return phenRankOrder;
    }

    public void setPhenRankOrder(Integer phenRankOrder) {
        this.phenRankOrder = phenRankOrder;
    }

    public String getPhenomenaCd() {
        return phenomenaCd;
    }

    public void setPhenomenaCd(String phenomenaCd) {
        this.phenomenaCd = phenomenaCd;
    }

    public String getLocationCd() {
        return locationCd;
    }

    public void setLocationCd(String locationCd) {
        this.locationCd = locationCd;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    public String getPlantCd() {
        return plantCd;
    }

    public void setPlantCd(String plantCd) {
        this.plantCd = plantCd;
    }

    public Integer getPhenNum() {
        return phenNum;
    }

    public void setPhenNum(Integer phenNum) {
        this.phenNum = phenNum;
    }

    public Float getPhenArea() {
        return phenArea;
    }

    public void setPhenArea(Float phenArea) {
        this.phenArea = phenArea;
    }

    public String getNatureMonFl() {
        return natureMonFl;
    }

    public void setNatureMonFl(String natureMonFl) {
        this.natureMonFl = natureMonFl;
    }
}
