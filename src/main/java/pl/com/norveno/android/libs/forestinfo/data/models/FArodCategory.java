/*
 * Maps each row of f_arod_category to an object through ORMLite annotations, pairing a protection
 * category code and its rank order with an arod via the shared FArodes.ID column; it has no logic
 * beyond getters and setters.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodCategory.TABLE_NAME)
public class FArodCategory {
    public static final String TABLE_NAME = "f_arod_category";

    public static final String PROT_CATEGORY_CD = "prot_category_cd";
    public static final String PROT_RANK_ORDER = "prot_rank_order";

    @DatabaseField(columnName = FArodes.ID, canBeNull = false)
    private Integer arodID;
    @DatabaseField(columnName = PROT_CATEGORY_CD)
    private String protCategoryCd;
    @DatabaseField(columnName = PROT_RANK_ORDER)
    private Integer protRankOrder;

    public Integer getArodID() {
        return arodID;
    }

    /**
     * Takes a primitive int, so passing a null Integer throws a NullPointerException on unboxing,
     * and the field can't be reset to null through this setter.
     */
    public void setArodID(int arodID) {
        this.arodID = arodID;
    }

    public String getProtCategoryCd() {
        return protCategoryCd;
    }

    public void setProtCategoryCd(String protCategoryCd) {
        this.protCategoryCd = protCategoryCd;
    }

    public Integer getProtRankOrder() {
        return protRankOrder;
    }

    public void setProtRankOrder(Integer protRankOrder) {
        this.protRankOrder = protRankOrder;
    }
}
