/*
 * Maps rows of the a_cost_entry table to a bean through ORMLite annotations, with column names
 * kept as constants for building queries. Only annotated fields are read and written by a DAO.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = ACostEntry.TABLE_NAME)
public class ACostEntry {

    public static final String TABLE_NAME = "a_cost_entry";
    public static final String PLAN_POS = "plan_pos";
    public static final String ACTIVITY_CD = "activity_cd";
    public static final String QTY_1 = "qty_1";
    public static final String UNIT_CD = "unit_cd";
    public static final String BOOKING_DAT = "booking_dat";
    public static final String COST_AMOUNT = "cost_amount";

    /**
     * Not annotated, so it is never loaded from or saved to the table; it holds only what
     * setMeasureCd puts there.
     */
    private String measureCd;
    
    /**
     * Stored as text in yyyy-MM-dd form, so the time of day is dropped on save and comes back as
     * midnight.
     */
    @DatabaseField(columnName = BOOKING_DAT, dataType = DataType.DATE_STRING, format="yyyy-MM-dd")
	private Date bookingDat;

    @DatabaseField(columnName = COST_AMOUNT)
    private Float costAmount;
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    @DatabaseField(columnName = ACTIVITY_CD)
    private String activityCd;
    
    @DatabaseField(columnName = QTY_1)
    private Float qty1;

    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;
    
    /**
     * Column name is written inline, with no constant, so queries on it must repeat the literal.
     */
    @DatabaseField(columnName = "arodes_int_num")
	private Integer arodID;
    
    
	public Date getBookingDat() {
		return bookingDat;
	}
	public void setBookingDat(Date bookingDat) {
		this.bookingDat = bookingDat;
	}
	public Float getCostAmount() {
		return costAmount;
	}
	public void setCostAmount(Float costAmount) {
		this.costAmount = costAmount;
	}
	
	public Long getPlanPos() {
		return planPos;
	}
	/**
	 * Keeps the last ten decimal digits: 12345678901234 % 10000000000 gives 5678901234, and
	 * leading zeros vanish, so 10000000005 shows as 5. Returns null when planPos is null.
	 */
	public String getPlanPosToDisplay() {

        return planPos == null
                ? null
                : Long.toString(planPos % 10000000000l);
	}
	public void setPlanPos(Long planPos) {
		this.planPos = planPos;
	}
	public String getActivityCd() {
		return activityCd;
	}
	public void setActivityCd(String activityCd) {
		this.activityCd = activityCd;
	}
	public Float getQty1() {
		return qty1;
	}
	public void setQty1(Float qty1) {
		this.qty1 = qty1;
	}
	public String getUnitCd() {
		return unitCd;
	}
	public void setUnitCd(String unitCd) {
		this.unitCd = unitCd;
	}
	public Integer getArodID() {
		return arodID;
	}
	public void setArodID(Integer arodID) {
		this.arodID = arodID;
	}
	public String getMeasureCd() {
		return measureCd;
	}
	public void setMeasureCd(String measureCd) {
		this.measureCd = measureCd;
	}

}
