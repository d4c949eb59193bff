/*
 * Maps one row of f_species_sparea through ORMLite, linking an arodes_int_num value to a species
 * code, an age and two ordering numbers; the class holds values only.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FSpeciesSparea.TABLE_NAME)
public class FSpeciesSparea {
	/**
	 * The annotations below spell the column names as literals instead of using these constants.
	 * The two must be kept equal by hand, or queries built from the constants will name columns
	 * the fields do not map.
	 */
	public static final String TABLE_NAME = "f_species_sparea";
	public static final String SPECIES_CD = "species_cd";
	public static final String SP_AGE = "sp_age";
	public static final String SP_RANK_ORDER = "sp_rank_order";
	public static final String AROD_SPAREA_ORDER = "arod_sparea_order";
	
    /**
     * No constant exists for this column, and it is the only one created NOT NULL.
     */
    @DatabaseField(canBeNull = false, columnName = "arodes_int_num")
    private Integer arodID;
    @DatabaseField(columnName = "arod_sparea_order")
    private Integer arodSpareaOrder;
    @DatabaseField(columnName = "species_cd")
    private String speciesCd;
    @DatabaseField(columnName = "sp_age")
    private Integer spAge;
    @DatabaseField(columnName = "sp_rank_order")
    private Integer spRankOrder;
	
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

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    public Integer getSpAge() {
        return spAge;
    }

    public void setSpAge(Integer spAge) {
        this.spAge = spAge;
    }

    public Integer getSpRankOrder() {
        return spRankOrder;
    }

    public void setSpRankOrder(Integer spRankOrder) {
        this.spRankOrder = spRankOrder;
    }
}
