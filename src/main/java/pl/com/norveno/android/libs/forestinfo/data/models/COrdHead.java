/*
 * Maps rows of c_ord_head to objects through ORMLite, keyed by the Long int_num, with ordNr, a
 * day-only ordDat, two String fields and an Integer directionCd as nullable fields. Besides the
 * plain accessors, getOrdNrToDisplay derives a shortened text form of ordNr.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**Tabela C_ORD_HEAD.
 * Do wyswietlenia gotowek uzywamy glownie kolumny: {@link #ORD_KIND_FL}, {@link #ORD_DAT}, {@link #ORD_NR}.
 *
 */
@DatabaseTable(tableName = COrdHead.TABLE_NAME)
public class COrdHead {
	public static final String TABLE_NAME = "c_ord_head";
	public static final String INT_NUM = "int_num";
	public static final String ORD_NR = "ord_nr";
	public static final String ORD_DAT = "ord_dat";
	public static final String ORD_KIND_FL = "ord_kind_fl";
	public static final String ORD_STATE_FL = "ord_state_fl";
	public static final String DIRECTION_CD = "direction_cd";
	
	/**
	 * int_num is a NOT NULL id that is not generated, so it must be set before create, and it
	 * decides which row update and delete touch.
	 */
	@DatabaseField(columnName = INT_NUM, canBeNull = false, id = true)
	private Long intNum;
	
	@DatabaseField(columnName = ORD_NR)
	private Long ordNr;

	/**
	 * Stored as yyyy-MM-dd text, so any time of day is dropped when the row is written.
	 */
	@DatabaseField(columnName = ORD_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date ordDat;

	@DatabaseField(columnName = ORD_KIND_FL)
	private String ordKindFl;

	@DatabaseField(columnName = ORD_STATE_FL)
	private String ordStateFl;
	
	@DatabaseField(columnName = DIRECTION_CD)
	private Integer directionCd;


	public Long getIntNum() {
		return intNum;
	}

	public void setIntNum(Long intNum) {
		this.intNum = intNum;
	}
	
	public Long getOrdNr() {
		return ordNr;
	}

	/**
	 * Keeps only the last ten decimal digits by taking the remainder by 10^10, which also drops
	 * leading zeros: 12345678901234 gives "5678901234" and 100000000042 gives "42". A negative
	 * value keeps its sign, and a null ordNr yields null instead of throwing on unboxing.
	 */
	public String getOrdNrToDisplay() {
		return ordNr == null ? null : Long.toString(ordNr % 10000000000L);
	}

	public void setOrdNr(Long ordNr) {
		this.ordNr = ordNr;
	}

	public Date getOrdDat() {
		return ordDat;
	}

	public void setOrdDat(Date ordDat) {
		this.ordDat = ordDat;
	}

	public String getOrdKindFl() {
		return ordKindFl;
	}

	public void setOrdKindFl(String ordKindFl) {
		this.ordKindFl = ordKindFl;
	}

	public String getOrdStateFl() {
		return ordStateFl;
	}

	public void setOrdStateFl(String ordStateFl) {
		this.ordStateFl = ordStateFl;
	}

	public Integer getDirectionCd() {
		return directionCd;
	}

	public void setDirectionCd(Integer directionCd) {
		this.directionCd = directionCd;
	}



}
