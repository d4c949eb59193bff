/*
 * Geometry kinds handled by the map code, parsed case-insensitively from type names.
 */
package pl.com.norveno.android.geo;

import java.util.Locale;

public enum GeometryType {
	LABELEDPOLYGON,
	LABELEDMULTIPOLYGON,
	LINESTRING,
	MULTILINESTRING,
	MULTIPOINT,
	MULTIPOLYGON,
	POINT,
	POLYGON,
	TEXT;

	public static GeometryType valueOfIgnoreCase(String geoType) {
		// Locale.ENGLISH keeps upper-casing independent of the device locale. Unknown names throw
		// IllegalArgumentException.
		return valueOf(geoType.toUpperCase(Locale.ENGLISH));
	}

}
