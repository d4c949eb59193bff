/*
 * Immutable planar point with public final coordinates; ZERO_POINT is the shared origin.
 */
package pl.com.norveno.android.geo;

public final class MapPoint {
	public static final MapPoint ZERO_POINT = new MapPoint(0, 0);
	public final double x;
	public final double y;

	public MapPoint(double x, double y) {
		super();
		this.x = x;
		this.y = y;
	}

	public MapPoint(MapPoint other) {
		this(other.x, other.y);
	}

	public static boolean equals(MapPoint p1, MapPoint p2) {
		// Both null gives true and one null gives false. Coordinates compare with ==, so 0.0
		// equals -0.0 and NaN never matches.
		final boolean result;
		if (p1 != null && p2 != null) {
			result = p1.x == p2.x && p1.y == p2.y;
		} else {
			result = p1 == p2;
		}
		return result;
	}

	@Override
	public String toString() {
		return "MapPoint(" + x + ";" + y + ")";
	}

}
