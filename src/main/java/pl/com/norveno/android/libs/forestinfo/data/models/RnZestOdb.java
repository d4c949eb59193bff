/*
 * Maps rows of rn_zest_odb through ORMLite: Integer number columns, two name strings, a wydruk
 * value, insert and update days, and text flags, each bound to the constant of the same column
 * name. There is no id field, so rows are read and changed through queries on these constants
 * rather than by id. The accessors pass values through unchanged.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable (tableName = RnZestOdb.TABLE_NAME)
public class RnZestOdb {
	
	public static final String TABLE_NAME = "rn_zest_odb";
	// RnZestPozOdb declares a column with the same name, so both tables can be queried on one
	// nr_zst value. No foreign key is declared between them.
	public static final String NR_ZST = "nr_zst";
	public static final String FOREST_RANGE_CD = "forest_range_cd";
	public static final String LCZY_ADDR_NR = "lczy_addr_nr";
	public static final String NR_ZLC = "nr_zlc";
	public static final String NAZWA_1 = "nazwa_1";
	public static final String NAZWA_2 = "nazwa_2";
	public static final String WYDRUK = "wydruk";
	public static final String INS_DAT = "ins_dat";
	public static final String UPD_DAT = "upd_dat";
	public static final String REF_CD = "ref_cd";
	public static final String EXP_FL = "exp_fl";
	
	// None of these columns is NOT NULL. The Integer getters return null for an empty column, and
	// unboxing that into an int throws NullPointerException.
	@DatabaseField(columnName = NR_ZST)
	private Integer nrZst;
	
	@DatabaseField(columnName = FOREST_RANGE_CD)
	private Integer forestRangeCd;
	
	@DatabaseField(columnName = LCZY_ADDR_NR)
	private Integer lczyAddrNr;
	
	@DatabaseField(columnName = NR_ZLC)
	private Integer nrZlc;
	
	@DatabaseField(columnName = NAZWA_1)
	private String nazwa1;
	
	@DatabaseField(columnName = NAZWA_2)
	private String nazwa2;
	
	@DatabaseField(columnName = WYDRUK)
	private Integer wydruk;
	
	// The date is stored as yyyy-MM-dd text, so only the day survives. A value set at 09:15 reads
	// back at midnight of the same day.
	@DatabaseField(columnName = INS_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date insDat;
	
	// updDat uses the same format as insDat. Nothing here sets either date when a row is created
	// or changed.
	@DatabaseField(columnName = UPD_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date updDat;
	
	@DatabaseField(columnName = REF_CD)
	private String refCd;
	
	@DatabaseField(columnName = EXP_FL)
	private String expFl;

	public Integer getNrZst() {
		return nrZst;
	}

	public void setNrZst(Integer nrZst) {
		this.nrZst = nrZst;
	}

	public Integer getForestRangeCd() {
		return forestRangeCd;
	}

	public void setForestRangeCd(Integer forestRangeCd) {
		this.forestRangeCd = forestRangeCd;
	}

	public Integer getLczyAddrNr() {
		return lczyAddrNr;
	}

	public void setLczyAddrNr(Integer lczyAddrNr) {
		this.lczyAddrNr = lczyAddrNr;
	}

	public Integer getNrZlc() {
		return nrZlc;
	}

	public void setNrZlc(Integer nrZlc) {
		this.nrZlc = nrZlc;
	}

	public String getNazwa1() {
		return nazwa1;
	}

	public void setNazwa1(String nazwa1) {
		this.nazwa1 = nazwa1;
	}

	public String getNazwa2() {
		return nazwa2;
	}

	public void setNazwa2(String nazwa2) {
		this.nazwa2 = nazwa2;
	}

	public Integer getWydruk() {
		return wydruk;
	}

	public void setWydruk(Integer wydruk) {
		this.wydruk = wydruk;
	}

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

	public String getExpFl() {
		return expFl;
	}

	public void setExpFl(String expFl) {
		this.expFl = expFl;
	}

}
