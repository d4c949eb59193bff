/*
 * Maps rows of the rn_zlc_poz_odb table to objects through ORMLite, with one annotated field per
 * column and most column names taken from string constants in the class. Each row carries the
 * nr_zlc and forest_range_cd columns that RnZlcOdb also declares, plus a plan position, several
 * code strings, a free-text note and a float quantity. All fields use wrapper types, so an absent
 * column value stays null.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = RnZlcPozOdb.TABLE_NAME)
public class RnZlcPozOdb  {


        @DatabaseField(columnName = NR_ZLC)
        private Integer nrZlc;
        /**
         * Unlike the other fields, this column name is written inline and has no constant, so code
         * that builds queries on arodes_int_num has to repeat the literal.
         */
        @DatabaseField(columnName = "arodes_int_num")
        private Integer arodID;
        @DatabaseField(columnName = FOREST_RANGE_CD)
        private Integer forestRangeCd;
        @DatabaseField(columnName = PLAN_POS)
        private Integer planPos;
        @DatabaseField(columnName = MEASURE_CD)
        private String measureCd;
        @DatabaseField(columnName = ACTIVITY_CD)
        private String activityCd;
        @DatabaseField(columnName = UNIT_CD)
        private String unitCd;
        @DatabaseField(columnName = UWAGA)
        private String uwaga;
        /**
         * A Float holds about seven significant digits, so a quantity such as 12345678.9 is stored
         * as 12345679.0.
         */
        @DatabaseField(columnName = ILOSC)
        private Float ilosc;



        /*************** ZLECENIA i ZAMÓWIENIA *****************/
        public static final String TABLE_NAME = "rn_zlc_poz_odb";


        /**
         * The annotations above refer to these constants, so changing a value here renames the
         * mapped column.
         */
        public static final String NR_ZLC = "nr_zlc";
        public static final String FOREST_RANGE_CD = "forest_range_cd";
        public static final String PLAN_POS = "plan_pos";
        public static final String MEASURE_CD = "measure_cd";
        public static final String ACTIVITY_CD = "activity_cd";
        public static final String UNIT_CD = "unit_cd";
        public static final String UWAGA = "uwaga";
        public static final String ILOSC = "ilosc";



    public Integer getNrZlc() {
        return nrZlc;
    }

    public void setNrZlc(Integer nrZlc) {
        this.nrZlc = nrZlc;
    }

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public Integer getForestRangeCd() {
        return forestRangeCd;
    }

    public void setForestRangeCd(Integer forestRangeCd) {
        this.forestRangeCd = forestRangeCd;
    }

    public Integer getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Integer planPos) {
        this.planPos = planPos;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }

    public String getUwaga() {
        return uwaga;
    }

    public void setUwaga(String uwaga) {
        this.uwaga = uwaga;
    }

    public Float getIlosc() {
        return ilosc;
    }

    public void setIlosc(Float ilosc) {
        this.ilosc = ilosc;
    }
}
