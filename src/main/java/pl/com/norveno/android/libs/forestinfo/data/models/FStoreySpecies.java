/*
 * Maps one row of f_storey_species through ORMLite. Each row ties a species code and a storey code
 * to the arodes_int_num row, together with age, bhd, height, site class and quality codes, volume
 * and a rank order. Every column except arodes_int_num may be null. The class performs no
 * calculation, and all values pass through getters and setters unchanged. ORMLite creates
 * instances through the implicit no-argument constructor, so any added constructor must keep one
 * without arguments.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FStoreySpecies.TABLE_NAME)
public class FStoreySpecies {
	/**
	 * The annotations reuse these constants, except for arodes_int_num, which is written as a
	 * literal. Renaming a constant changes the mapped column and any query using it at the same
	 * time.
	 */
	public static final String TABLE_NAME = "f_storey_species";
	public static final String SPECIES_CD = "species_cd";
	public static final String STOREY_CD = "storey_cd";
	public static final String PART_CD = "part_cd";
	public static final String SPECIES_AGE = "species_age";
	public static final String BHD = "bhd";
	public static final String HEIGHT = "height";
	public static final String SITE_CLASS_CD = "site_class_cd";
	public static final String TECHN_QUALITY_CD = "techn_quality_cd";
	public static final String VOLUME = "volume";
	public static final String SPECIES_RANK_ORDER = "species_rank_order";	

    @DatabaseField(canBeNull = false, columnName = "arodes_int_num")
    private Integer arodID;
    @DatabaseField(columnName = STOREY_CD)
    private String storeyCd;
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;
    /**
     * The field name differs from the column: ORMLite reads part_cd into part, so queries must use
     * PART_CD, not the field name.
     */
    @DatabaseField(columnName = PART_CD)
    private String part;
    @DatabaseField(columnName = SPECIES_AGE)
    private Integer speciesAge;
    /**
     * Mapped as Integer, unlike height and volume, so this column is read and written as a whole
     * number.
     */
    @DatabaseField(columnName = BHD)
    private Integer bhd;
    @DatabaseField(columnName = HEIGHT)
    private Float height;
    @DatabaseField(columnName = SITE_CLASS_CD)
    private String siteClassCd;
    @DatabaseField(columnName = TECHN_QUALITY_CD)
    private String technQualityCd;
    @DatabaseField(columnName = VOLUME)
    private Float volume;
    @DatabaseField(columnName = SPECIES_RANK_ORDER)
    private Integer speciesRankOrder;

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public String getStoreyCd() {
        return storeyCd;
    }

    public void setStoreyCd(String storeyCd) {
        this.storeyCd = storeyCd;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }    

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public Integer getSpeciesAge() {
        return speciesAge;
    }

    public void setSpeciesAge(Integer speciesAge) {
        this.speciesAge = speciesAge;
    }

    public Integer getBhd() {
        return bhd;
    }

    public void setBhd(Integer bhd) {
        this.bhd = bhd;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public String getSiteClassCd() {
        return siteClassCd;
    }

    public void setSiteClassCd(String siteClassCd) {
        this.siteClassCd = siteClassCd;
    } 
    
    public String getTechnQualityCd() {
        return technQualityCd;
    }

    public void setTechnQualityCd(String technQualityCd) {
        this.technQualityCd = technQualityCd;
    }

    public Float getVolume() {
        return volume;
    }

    public void setVolume(Float volume) {
        this.volume = volume;
    }

    public Integer getSpeciesRankOrder() {
        return speciesRankOrder;
    }

    public void setSpeciesRankOrder(Integer speciesRankOrder) {
        this.speciesRankOrder = speciesRankOrder;
    }    
}
