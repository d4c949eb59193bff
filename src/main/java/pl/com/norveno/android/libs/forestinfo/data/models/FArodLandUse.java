/*
 * Maps rows of f_arod_land_use through ORMLite, linking an arod via the FArodes.ID column to a
 * parcel number, a shape number and an area value; it holds values only.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodLandUse.TABLE_NAME)
public class FArodLandUse {
    public static final String TABLE_NAME = "f_arod_land_use";

    public static final String PARCEL_INT_NUM = "parcel_int_num";
    public static final String SHAPE_NR = "shape_nr";
    public static final String AROD_LAND_USE_AREA = "arod_land_use_area";

    /**
     * Unlike the link column in FArodCue, this one is not marked canBeNull = false, so a table
     * ORMLite creates accepts rows with no arod.
     */
    @DatabaseField(columnName = FArodes.ID)
    private Integer arodID;
    /**
     * This is a Long rather than an Integer, so parcel numbers above 2147483647 still fit.
     */
    @DatabaseField(columnName = PARCEL_INT_NUM)
    private Long parcelIntNum;
    @DatabaseField(columnName = SHAPE_NR)
    private Integer shapeNr;
    @DatabaseField(columnName = AROD_LAND_USE_AREA)
    private Float arodLandUseArea;

    public Long getParcelIntNum() {
        return parcelIntNum;
    }

    public void setParcelIntNum(Long parcelIntNum) {
        this.parcelIntNum = parcelIntNum;
    }

    public Integer getShapeNr() {
        return shapeNr;
    }

    public void setShapeNr(Integer shapeNr) {
        this.shapeNr = shapeNr;
    }

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public Float getArodLandUseArea() {
        return arodLandUseArea;
    }

    public void setArodLandUseArea(Float arodLandUseArea) {
        this.arodLandUseArea = arodLandUseArea;
    }
}
