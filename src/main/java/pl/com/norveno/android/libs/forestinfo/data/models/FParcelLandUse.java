/*
 * Maps each row of table f_parcel_land_use through ORMLite: one land-use entry of a parcel,
 * identified by parcel_int_num and a shape number, with an area-use code, a soil quality code and
 * an area. It also carries one extra area value that is not a table column.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FParcelLandUse.TABLE_NAME)
public class FParcelLandUse {

	public static final String TABLE_NAME = "f_parcel_land_use";

	public static final String PARCEL_INT_NUM = "parcel_int_num";
	public static final String SHAPE_NR = "shape_nr";
	public static final String AREA_USE_CD = "area_use_cd";
	public static final String SOIL_QUALITY_CD = "soil_quality_cd";
	public static final String LAND_USE_AREA = "land_use_area";

	/**
	 * Shares its column name with FParcel.PARCEL_INT_NUM, the value that ties this row to a
	 * parcel.
	 */
	@DatabaseField(columnName = PARCEL_INT_NUM)
	private Long parcelIntNum;
	@DatabaseField(columnName = SHAPE_NR)
	private Integer shapeNr;
	@DatabaseField(columnName = AREA_USE_CD)
	private String areaUseCd;
	@DatabaseField(columnName = SOIL_QUALITY_CD)
	private String soilQualityCd;
	@DatabaseField(columnName = LAND_USE_AREA)
	private Float landUseArea;
    private Float arodLandUseArea;

	public Long getParcelIntNum() {
		return parcelIntNum;
	}

	public void setParcelIntNum(Long parcelIntNum) {
		this.parcelIntNum = parcelIntNum;
	}

	public Integer getShapeNr() {
		return shapeNr;
	}

	public void setShapeNr(Integer shapeNr) {
		this.shapeNr = shapeNr;
	}

	public String getAreaUseCd() {
		return areaUseCd;
	}

	public void setAreaUseCd(String areaUseCd) {
		this.areaUseCd = areaUseCd;
	}

	public String getSoilQualityCd() {
		return soilQualityCd;
	}

	public void setSoilQualityCd(String soilQualityCd) {
		this.soilQualityCd = soilQualityCd;
	}

	public Float getLandUseArea() {
		return landUseArea;
	}

	public void setLandUseArea(Float landUseArea) {
		this.landUseArea = landUseArea;
	}

    public Float getArodLandUseArea() {
        return arodLandUseArea;
    }

    public void setArodLandUseArea(Float arodLandUseArea) {
        this.arodLandUseArea = arodLandUseArea;
    }
}
