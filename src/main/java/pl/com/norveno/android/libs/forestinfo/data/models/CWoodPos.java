/*
 * Maps a row of c_wood_pos to an ORMLite bean and also acts as a holder that links the row to
 * related header and position objects. Annotated fields are read and written as columns, while
 * count, type and the five object references woodHead, ordHead, ordPos, quittHead and quittPos
 * have no annotation, so ORMLite neither stores nor loads them and they are filled only through
 * their setters. No field is an id and none sets canBeNull, so every column accepts null and rows
 * cannot be fetched or updated by id through a DAO.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = CWoodPos.TABLE_NAME)
public class CWoodPos {
	public final static String TABLE_NAME = "c_wood_pos";
	
	public final static String STOCK_NR = "stock_nr";
	@DatabaseField(columnName = STOCK_NR)
	private String stockNr;
	
	public final static String SUB_STOCK_NR = "sub_stock_nr";
	@DatabaseField(columnName = SUB_STOCK_NR)
	private String subStockNr;	
	
	public final static String ART_NR = "art_nr";
	@DatabaseField(columnName = ART_NR)
	private String artNr;
	
	public final static String SPECIES_CD = "species_cd";
	@DatabaseField(columnName = SPECIES_CD)
	private String speciesCd;
	
	public final static String TREE_LENGTH = "tree_length";
	/**
	 * A missing length reads as null, not 0, so arithmetic on it must check for null first.
	 */
	@DatabaseField(columnName = TREE_LENGTH)
	private Float treeLength;
	
	public final static String DM = "dm";
	@DatabaseField(columnName = DM)
	private Integer dm;
	
	/**
	 * beginQty and stockQty are separate single-precision columns, and this class enforces no
	 * relation between them.
	 */
	public final static String BEGIN_QTY = "begin_qty";
	@DatabaseField(columnName = BEGIN_QTY)
	private Float beginQty;
	
	public final static String STOCK_QTY = "stock_qty";
	@DatabaseField(columnName = STOCK_QTY)
	private Float stockQty;
	
	public final static String DAMAGE_NR = "damage_nr";
	@DatabaseField(columnName = DAMAGE_NR)
	private Integer damageNr;	
	
	public final static String STAT_METHOD_FL = "stat_method_fl";
	@DatabaseField(columnName = STAT_METHOD_FL)
	private String statMethodFl;
	
	/**
	 * The constant is named WORK_KIND_CD but holds the column name work_kind_fl; the workKindCd
	 * field maps to that column.
	 */
	public final static String WORK_KIND_CD = "work_kind_fl";
	@DatabaseField(columnName = WORK_KIND_CD)
	private String workKindCd;
	
	public final static String ADDR_NR = "addr_nr";
	@DatabaseField(columnName = ADDR_NR)
	private Integer addrNr;
	
	public final static String WOOD_PAY_NR = "wood_pay_nr";
	@DatabaseField(columnName = WOOD_PAY_NR)
	private Integer woodPayNr;
	
	public final static String L_STOCK_TAKE_DAT = "l_stock_take_dat";
	/**
	 * Stored as yyyy-MM-dd text like quittDat, so the time of day is lost; its accessors keep the
	 * lower-case l of the field name, as getlStockTakeDat and setlStockTakeDat.
	 */
	@DatabaseField(columnName = L_STOCK_TAKE_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date lStockTakeDat;
	
	public final static String STOCK_TAKE_NR = "stock_take_nr";
	@DatabaseField(columnName = STOCK_TAKE_NR)
	private String stockTakeNr;
	
	public final static String FOREST_FL = "forest_fl";
	@DatabaseField(columnName = FOREST_FL)
	private String forestFl;
	
	public final static String WR_FL = "wr_fl";
	@DatabaseField(columnName = WR_FL)
	private String wrFl;
	
	public final static String INFRA_FL = "infra_fl";
	@DatabaseField(columnName = INFRA_FL)
	private String infraFl;
	
	public final static String RELEASE_FL = "release_fl";
	@DatabaseField(columnName = RELEASE_FL)
	private String releaseFl;
	
	public final static String ASSORT_CD = "assort_cd";
	@DatabaseField(columnName = ASSORT_CD)
	private String assortCd;
	
	/**
	 * count and type are not columns: a query returns them as null, and values set on them are
	 * dropped on create or update.
	 */
	private Integer count;
	
	private String type;
	
	public final static String UNIT_CONV_FACTOR = "unit_conv_factor";
	@DatabaseField(columnName = UNIT_CONV_FACTOR)
	private Float unitConvFactor;
	
	public final static String QUITT_DAT = "quitt_dat";
	/**
	 * This column lives in c_wood_pos itself and only shares its name with CQuittHead's quitt_dat;
	 * setting one field does not change the other.
	 */
	@DatabaseField(columnName = QUITT_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
	private Date quittDat;
	
	/**
	 * The related records are held as plain object references, not foreign fields, so ORMLite does
	 * not load them with the row; they stay null until attached through the setters, and saving
	 * this row does not save changes made to them.
	 */
	private CWoodHead woodHead;
	
	private COrdHead ordHead;
	
	private COrdPos ordPos;
	
	private CQuittHead quittHead;
	
	private CQuittPos quittPos;
	
	
	public String getStockNr() {
		return stockNr;
	}

	public void setStockNr(String stockNr) {
		this.stockNr = stockNr;
	}

	public String getSubStockNr() {
		return subStockNr;
	}

	public void setSubStockNr(String subStockNr) {
		this.subStockNr = subStockNr;
	}

	public String getArtNr() {
		return artNr;
	}

	public void setArtNr(String artNr) {
		this.artNr = artNr;
	}

	public String getSpeciesCd() {
		return speciesCd;
	}

	public void setSpeciesCd(String speciesCd) {
		this.speciesCd = speciesCd;
	}

	public Float getTreeLength() {
		return treeLength;
	}

	public void setTreeLength(Float treeLength) {
		this.treeLength = treeLength;
	}

	public Integer getDm() {
		return dm;
	}

	public void setDm(Integer dm) {
		this.dm = dm;
	}

	public Float getBeginQty() {
		return beginQty;
	}

	public void setBeginQty(Float beginQty) {
		this.beginQty = beginQty;
	}

	public Float getStockQty() {
		return stockQty;
	}

	public void setStockQty(Float stockQty) {
		this.stockQty = stockQty;
	}

	public Integer getDamageNr() {
		return damageNr;
	}

	public void setDamageNr(Integer damageNr) {
		this.damageNr = damageNr;
	}

	public String getStatMethodFl() {
		return statMethodFl;
	}

	public void setStatMethodFl(String statMethodFl) {
		this.statMethodFl = statMethodFl;
	}

	public String getWorkKindCd() {
		return workKindCd;
	}

	public void setWorkKindCd(String workKindCd) {
		this.workKindCd = workKindCd;
	}

	public Integer getAddrNr() {
		return addrNr;
	}

	public void setAddrNr(Integer addrNr) {
		this.addrNr = addrNr;
	}

	public Integer getWoodPayNr() {
		return woodPayNr;
	}

	public void setWoodPayNr(Integer woodPayNr) {
		this.woodPayNr = woodPayNr;
	}

	public Date getlStockTakeDat() {
		return lStockTakeDat;
	}

	public void setlStockTakeDat(Date lStockTakeDat) {
		this.lStockTakeDat = lStockTakeDat;
	}

	public String getStockTakeNr() {
		return stockTakeNr;
	}

	public void setStockTakeNr(String stockTakeNr) {
		this.stockTakeNr = stockTakeNr;
	}

	public String getForestFl() {
		return forestFl;
	}

	public void setForestFl(String forestFl) {
		this.forestFl = forestFl;
	}

	public String getWrFl() {
		return wrFl;
	}

	public void setWrFl(String wrFl) {
		this.wrFl = wrFl;
	}

	public String getInfraFl() {
		return infraFl;
	}

	public void setInfraFl(String infraFl) {
		this.infraFl = infraFl;
	}

	public String getReleaseFl() {
		return releaseFl;
	}

	public void setReleaseFl(String releaseFl) {
		this.releaseFl = releaseFl;
	}

	public String getAssortCd() {
		return assortCd;
	}

	public void setAssortCd(String assortCd) {
		this.assortCd = assortCd;
	}

	public Float getUnitConvFactor() {
		return unitConvFactor;
	}

	public void setUnitConvFactor(Float unitConvFactor) {
		this.unitConvFactor = unitConvFactor;
	}

	public Date getQuittDat() {
		return quittDat;
	}

	public void setQuittDat(Date quittDat) {
		this.quittDat = quittDat;
	}
	
	/**
	 * Returns whatever CWoodHead was attached on this instance, or null; no lookup by stockNr or
	 * any other column takes place here.
	 */
	public CWoodHead getWoodHead() {
		return woodHead;
	}

	public void setWoodHead(CWoodHead woodHead) {
		this.woodHead = woodHead;
	}

	/**
	 * Boxed and never set by a query, so callers unboxing it to int must check for null.
	 */
	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public COrdHead getOrdHead() {
		return ordHead;
	}

	public void setOrdHead(COrdHead ordHead) {
		this.ordHead = ordHead;
	}

	public COrdPos getOrdPos() {
		return ordPos;
	}

	public void setOrdPos(COrdPos ordPos) {
		this.ordPos = ordPos;
	}

	public CQuittHead getQuittHead() {
		return quittHead;
	}

	public void setQuittHead(CQuittHead quittHead) {
		this.quittHead = quittHead;
	}

	/**
	 * Like the other reference getters, gives null unless setQuittPos was called on this same
	 * instance.
	 */
	public CQuittPos getQuittPos() {
		return quittPos;
	}

	public void setQuittPos(CQuittPos quittPos) {
		this.quittPos = quittPos;
	}
}
