/*
 * Maps rows of f_arod_goal through ORMLite, each giving an arod, via the FArodes.ID column, a
 * species code with its goal percentage, a goal type flag and a rank order. The link column is not
 * a key, so several rows may share one arod; the class only holds values.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodGoal.TABLE_NAME)
public class FArodGoal {
    public static final String TABLE_NAME = "f_arod_goal";

    public static final String GOAL_TYPE_FL = "goal_type_fl";
    public static final String SPECIES_CD = "species_cd";
    public static final String GOAL_SPECIES_PERC = "goal_species_perc";
    public static final String GOAL_RANK_ORDER = "goal_rank_order";

    @DatabaseField(columnName = FArodes.ID, canBeNull = false)
    private Integer arodID;
    /**
     * The flag is a free String; nothing here limits which values it may hold.
     */
    @DatabaseField(columnName = GOAL_TYPE_FL)
    private String goalTypeFl;
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;
    /**
     * A null here means the column was NULL. getGoalSpeciesPerc returns it unchanged, so callers
     * must check for null before unboxing.
     */
    @DatabaseField(columnName = GOAL_SPECIES_PERC)
    private Integer goalSpeciesPerc;
    @DatabaseField(columnName = GOAL_RANK_ORDER)
    private Integer goalRankOrder;

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public String getGoalTypeFl() {
        return goalTypeFl;
    }

    public void setGoalTypeFl(String goalTypeFl) {
        this.goalTypeFl = goalTypeFl;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    public Integer getGoalSpeciesPerc() {
        return goalSpeciesPerc;
    }

    public void setGoalSpeciesPerc(Integer goalSpeciesPerc) {
        this.goalSpeciesPerc = goalSpeciesPerc;
    }

    public Integer getGoalRankOrder() {
        return goalRankOrder;
    }

    public void setGoalRankOrder(Integer goalRankOrder) {
        this.goalRankOrder = goalRankOrder;
    }
}
