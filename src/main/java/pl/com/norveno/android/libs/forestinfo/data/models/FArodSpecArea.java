/*
 * Maps rows of f_arod_spec_area through ORMLite, each linking an arod, via the FArodes.ID column,
 * to a special area code with a location code, an area, a year, a number and an order value. It is
 * a plain holder: ORMLite reads and writes the annotated fields, and the getters and setters do
 * nothing more.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodSpecArea.TABLE_NAME)
public class FArodSpecArea {
    public static final String TABLE_NAME = "f_arod_spec_area";

    public static final String SPECIAL_AREA_CD = "special_area_cd";
    public static final String LOCATION_CD = "location_cd";
    public static final String SPECIAL_AREA = "special_area";
    public static final String SPECIAL_AREA_YEAR = "special_area_year";
    public static final String SPECIAL_AREA_NUM = "special_area_num";
    public static final String AROD_SPAREA_ORDER = "arod_sparea_order";

    /**
     * This is the required link column; a table that ORMLite creates from this class marks it NOT
     * NULL.
     */
    @DatabaseField(columnName = FArodes.ID, canBeNull = false)
    private Integer arodID;
    @DatabaseField(columnName = SPECIAL_AREA_CD)
    private String specialAreaCd;
    @DatabaseField(columnName = LOCATION_CD)
    private String locationCd;
    /**
     * specialArea is the Float area value, distinct from the specialAreaCd code above. A Float
     * keeps about seven significant digits.
     */
    @DatabaseField(columnName = SPECIAL_AREA)
    private Float specialArea;
    /**
     * The year is a plain Integer; no range check is applied when it is set or read.
     */
    @DatabaseField(columnName = SPECIAL_AREA_YEAR)
    private Integer specialAreaYear;
    @DatabaseField(columnName = SPECIAL_AREA_NUM)
    private Integer specialAreaNum;
    /**
     * Nothing in this class sorts by this value, so ordered reads must order the query on
     * AROD_SPAREA_ORDER.
     */
    @DatabaseField(columnName = AROD_SPAREA_ORDER)
    private Integer arodSpareaOrder;

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public Integer getArodSpareaOrder() {
        return arodSpareaOrder;
    }

    public void setArodSpareaOrder(Integer arodSpareaOrder) {
        this.arodSpareaOrder = arodSpareaOrder;
    }

    public String getSpecialAreaCd() {
        return specialAreaCd;
    }

    public void setSpecialAreaCd(String specialAreaCd) {
        this.specialAreaCd = specialAreaCd;
    }

    public String getLocationCd() {
        return locationCd;
    }

    public void setLocationCd(String locationCd) {
        this.locationCd = locationCd;
    }

    public Float getSpecialArea() {
        return specialArea;
    }

    public void setSpecialArea(Float specialArea) {
        this.specialArea = specialArea;
    }

    public Integer getSpecialAreaYear() {
        return specialAreaYear;
    }

    public void setSpecialAreaYear(Integer specialAreaYear) {
        this.specialAreaYear = specialAreaYear;
    }

    public Integer getSpecialAreaNum() {
        return specialAreaNum;
    }

    public void setSpecialAreaNum(Integer specialAreaNum) {
        this.specialAreaNum = specialAreaNum;
    }
}
