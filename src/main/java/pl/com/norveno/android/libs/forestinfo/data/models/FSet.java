/*
 * Maps one row of the f_set table through ORMLite, with set_int_num required and the four text
 * columns optional; the class only holds values behind getters and setters.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FSet.TABLE_NAME)
public class FSet {
	/**
	 * Query code names the table and columns through these constants, which the annotations below
	 * reuse, so a change here moves both together.
	 */
	public static final String TABLE_NAME = "f_set";
	public static final String SET_INT_NUM = "set_int_num";
	public static final String SET_TYPE_FL = "set_type_fl";
	public static final String ADRESS_FOREST = "adress_forest";
	public static final String SET_NAME = "set_name";
	public static final String SET_TYPE_DESC = "set_type_desc";
	
    /**
     * Integer rather than int lets the object hold null before it is filled. When ORMLite creates
     * the table this column is NOT NULL, so an insert with it unset fails.
     */
    @DatabaseField(columnName = SET_INT_NUM, canBeNull = false)
    private Integer setIntNum;
    @DatabaseField(columnName = SET_TYPE_FL)
    private String setTypeFl;
    @DatabaseField(columnName = ADRESS_FOREST)
    private String adressForest;
    @DatabaseField(columnName = SET_NAME)
    private String setName;
    @DatabaseField(columnName = SET_TYPE_DESC)
    private String setTypeDesc;
	
    public Integer getSetIntNum() {
        return setIntNum;
    }

    public void setSetIntNum(Integer setIntNum) {
        this.setIntNum = setIntNum;
    }

    public String getSetTypeFl() {
        return setTypeFl;
    }

    public void setSetTypeFl(String setTypeFl) {
        this.setTypeFl = setTypeFl;
    }

    public String getAdressForest() {
        return adressForest;
    }

    public void setAdressForest(String adressForest) {
        this.adressForest = adressForest;
    }

    public String getSetName() {
        return setName;
    }

    public void setSetName(String setName) {
        this.setName = setName;
    }

    public String getSetTypeDesc() {
        return setTypeDesc;
    }

    public void setSetTypeDesc(String setTypeDesc) {
        this.setTypeDesc = setTypeDesc;
    }
}
