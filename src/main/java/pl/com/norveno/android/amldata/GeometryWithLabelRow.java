/*
 * Holds a geometry together with a style index and label text. All three fields are final and set
 * once in the constructor.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

public class GeometryWithLabelRow {
    public final Geometry geometry;
    public final int styleIndex;
    public final String labelText;

    public GeometryWithLabelRow(Geometry geom, int styleIndex, String labelText) {
        this.geometry = geom;
        this.styleIndex = styleIndex;
        this.labelText = labelText;
    }
}
