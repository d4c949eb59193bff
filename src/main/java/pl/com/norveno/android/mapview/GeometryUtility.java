package pl.com.norveno.android.mapview;

import android.graphics.Point;

import pl.com.norveno.android.geo.MapPoint;

public final class GeometryUtility {
	/**
	 * Calculate distance between two points.
	 * @param start
	 * @param end
	 * @return
	 */
	public static double distance(Point start, Point end) {
		// The integer pixel coordinates are widened to double, so large differences do not
		// overflow when squared.
		return distance(start.x, start.y, end.x, end.y);
	}
	
	/**
	 * Calculate distance between two points.
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @return
	 */
	public static double distance(double startX, double startY, double endX, double endY) {
		// The sign of each delta does not matter because it is squared: going from (0,0) to (3,4)
		// gives 5.
		final double deltaX = startX - endX;
		final double deltaY = startY - endY;
		return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}
	
	/**
	 * Calculate distance between two points.
	 * @param start
	 * @param end
	 * @return
	 */
	public static double distance(MapPoint start, MapPoint end) {
		return distance(start.x, start.y, end.x, end.y);		
	}
}
