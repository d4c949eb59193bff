/*
 * Mutable axis-aligned rectangle in map coordinates, with a min and max bound on each axis.
 * Instance methods grow or measure the extent in place, while the static helpers compare two
 * extents and treat null as no extent.
 */
package pl.com.norveno.android.geo;

public class MapExtent {
	private double minX, minY, maxX, maxY;

	public MapExtent() {
		super();
	}

	public MapExtent(MapExtent other) {
		this(other.minX, other.minY, other.maxX, other.maxY);
	}

	public MapExtent(double minX, double minY, double maxX, double maxY) {
		super();
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public void incrementBy(MapExtent other) {
		// Grows this extent in place to cover other; other is left unchanged.
		minX = Math.min(minX, other.minX);
		minY = Math.min(minY, other.minY);
		maxX = Math.max(maxX, other.maxX);
		maxY = Math.max(maxY, other.maxY);
	}

	public static MapExtent incrementOrReturn(MapExtent ex1, MapExtent ex2) {
		MapExtent result;
		// When ex1 is non-null it is grown and returned as the same instance. When ex1 is null a
		// copy of ex2 is returned, and if both are null the copy constructor throws
		// NullPointerException.
		if (ex1 != null) {
			if (ex2 != null) {
				ex1.incrementBy(ex2);
			}
			result = ex1;
		} else {
			result = new MapExtent(ex2);
		}
		return result;
	}

	public static boolean intersects(MapExtent ex1, MapExtent ex2) {
		// Bounds are inclusive, so extents that share only an edge or a corner still intersect; a
		// null argument gives false. Example: (0,0,10,10) and (10,0,20,10) intersect.
		return ex1 != null && ex2 != null 
			&& ex1.minX <= ex2.maxX 
			&& ex1.minY <= ex2.maxY 
			&& ex2.minX <= ex1.maxX 
			&& ex2.minY <= ex1.maxY;
	}

	public MapPoint getCenter() {
		return new MapPoint((this.minX + this.maxX) / 2.0, (this.minY + this.maxY) / 2.0);
	}

	public double getMinX() {
		return minX;
	}

	public void setMinX(double minX) {
		this.minX = minX;
	}

	public double getMinY() {
		return minY;
	}

	public void setMinY(double minY) {
		this.minY = minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public void setMaxX(double maxX) {
		this.maxX = maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	public void setMaxY(double maxY) {
		this.maxY = maxY;
	}

	public double getWidth() {
		// Math.abs keeps width and height positive even if min and max were set the wrong way
		// round.
		return Math.abs(maxX - minX);
	}

	public double getHeight() {
		return Math.abs(maxY - minY);
	}

	@Override
	public String toString() {
		return "Extent:" + minX + ";" + minY + ";" + maxX + ";" + maxY;
	}

	public String toUrlString() {
		StringBuilder sb = new StringBuilder();
		sb.append(minX);
		sb.append(',');
		sb.append(minY);
		sb.append(',');
		sb.append(maxX);
		sb.append(',');
		sb.append(maxY);
		return sb.toString();
	}

	public static boolean touches(MapExtent ex1, MapExtent ex2) {
		// True when the extents intersect and a bound on one equals a bound on the other on the
		// same axis. For (0,0,10,10) and (10,0,20,10), maxX equals minX.
		return intersects(ex1, ex2) 
			&& (ex1.minX == ex2.minX 
				|| ex1.minX == ex2.maxX 
				|| ex1.maxX == ex2.minX 
				|| ex1.maxX == ex2.maxX 
				|| ex1.minY == ex2.minY 
				|| ex1.minY == ex2.maxY 
				|| ex1.maxY == ex2.minY 
				|| ex1.maxY == ex2.maxY);
	}
	
	/**
	 * Returns a new object of MapExtent class that is an union of two given extents.
	 * <p>
	 * This methods creates a new object of MapExtent class which have the minimum values of x_min and y_min and maximum values of x_max and y_max.
	 * </p>
	 */
	public MapExtent union(MapExtent a, MapExtent b){
		double x_min, y_min, x_max, y_max;
		x_min = Math.min(a.minX, b.minX);
		y_min = Math.min(a.minY, b.minY);
		x_max = Math.max(a.maxX, b.maxX);
		y_max = Math.max(a.maxY, b.maxY);
		MapExtent mapExt = new MapExtent(x_min, y_min, x_max, y_max);
		return mapExt;
	}
}
