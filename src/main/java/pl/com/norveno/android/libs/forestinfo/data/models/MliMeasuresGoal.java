/*
 * Maps rows of mli_measures_goal through ORMLite. Each row carries the mli_measures_id and
 * arodes_int_num column names also used by MliMeasures, plus a species code and a quantity with
 * its unit.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable (tableName = MliMeasuresGoal.TABLE_NAME)
public class MliMeasuresGoal {
	
	public static final String TABLE_NAME = "mli_measures_goal";
	public static final String SPECIES_CD = "species_cd";
	public static final String QUANT = "quant";
	public static final String UNIT_CD = "unit_cd";
	
	// These two column names are literals, so renaming them here does not rename them in
	// MliMeasures.
	@DatabaseField(canBeNull = false, columnName = "mli_measures_id")
	private Integer mliMeasuresId;
	
	@DatabaseField(canBeNull = false, columnName = "arodes_int_num")
	private Integer arodID;
	
	// All three NOT NULL columns must be set before create. quant and unitCd may stay null.
	@DatabaseField(canBeNull = false, columnName = SPECIES_CD)
	private String speciesCd;
	
	@DatabaseField(columnName = QUANT)
	private Float quant;
	
	@DatabaseField(columnName = UNIT_CD)
	private String unitCd;

	public Integer getMliMeasuresId() {
		return mliMeasuresId;
	}

	public void setMliMeasuresId(Integer mliMeasuresId) {
		this.mliMeasuresId = mliMeasuresId;
	}

	public Integer getArodID() {
		return arodID;
	}

	public void setArodID(Integer arodID) {
		this.arodID = arodID;
	}

	public String getSpeciesCd() {
		return speciesCd;
	}

	public void setSpeciesCd(String speciesCd) {
		this.speciesCd = speciesCd;
	}

	public Float getQuant() {
		return quant;
	}

	public void setQuant(Float quant) {
		this.quant = quant;
	}

	public String getUnitCd() {
		return unitCd;
	}

	public void setUnitCd(String unitCd) {
		this.unitCd = unitCd;
	}
	

}
