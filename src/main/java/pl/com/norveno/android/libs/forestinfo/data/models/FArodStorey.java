/*
 * Maps rows of f_arod_storey through ORMLite, each describing one storey entry of an arod linked
 * through the FArodes.ID column. Each row holds tree stock, location, storey, mixture and density
 * codes, a stand density index, a silv quality code and a rank order. Field names follow the
 * column constants except treeStock, which holds the TREE_STOCK_CD column. The class only carries
 * values between the database and callers.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodStorey.TABLE_NAME)
public class FArodStorey {
    public static final String TABLE_NAME = "f_arod_storey";

    public static final String TREE_STOCK_CD = "tree_stock_cd";
    public static final String LOCATION_CD = "location_cd";
    public static final String STOREY_CD = "storey_cd";
    public static final String MIXTURE_CD = "mixture_cd";
    public static final String DENSITY_CD = "density_cd";
    public static final String STANDDENSITY_INDEX = "standdensity_index";
    public static final String SILV_QUALITY_CD = "silv_quality_cd";
    public static final String STOREY_RANK_ORDER = "storey_rank_order";

    /**
     * This column is not marked canBeNull = false, so a table ORMLite creates allows rows with no
     * arod.
     */
    @DatabaseField(columnName = FArodes.ID)
    private Integer arodID;
    @DatabaseField(columnName = TREE_STOCK_CD)
    private String treeStock;
    @DatabaseField(columnName = LOCATION_CD)
    private String locationCd;
    @DatabaseField(columnName = STOREY_CD)
    private String storeyCd;
    @DatabaseField(columnName = MIXTURE_CD)
    private String mixtureCd;
    @DatabaseField(columnName = DENSITY_CD)
    private String densityCd;
    /**
     * Stored as a Float, so the index keeps about seven significant digits; null means the column
     * was empty.
     */
    @DatabaseField(columnName = STANDDENSITY_INDEX)
    private Float standdensityIndex;
    /**
     * Unlike the other code columns here, which are Strings, this code is held as an Integer. Null
     * stands for an empty column, so check for null before unboxing.
     */
    @DatabaseField(columnName = SILV_QUALITY_CD)
    private Integer silvQualityCd;
    /**
     * Nothing here sorts by this value, so ordered reads must order the query on
     * STOREY_RANK_ORDER.
     */
    @DatabaseField(columnName = STOREY_RANK_ORDER)
    private Integer storeyRankOrder;

    public String getTreeStock() {
        return treeStock;
    }

    public void setTreeStock(String treeStock) {
        this.treeStock = treeStock;
    }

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

    public String getMixtureCd() {
        return mixtureCd;
    }

    public void setMixtureCd(String mixtureCd) {
        this.mixtureCd = mixtureCd;
    }

    public String getDensityCd() {
        return densityCd;
    }

    public void setDensityCd(String densityCd) {
        this.densityCd = densityCd;
    }

    public Float getStanddensityIndex() {
        return standdensityIndex;
    }

    public void setStanddensityIndex(Float standdensityIndex) {
        this.standdensityIndex = standdensityIndex;
    }

    public Integer getSilvQualityCd() {
        return silvQualityCd;
    }

    public void setSilvQualityCd(Integer silvQualityCd) {
        this.silvQualityCd = silvQualityCd;
    }

    public Integer getStoreyRankOrder() {
        return storeyRankOrder;
    }

    public void setStoreyRankOrder(Integer storeyRankOrder) {
        this.storeyRankOrder = storeyRankOrder;
    }

    public String getLocationCd() {
        return locationCd;
    }

    public void setLocationCd(String locationCd) {
        this.locationCd = locationCd;
    }
}
