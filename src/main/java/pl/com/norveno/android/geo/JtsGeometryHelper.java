/*
 * Static conversions between JTS geometries, the map's MapPoint and MapExtent types, and Android
 * RectF, plus small planar calculations. Every geometry is built by one shared default
 * GeometryFactory.
 */
package pl.com.norveno.android.geo;

import android.graphics.RectF;

import com.vividsolutions.jts.algorithm.CentroidPoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

public final class JtsGeometryHelper {
	private static final GeometryFactory geometryFactoryDefault = new GeometryFactory();

	public static Point createPoint(double x, double y) {
		return geometryFactoryDefault.createPoint(new Coordinate(x, y));
	}

	public static Point createPoint(MapPoint mapPoint) {
		return createPoint(mapPoint.x, mapPoint.y );
	}

	public static Polygon createPolygonFromExtent(MapExtent mapExtent) {
		Coordinate[] coords = new Coordinate[5];
		coords[0] = new Coordinate(mapExtent.getMinX(), mapExtent.getMinY());
		coords[1] = new Coordinate(mapExtent.getMinX(), mapExtent.getMaxY());
		coords[2] = new Coordinate(mapExtent.getMaxX(), mapExtent.getMaxY());
		coords[3] = new Coordinate(mapExtent.getMaxX(), mapExtent.getMinY());
		// A JTS ring must be closed, so the last coordinate repeats the first. The corners run
		// min/min, min/max, max/max, max/min.
		coords[4] = coords[0];
		LinearRing extentRing = geometryFactoryDefault.createLinearRing(coords);
		return geometryFactoryDefault.createPolygon(extentRing, null);
	}

	public static MapPoint createMapPoint(Coordinate coordinate) {
		return new MapPoint(coordinate.x, coordinate.y);
	}

	public static MapPoint createMapPoint(Point point) {
		return new MapPoint(point.getX(), point.getY());
	}

	public static Coordinate createCoordinate(Point point) {
		return new Coordinate(point.getX(), point.getY());
	}

	public static Coordinate createCoordinate(MapPoint point) {
		return new Coordinate(point.x, point.y);
	}

	public static MapExtent getMapExtent(Geometry geometry) {
		MapExtent mapExtent = null;
		// Returns null for a null or empty geometry, or for a null envelope, rather than an empty
		// extent.
		if (geometry != null && !geometry.isEmpty()) {
			Envelope env = geometry.getEnvelopeInternal();
			if (!env.isNull()) {
				mapExtent = new MapExtent(env.getMinX(), env.getMinY(),
					env.getMaxX(), env.getMaxY());
			}
		}
		return mapExtent;
	}

	public static GeometryType getGeometryType(Geometry geometry) {
		if (geometry == null) {
			throw new IllegalArgumentException(
				"Geometry cannot be a null reference.");
		}
		// JTS names such as "Polygon" or "MultiLineString" map to constants. A name with no
		// constant, such as "GeometryCollection" or "LinearRing", makes valueOf throw
		// IllegalArgumentException.
		return GeometryType.valueOfIgnoreCase(geometry.getGeometryType());
	}

	public static Coordinate[] getCoordinates(RectF rectangle) {
		// RectF.isEmpty is true when left >= right or top >= bottom, and such rectangles give
		// null. Otherwise the result is a closed five-point ring.
		if (rectangle == null || rectangle.isEmpty()) {
			return null;
		}
		return new Coordinate[] {
			new Coordinate(rectangle.left, rectangle.bottom), // bottom-left
			new Coordinate(rectangle.right, rectangle.bottom), // bottom-right
			new Coordinate(rectangle.right, rectangle.top), // top-right
			new Coordinate(rectangle.left, rectangle.top), // top-left
			new Coordinate(rectangle.left, rectangle.bottom) // bottom-left
		};
	}

	public static Point getAverageFromCoords(Coordinate[] coords) {
		// CentroidPoint averages the coordinates; for (0,0), (2,0) and (2,2) the result is (4/3,
		// 2/3).
		CentroidPoint cp = new CentroidPoint();
		for (int i = 0; i < coords.length; i++) {
			cp.add(coords[i]);
		}
		return geometryFactoryDefault.createPoint(cp.getCentroid());
	}

	public static double getDistanceBetween(Coordinate coord1,
			Coordinate coord2) {
		double xd = coord1.x - coord2.x;
		double yd = coord1.y - coord2.y;
		// Planar Euclidean distance; (0,0) to (3,4) gives 5.
		return Math.sqrt((xd * xd) + (yd * yd));
	}

	public static Coordinate getCoordinateFromBasePoint(Coordinate basePoint,
		double azimuth, double distance) {

		// Azimuth is in radians, measured clockwise from north: the sine gives the east offset and
		// the cosine the north offset. Example: azimuth pi/2 and distance 10 move the point 10
		// east and, allowing for rounding, 0 north.
		double deast = distance * Math.sin(azimuth);
		double dnorth = distance * Math.cos(azimuth);
		double x = basePoint.x + deast;
		double y = basePoint.y + dnorth;
		Coordinate resultPoint = new Coordinate(x, y);
		return resultPoint;
	}
}
