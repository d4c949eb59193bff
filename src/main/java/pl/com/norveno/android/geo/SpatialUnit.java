/*
 * Units of a reference system's coordinates: angular degrees or metres.
 */
package pl.com.norveno.android.geo;

public enum SpatialUnit {
	DEGREE,
	METER;

}
