/*
 * Maps one row of the f_subarea table to an object through ORMLite annotations. Rows are keyed by
 * the arodes_int_num column, and nullable wrapper types let a NULL cell arrive as null rather than
 * zero. ORMLite creates each object with the no-argument constructor and then fills the annotated
 * fields. The three lists and the address string have no annotation, so ORMLite never reads or
 * writes them, and they stay null until other code calls their setters. The public column-name
 * constants hold the same strings the annotations use, so query code can name a column without
 * repeating the literal.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = FSubarea.TABLE_NAME)
public class FSubarea {
    /**
     * Read by the class annotation, so changing this string moves the mapping, and every query
     * built with the constant, to another table.
     */
    public static final String TABLE_NAME               = "f_subarea";

    public static final String SOIL_KIND_CD             = "soil_kind_cd";
    public static final String SOIL_SUBTYPE_CD          = "soil_subtype_cd";
    public static final String VEG_COVER_CD             = "veg_cover_cd";
    public static final String ROTATION_AGE             = "rotation_age";
    public static final String EXPOSURE_CD              = "exposure_cd";
    public static final String SLOPE_CD                 = "slope_cd";
    public static final String SILVICULTURE_CD          = "silviculture_cd";
    public static final String DEGRADATION_CD           = "degradation_cd";
    public static final String MOISTURE_CD              = "moisture_cd";
    public static final String AREA_TYPE_CD             = "area_type_cd";
    public static final String SITE_TYPE_CD             = "site_type_cd";
    public static final String SUB_AREA                 = "sub_area";
    public static final String STAND_STRUCT_CD          = "stand_struct_cd";

    /**
     * Primary key, and the only column named by a literal instead of a constant. id = true makes
     * ORMLite use it for queryForId, update and delete by id, and canBeNull = false declares the
     * column NOT NULL when ORMLite creates the table.
     */
    @DatabaseField(canBeNull = false, id = true, columnName = "arodes_int_num")
    private Integer arodID;

    @DatabaseField(columnName = SOIL_KIND_CD)
    private String soilKindCd;

    @DatabaseField(columnName = SOIL_SUBTYPE_CD)
    private String soilSubtypeCd;

    @DatabaseField(columnName = VEG_COVER_CD)
    private String vegCoverCd;

    /**
     * Integer rather than int, so a NULL rotation_age cell loads as null; code that unboxes it
     * must check for null first.
     */
    @DatabaseField(columnName = ROTATION_AGE)
    private Integer rotationAge;

    @DatabaseField(columnName = EXPOSURE_CD)
    private String exposureCd;

    @DatabaseField(columnName = SLOPE_CD)
    private String slopeCd;

    @DatabaseField(columnName = SILVICULTURE_CD)
    private String silvicultureCd;

    @DatabaseField(columnName = DEGRADATION_CD)
    private String degradationCd;

    @DatabaseField(columnName = MOISTURE_CD)
    private String moistureCd;

    @DatabaseField(columnName = AREA_TYPE_CD)
    private String areaTypeCd;

    @DatabaseField(columnName = SITE_TYPE_CD)
    private String siteTypeCd;

    /**
     * A Float keeps about seven significant digits, so a stored area is rounded to that precision
     * when it is read into this field.
     */
    @DatabaseField(columnName = SUB_AREA)
    private Float subArea;

    @DatabaseField(columnName = STAND_STRUCT_CD)
    private String standStructCd;

    // Not persisted in this table
    private List<FArodCategory> arodCategories;

    /**
     * Like the list above, this list and the two fields below have no DatabaseField annotation, so
     * ORMLite skips them on every read and write. A freshly loaded object has them null, and
     * readers must handle null or have the matching setter called first.
     */
    private List<FArodStandPec> arodStandPecs;

    private List<FArodGoal> arodGoals;

    private String addressForest;


    //-----------------------------------------------------------------------------
    // Constructor

    public FSubarea() {
    }


    //-----------------------------------------------------------------------------
    // Accessor methods

    public Integer getArodID() {
        return arodID;
    }

    /**
     * Takes a primitive int that is boxed into the Integer field, so this setter cannot store
     * null. getArodID still returns null for an object whose key was never set or loaded.
     */
    public void setArodID(int arodID) {
        this.arodID = arodID;
    }

    public String getSoilKindCd() {
        return soilKindCd;
    }

    public void setSoilKindCd(String soilKindCd) {
        this.soilKindCd = soilKindCd;
    }

    public String getSoilSubtypeCd() {
        return soilSubtypeCd;
    }

    public void setSoilSubtypeCd(String soilSubtypeCd) {
        this.soilSubtypeCd = soilSubtypeCd;
    }

    public String getVegCoverCd() {
        return vegCoverCd;
    }

    public void setVegCoverCd(String vegCoverCd) {
        this.vegCoverCd = vegCoverCd;
    }

    public String getExposureCd() {
        return exposureCd;
    }

    public void setExposureCd(String exposureCd) {
        this.exposureCd = exposureCd;
    }

    public String getSlopeCd() {
        return slopeCd;
    }

    public void setSlopeCd(String slopeCd) {
        this.slopeCd = slopeCd;
    }

    public String getSilvicultureCd() {
        return silvicultureCd;
    }

    public void setSilvicultureCd(String silvicultureCd) {
        this.silvicultureCd = silvicultureCd;
    }

    public String getDegradationCd() {
        return degradationCd;
    }

    public void setDegradationCd(String degradationCd) {
        this.degradationCd = degradationCd;
    }

    public String getMoistureCd() {
        return moistureCd;
    }

    public void setMoistureCd(String moistureCd) {
        this.moistureCd = moistureCd;
    }

    public String getAreaTypeCd() {
        return areaTypeCd;
    }

    public void setAreaTypeCd(String areaTypeCd) {
        this.areaTypeCd = areaTypeCd;
    }

    public String getSiteTypeCd() {
        return siteTypeCd;
    }

    public void setSiteTypeCd(String siteTypeCd) {
        this.siteTypeCd = siteTypeCd;
    }

    public Float getSubArea() {
        return subArea;
    }

    public void setSubArea(Float subArea) {
        this.subArea = subArea;
    }

    public String getStandStructCd() {
        return standStructCd;
    }

    public void setStandStructCd(String standStructCd) {
        this.standStructCd = standStructCd;
    }

    public Integer getRotationAge() {
        return rotationAge;
    }

    public void setRotationAge(Integer rotationAge) {
        this.rotationAge = rotationAge;
    }

    /**
     * Returns the stored reference itself, so changes made to the returned list show through this
     * object. The result is null until setArodCategories is called.
     */
    public List<FArodCategory> getArodCategories() {
        return arodCategories;
    }

    public void setArodCategories(List<FArodCategory> arodCategories) {
        this.arodCategories = arodCategories;
    }

    public List<FArodStandPec> getArodStandPecs() {
        return arodStandPecs;
    }

    public void setArodStandPecs(List<FArodStandPec> arodStandPecs) {
        this.arodStandPecs = arodStandPecs;
    }

    public List<FArodGoal> getArodGoals() {
        return arodGoals;
    }

    public void setArodGoals(List<FArodGoal> arodGoals) {
        this.arodGoals = arodGoals;
    }

    /**
     * Not loaded from the table: returns whatever setAddressForest last stored, or null.
     */
    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }
}
