/*
 * Maps one row of f_plan_inspection through ORMLite: prot_int_num, plan_pos, an inspection date
 * and a description, with prot_int_num bound both as a Long and as a foreign FInout reference.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = FPlanInspection.TABLE_NAME)
public class FPlanInspection {
	public static final String TABLE_NAME = "f_plan_inspection";
	public static final String PROT_INT_NUM = "prot_int_num";
	public static final String PLAN_POS = "plan_pos";
	public static final String INSP_DATE = "insp_date";
	public static final String INSP_DESC = "insp_desc";
	
    /**
     * canBeNull = false makes these three columns NOT NULL in a table that ORMLite creates, so an
     * insert with any of them left null fails.
     */
    @DatabaseField(columnName = PROT_INT_NUM, canBeNull = false)
    private Long protIntNum;
    @DatabaseField(columnName = PLAN_POS, canBeNull = false)
    private Long planPos;
    /**
     * Stored as yyyy-MM-dd text, so any time of day is dropped and the date reads back at the
     * start of that day.
     */
    @DatabaseField(columnName = INSP_DATE, canBeNull = false,format ="yyyy-MM-dd",dataType=DataType.DATE_STRING)
    private Date inspDate;
    @DatabaseField(columnName = INSP_DESC)
    private String inspDesc;

    /**
     * A plain query fills only the id of this FInout; its other fields stay unset until it is
     * refreshed.
     */
    @DatabaseField(columnName = PROT_INT_NUM, foreign = true)
    private FInout inout;

    public Long getProtIntNum() {
        return protIntNum;
    }

    public void setProtIntNum(Long protIntNum) {
        this.protIntNum = protIntNum;
    }

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public Date getInspDate() {
        return inspDate;
    }

    public void setInspDate(Date inspDate) {
        this.inspDate = inspDate;
    }

    public String getInspDesc() {
        return inspDesc;
    }

    public void setInspDesc(String inspDesc) {
        this.inspDesc = inspDesc;
    }

    public FInout getInout() {
        return inout;
    }

    public void setInout(FInout inout) {
        this.inout = inout;
    }
}
