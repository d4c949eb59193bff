/*
 * Maps each f_lmp_loc_object row through ORMLite. Each row pairs a primary key from arodes_int_num
 * with an nr_rlmp_lp text, which is the same column name that FLmpObject uses.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FLmpLocObject.TABLE_NAME)
public class FLmpLocObject {

    public static final String TABLE_NAME = "f_lmp_loc_object";

    public FLmpLocObject() {
    }

    public static final String NR_RLMP_LP = "nr_rlmp_lp";

    /**
     * id = true makes this the key that ORMLite uses for queryForId, update and delete.
     */
    @DatabaseField(columnName = "arodes_int_num", id = true, canBeNull = false)
    private Integer arodID;

    @DatabaseField(columnName = NR_RLMP_LP, canBeNull = false)
    private String nrRlmpLp;

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public String getNrRlmpLp() {
        return nrRlmpLp;
    }

    public void setNrRlmpLp(String nrRlmpLp) {
        this.nrRlmpLp = nrRlmpLp;
    }
}
