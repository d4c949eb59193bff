/*
 * Maps rows of fc_object_measures to objects through ORMLite, keyed by the plan_pos column as a
 * Long. Every other column maps to a nullable wrapper or a String. Three date columns are stored
 * as yyyy-MM-dd text, and three flag-like columns get column defaults declared to ORMLite. Apart
 * from plain accessors, getPlanPosToDisplay derives a shortened text form of the key. There is no
 * explicit constructor, so ORMLite builds instances through the implicit no-argument one and then
 * fills the fields.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = FcObjectMeasures.TABLE_NAME)
public class FcObjectMeasures {
    /**
     * Read by the class annotation, so changing this string retargets the mapping and every query
     * that uses the constant.
     */
    public static final String TABLE_NAME               = "fc_object_measures";

    public static final String INT_NUM                  = "int_num";
    public static final String PLAN_POS                 = "plan_pos";
    public static final String PLAN_OBJ_NUM             = "plan_obj_num";
    public static final String PREV_PLAN_POS            = "prev_plan_pos";
    public static final String PLAN_YEAR                = "plan_year";
    public static final String PLAN_TYPE_CD             = "plan_type_cd";
    public static final String MEASURE_CD               = "measure_cd";
    public static final String URGENCY_CD               = "urgency_cd";
    public static final String C_LOGGING_FL             = "c_logging_fl";
    public static final String C_SKIDDING_FL            = "c_skidding_fl";
    public static final String C_TAKE_FL                = "c_take_fl";
    public static final String OBJECT_TYPE_FL           = "object_type_fl";
    public static final String OBJECT_REF               = "object_ref";
    public static final String AREA_REF_FL              = "area_ref_fl";
    public static final String REF_CD                   = "ref_cd";
    public static final String CHECK_REF                = "check_ref";
    public static final String CHECK_DAT                = "check_dat";
    public static final String INS_DAT                  = "ins_dat";
    public static final String UPD_DAT                  = "upd_dat";
    public static final String MEASURE_DONE_FL          = "measure_done_fl";
    public static final String ACTUAL_DONE_FL           = "actual_done_fl";
    public static final String ACTUAL_QTY_FL            = "actual_qty_fl";
    public static final String INT_LOCK                 = "int_lock";
    public static final String OBJECT_TEXT              = "object_text";
    public static final String WORK_PLAN                = "work_plan";
    public static final String SOURCE_DOC_TYPE          = "source_doc_type";
    public static final String SOURCE_DOC_NO            = "source_doc_no";
    public static final String POS_BLOCK                = "pos_block";
    public static final String VAL_BLOCK                = "val_block";

    /**
     * Not the key despite canBeNull = false. ORMLite only adds a NOT NULL constraint and declares
     * no uniqueness, so several rows may share one int_num value.
     */
    @DatabaseField (canBeNull = false, columnName = INT_NUM)
    private Integer intNum;

    /**
     * Primary key used by queryForId, update and delete by id. Being a Long, it holds values of
     * more than ten digits, which getPlanPosToDisplay then trims.
     */
    @DatabaseField(id=true, columnName = PLAN_POS)
    private Long planPos;

    @DatabaseField(columnName = PLAN_OBJ_NUM)
    private Integer planObjNum;

    @DatabaseField(columnName = PREV_PLAN_POS)
    private Integer prevPlanPos;

    @DatabaseField(columnName = PLAN_YEAR)
    private Integer planYear;

    @DatabaseField(columnName = PLAN_TYPE_CD)
    private String planTypeCd;

    @DatabaseField(columnName = MEASURE_CD)
    private String measureCd;

    @DatabaseField(columnName = URGENCY_CD)
    private String urgencyCd;

    /**
     * Each _fl column maps to a plain String with no conversion, so the stored text comes back
     * exactly as written.
     */
    @DatabaseField(columnName = C_LOGGING_FL)
    private String cLoggingFl;

    @DatabaseField(columnName = C_SKIDDING_FL)
    private String cSkiddingFl;

    @DatabaseField(columnName = C_TAKE_FL)
    private String cTakeFl;

    @DatabaseField(columnName = OBJECT_TYPE_FL)
    private String objectTypeFl;

    @DatabaseField(columnName = OBJECT_REF)
    private Integer objectRef;

    @DatabaseField(columnName = AREA_REF_FL)
    private String areaRefFl;

    @DatabaseField(columnName = REF_CD)
    private String refCd;

    @DatabaseField(columnName = CHECK_REF)
    private String checkRef;

    /**
     * DATE_STRING with this pattern writes only year, month and day. Any time of day in the Date
     * is dropped on save, and a loaded value holds the start of that day. Cell text that does not
     * match the pattern makes ORMLite fail the read.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", columnName = CHECK_DAT)
    private Date checkDat;

    /**
     * Same text date mapping as checkDat, with the same loss of time of day.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", columnName = INS_DAT)
    private Date insDat;

    /**
     * Same text date mapping as checkDat.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", columnName = UPD_DAT)
    private Date updDat;

    @DatabaseField(columnName = MEASURE_DONE_FL)
    private String measureDoneFl;

    @DatabaseField(columnName = ACTUAL_DONE_FL)
    private String actualDoneFl;

    @DatabaseField(columnName = ACTUAL_QTY_FL)
    private String actualQtyFl;

    @DatabaseField(columnName = INT_LOCK)
    private String intLock;

    @DatabaseField(columnName = OBJECT_TEXT)
    private String objectText;

    /**
     * The "T" default goes into the column definition ORMLite is given. The Java field itself
     * starts null and holds "T" only after a load or a call to setWorkPlan.
     */
    @DatabaseField(columnName = WORK_PLAN, defaultValue = "T")
    private String workPlan;

    @DatabaseField(columnName = SOURCE_DOC_TYPE)
    private String sourceDocType;

    @DatabaseField(columnName = SOURCE_DOC_NO)
    private Integer sourceDocNo;

    /**
     * Same rule as workPlan, with "N" as the column default; valBlock below follows it too.
     */
    @DatabaseField(columnName = POS_BLOCK, defaultValue = "N")
    private String posBlock;

    @DatabaseField(columnName = VAL_BLOCK, defaultValue = "N")
    private String valBlock;


    //-----------------------------------------------------------------------------
    // Accessor methods


    public Integer getIntNum() {
        return intNum;
    }

    public void setIntNum(Integer intNum) {
        this.intNum = intNum;
    }

    public Integer getPlanObjNum() {
        return planObjNum;
    }

    public void setPlanObjNum(Integer planObjNum) {
        this.planObjNum = planObjNum;
    }

    /**
     * Returns the full key. Use it, not the display form, for lookups: trimming loses digits, so
     * 10000000042 and 20000000042 both display as "42".
     */
    public Long getPlanPos() {
        return planPos;
    }

    /**
     * Keeps the last ten decimal digits of the key by taking the remainder modulo 10^10. For
     * example, 12345678901234 gives "5678901234", and 20000000042 gives "42" because leading zeros
     * are not kept. A key of ten digits or fewer comes back whole.
     */
    public String getPlanPosToDisplay() {
        // Checking for null first avoids the exception that unboxing a null Long would throw.
        // Java's % keeps the sign, so a negative key yields a negative string.
        return planPos == null ? null : Long.toString(planPos % 10000000000L);
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public Integer getPlanYear() {
        return planYear;
    }

    public void setPlanYear(Integer planYear) {
        this.planYear = planYear;
    }

    public String getPlanTypeCd() {
        return planTypeCd;
    }

    public void setPlanTypeCd(String planTypeCd) {
        this.planTypeCd = planTypeCd;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    public String getUrgencyCd() {
        return urgencyCd;
    }

    public void setUrgencyCd(String urgencyCd) {
        this.urgencyCd = urgencyCd;
    }

    /**
     * Accessor names such as getcLoggingFl have no effect on persistence, because ORMLite reads
     * and writes the fields directly unless it is told to use getters and setters.
     */
    public String getcLoggingFl() {
        return cLoggingFl;
    }

    public void setcLoggingFl(String cLoggingFl) {
        this.cLoggingFl = cLoggingFl;
    }

    public String getcSkiddingFl() {
        return cSkiddingFl;
    }

    public void setcSkiddingFl(String cSkiddingFl) {
        this.cSkiddingFl = cSkiddingFl;
    }

    public String getcTakeFl() {
        return cTakeFl;
    }

    public void setcTakeFl(String cTakeFl) {
        this.cTakeFl = cTakeFl;
    }

    public Integer getPrevPlanPos() {
        return prevPlanPos;
    }

    public void setPrevPlanPos(Integer prevPlanPos) {
        this.prevPlanPos = prevPlanPos;
    }

    public String getAreaRefFl() {
        return areaRefFl;
    }

    public void setAreaRefFl(String areaRefFl) {
        this.areaRefFl = areaRefFl;
    }

    /**
     * Returns the stored Date object itself, which is mutable, so changing it through the returned
     * reference changes this object's value. The same holds for the other Date getters.
     */
    public Date getInsDat() {
        return insDat;
    }

    public void setInsDat(Date insDat) {
        this.insDat = insDat;
    }

    public Date getUpdDat() {
        return updDat;
    }

    public void setUpdDat(Date updDat) {
        this.updDat = updDat;
    }

    public String getRefCd() {
        return refCd;
    }

    public void setRefCd(String refCd) {
        this.refCd = refCd;
    }

    public String getCheckRef() {
        return checkRef;
    }

    public void setCheckRef(String checkRef) {
        this.checkRef = checkRef;
    }

    public Date getCheckDat() {
        return checkDat;
    }

    public void setCheckDat(Date checkDat) {
        this.checkDat = checkDat;
    }

    public String getObjectTypeFl() {
        return objectTypeFl;
    }

    public void setObjectTypeFl(String objectTypeFl) {
        this.objectTypeFl = objectTypeFl;
    }

    public Integer getObjectRef() {
        return objectRef;
    }

    public void setObjectRef(Integer objectRef) {
        this.objectRef = objectRef;
    }

    public String getMeasureDoneFl() {
        return measureDoneFl;
    }

    public void setMeasureDoneFl(String measureDoneFl) {
        this.measureDoneFl = measureDoneFl;
    }

    public String getActualDoneFl() {
        return actualDoneFl;
    }

    public void setActualDoneFl(String actualDoneFl) {
        this.actualDoneFl = actualDoneFl;
    }

    public String getActualQtyFl() {
        return actualQtyFl;
    }

    public void setActualQtyFl(String actualQtyFl) {
        this.actualQtyFl = actualQtyFl;
    }

    public String getIntLock() {
        return intLock;
    }

    public void setIntLock(String intLock) {
        this.intLock = intLock;
    }

    public String getObjectText() {
        return objectText;
    }

    public void setObjectText(String objectText) {
        this.objectText = objectText;
    }

    /**
     * Returns null on an object that was neither loaded nor set, even though the column has a
     * default.
     */
    public String getWorkPlan() {
        return workPlan;
    }

    public void setWorkPlan(String workPlan) {
        this.workPlan = workPlan;
    }

    public String getSourceDocType() {
        return sourceDocType;
    }

    public void setSourceDocType(String sourceDocType) {
        this.sourceDocType = sourceDocType;
    }

    public Integer getSourceDocNo() {
        return sourceDocNo;
    }

    public void setSourceDocNo(Integer sourceDocNo) {
        this.sourceDocNo = sourceDocNo;
    }

    public String getPosBlock() {
        return posBlock;
    }

    public void setPosBlock(String posBlock) {
        this.posBlock = posBlock;
    }

    public String getValBlock() {
        return valBlock;
    }

    /**
     * Stores any string given, including null; the "N" column default plays no part in this
     * setter.
     */
    public void setValBlock(String valBlock) {
        this.valBlock = valBlock;
    }
}
