/*
 * Maps rows of f_arodes, the table whose arodes_int_num primary key is the ID column name that
 * every other model here links on. Besides plain accessors, it builds a short forest address by
 * cutting fixed positions out of the stored address string and joining them with hyphens.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodes.TABLE_NAME)
public class FArodes {
    public static final String TABLE_NAME  = "f_arodes";

    public static final String ID = "arodes_int_num";
    public static final String ORDER_KEY = "order_key";
    public static final String ADRESS_FOREST = "adress_forest";
    public static final String FEATURE_ID = "feature_id";
    public static final String FILTER_FL = "filter_fl";
    public static final String ARODES_TYP_CD = "arodes_typ_cd";

    @DatabaseField(columnName = ID, id = true, canBeNull = false)
    private Integer arodesIntNum;
    @DatabaseField(columnName = ORDER_KEY)
    private String orderKey;
    /**
     * The Java field name differs from the column constant's spelling. The column comes from
     * columnName, so renaming the field leaves the column unchanged.
     */
    @DatabaseField(columnName = ADRESS_FOREST)
    private String addressForest;
    @DatabaseField(columnName = FEATURE_ID)
    private Integer featureId;
    @DatabaseField(columnName = FILTER_FL)
    private String filterFl;
    @DatabaseField(columnName = ARODES_TYP_CD)
    private String arodesTypeCd;

    public Integer getId() {
        return arodesIntNum;
    }

    public void setId(Integer arodId) {
        this.arodesIntNum = arodId;
    }

    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }

    public String getArodesTypeCd() {
        return arodesTypeCd;
    }

    public void setArodesTypeCd(String arodesTypeCd) {
        this.arodesTypeCd = arodesTypeCd;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public Integer getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Integer featureId) {
        this.featureId = featureId;
    }

    public String getFilterFl() {
        return filterFl;
    }

    public void setFilterFl(String filterFl) {
        this.filterFl = filterFl;
    }

    /**
     * Needs addressForest to be non-null and at least 25 characters long, or substring throws. For
     * example, trimmed parts "12", "a" and "00" give "12-a", while a section of "01" gives
     * "12-a-01".
     */
    public String getShortAddressForest() {
        // Fixed-width address: chars 11-17 compartment, 18-22 subcompartment, 23-25 section;
        // a section of "00" is left out of the short form.
        String oddz = addressForest.substring(11,17).trim();
        String pododdz = addressForest.substring(18,22).trim();
        String wydz = addressForest.substring(23,25).trim();
        String shortAddress = oddz+"-"+pododdz;
        if(!wydz.equals("00")){
            shortAddress+="-"+wydz;
        }
        return shortAddress;
    }
}
