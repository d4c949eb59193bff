package pl.com.norveno.android.drawing;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

/**
 * Geo objects with label data and reference to style name.
 */
public final class AMLGeometriesWithLabels {
	
	public final List<Geometry> geometryList;
	public final String styleName;
	public final List<AMLLabelData> labelDataList;
	
	/**
	 * Keeps the passed lists themselves, so later changes made by the caller show through here.
	 */
	public AMLGeometriesWithLabels(List<Geometry> geomsList, String styleName, List<AMLLabelData> labels) {
		this.geometryList = geomsList;
		this.styleName = styleName;
		this.labelDataList = labels;
	}
}
