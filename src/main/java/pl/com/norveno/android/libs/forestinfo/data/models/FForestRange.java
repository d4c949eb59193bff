/*
 * Maps rows of f_forest_range through ORMLite, giving an arod a forest range code, a name and an
 * address.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FForestRange.TABLE_NAME)
public class FForestRange {
    public static final String TABLE_NAME = "f_forest_range";

    public static final String FOREST_RANGE_CD = "forest_range_cd";
    public static final String FOREST_RANGE_NAME = "forest_range_name";
    public static final String F_RANGE_ADRESS = "f_range_adress";

    /**
     * Here FArodes.ID is the primary key (id = true), so the table holds at most one range row per
     * arod, and ORMLite's queryForId can fetch that row by arod ID.
     */
    @DatabaseField(columnName = FArodes.ID, canBeNull = false, id = true)
    private Integer arodID;
    @DatabaseField(columnName = FOREST_RANGE_CD)
    private String forestRangeCd;
    @DatabaseField(columnName = FOREST_RANGE_NAME)
    private String forestRangeName;
    /**
     * The accessors use the getf/setf prefix derived from the field name fRangeAdress. ORMLite
     * reads the field directly, so the column comes from F_RANGE_ADRESS either way.
     */
    @DatabaseField(columnName = F_RANGE_ADRESS)
    private String fRangeAdress;

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public String getForestRangeCd() {
        return forestRangeCd;
    }

    public void setForestRangeCd(String forestRangeCd) {
        this.forestRangeCd = forestRangeCd;
    }

    public String getForestRangeName() {
        return forestRangeName;
    }

    public void setForestRangeName(String forestRangeName) {
        this.forestRangeName = forestRangeName;
    }

    public String getfRangeAdress() {
        return fRangeAdress;
    }

    public void setfRangeAdress(String fRangeAdress) {
        this.fRangeAdress = fRangeAdress;
    }
}
