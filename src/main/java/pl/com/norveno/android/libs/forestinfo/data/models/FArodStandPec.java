/*
 * Maps rows of f_arod_stand_pec through ORMLite, tying an arod, via the FArodes.ID column, to a
 * FOREST_PEC_CD code and a rank order; it holds values only, with no logic.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodStandPec.TABLE_NAME)
public class FArodStandPec {
    public static final String TABLE_NAME = "f_arod_stand_pec";

    public static final String FOREST_PEC_CD = "forest_pec_cd";
    public static final String PEC_RANK_ORDER = "pec_rank_order";

    @DatabaseField(columnName = FArodes.ID, canBeNull = false)
    private Integer arodID;
    @DatabaseField(columnName = FOREST_PEC_CD)
    private String forestPecCd;
    @DatabaseField(columnName = PEC_RANK_ORDER)
    private Integer pecRankOrder;

    public Integer getArodID() {
        return arodID;
    }

    /**
     * Takes a primitive int, so a null Integer argument throws a NullPointerException on unboxing,
     * and the Integer field can't be cleared through this setter.
     */
    public void setArodID(int arodID) {
        this.arodID = arodID;
    }

    public String getForestPecCd() {
        return forestPecCd;
    }

    public void setForestPecCd(String forestPecCd) {
        this.forestPecCd = forestPecCd;
    }

    public Integer getPecRankOrder() {
        return pecRankOrder;
    }

    public void setPecRankOrder(Integer pecRankOrder) {
        this.pecRankOrder = pecRankOrder;
    }
}
