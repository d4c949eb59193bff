/*
 * Dispatches a geometry to a drawer chosen by its geometry type, where each drawer pairs an
 * AMLDrawOnCanvas method with the symbolizer registered for that type. registerDrawStyle builds
 * and stores the drawer, replacing any earlier one for the same type. draw resolves the type
 * through JtsGeometryHelper and forwards the geometry. Styles must be registered before drawing,
 * because geometries whose type has no drawer are skipped without error.
 */
package pl.com.norveno.android.drawing;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.HashMap;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;

/**
 * Draw given geo objects on canvas.
 */
public class AMLDrawGeometryOnCanvas implements AMLDrawGeometry {
	
	/**
	 * One drawer per geometry type; the symbolizer that each drawer uses is fixed when the drawer
	 * is created.
	 */
	private final HashMap<GeometryType, AMLDrawGeometry> drawGeometryByType;
	
	/**
	 * Create object to draw geo object on canvas.
	 */
	public AMLDrawGeometryOnCanvas() {
		// Initial capacity 6 matches the six geometry types that registerDrawStyle accepts.
		drawGeometryByType = new HashMap<GeometryType, AMLDrawGeometry>(6);
	}
	
	public void draw(AMLDrawOnCanvas amlDraw, Geometry geom) {
		GeometryType geoType = JtsGeometryHelper.getGeometryType(geom);
		// An unregistered type draws nothing; the looked-up drawer casts geom to the concrete JTS
		// class that matches its key.
		if (drawGeometryByType.containsKey(geoType))
			drawGeometryByType.get(geoType).draw(amlDraw, geom);
	}//draw
	
	/**
	 * The style must be the symbolizer subclass for the type: LineSymbolizer for line strings,
	 * PointSymbolizer for points, PolygonSymbolizer for polygons. Any other pairing fails with
	 * ClassCastException at the cast.
	 */
	public void registerDrawStyle(GeometryType geoType, BaseSymbolizer style) {
		if (style == null)
			throw new IllegalArgumentException("Style cannot be a null reference.");
		// A null geoType fails here with NullPointerException, because a switch on an enum
		// dereferences its value.
		switch (geoType) {
		
		case MULTILINESTRING:
			drawGeometryByType.put(geoType, new AMLDrawMultiLineString((LineSymbolizer) style));
			break;
		case MULTIPOINT:
			drawGeometryByType.put(geoType, new AMLDrawMultiPoint((PointSymbolizer) style));
			break;
		case MULTIPOLYGON:
			drawGeometryByType.put(geoType, new AMLDrawMultiPolygon((PolygonSymbolizer) style));
			break;
		case LINESTRING:
			drawGeometryByType.put(geoType, new AMLDrawLineString((LineSymbolizer) style));
			break;
		case POINT:
			drawGeometryByType.put(geoType, new AMLDrawPoint((PointSymbolizer) style));
			break;
		case POLYGON:
			drawGeometryByType.put(geoType, new AMLDrawPolygon((PolygonSymbolizer) style));
			break;
		default:
			// Any other GeometryType constant is rejected, so no drawer is stored for it.
			throw new IllegalArgumentException(String.format("Unexpected geo type: %s.", geoType.toString()));
		}
		
	}//registerDrawStyle
	
	/**
	 * Returns true only when a drawer for the type was present and has been removed.
	 */
	public boolean unregisterDrawStyle(GeometryType geoType) {
		if (drawGeometryByType.containsKey(geoType)) {
			drawGeometryByType.remove(geoType);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Each private drawer below follows the same pattern: it rejects a null style, keeps it, and
	 * casts the geometry to its JTS class before delegating.
	 */
	private class AMLDrawMultiPolygon implements AMLDrawGeometry {
		private PolygonSymbolizer polygonStyle;
		
		public AMLDrawMultiPolygon(PolygonSymbolizer polygonStyle) {
			if (polygonStyle == null)
				throw new IllegalArgumentException("Polygon style cannot be a null value.");
			this.polygonStyle = polygonStyle;
		}

		@Override
		public void draw(AMLDrawOnCanvas amlDraw, Geometry geom) {
			// The cast holds because draw only reaches this drawer for geometries whose type
			// resolved to MULTIPOLYGON.
			amlDraw.drawMultiPolygon(polygonStyle, (MultiPolygon) geom);
		}
	}//AMLDrawMultiPolygon
	
	private class AMLDrawPolygon implements AMLDrawGeometry {
		private PolygonSymbolizer polygonStyle;

		public AMLDrawPolygon(PolygonSymbolizer polygonStyle) {
			if (polygonStyle == null)
				throw new IllegalArgumentException("Polygon style cannot be a null value.");
			this.polygonStyle = polygonStyle;
		}
		
		@Override
		public void draw(AMLDrawOnCanvas amlDraw, Geometry geom) {
			amlDraw.drawPolygon(polygonStyle, (Polygon) geom);
		}
	}//AMLDrawPolygon
	
	private class AMLDrawMultiPoint implements AMLDrawGeometry {
		
		private PointSymbolizer pointStyle;
		
		public AMLDrawMultiPoint(PointSymbolizer pointStyle) {
			if (pointStyle == null)
				throw new IllegalArgumentException("Point style cannot be a null value.");
			this.pointStyle = pointStyle;
		}
		
		@Override
		public void draw(AMLDrawOnCanvas amlDraw, Geometry geom) {
			amlDraw.drawMultiPoint(pointStyle, (MultiPoint) geom);
		}
	}//AMLDrawMultiPoint
	
	private class AMLDrawPoint implements AMLDrawGeometry {

		private PointSymbolizer pointStyle;
		
		public AMLDrawPoint(PointSymbolizer pointStyle) {
			if (pointStyle == null)
				throw new IllegalArgumentException("Point style cannot be a null value.");
			this.pointStyle = pointStyle;
		}
		
		@Override
		public void draw(AMLDrawOnCanvas amlDraw, Geometry geom) {
			amlDraw.drawPoint(pointStyle, (Point) geom);
		}
	}//AMLDrawPoint
	
	private class AMLDrawMultiLineString implements AMLDrawGeometry {
		
		private LineSymbolizer lineStyle;
		
		public AMLDrawMultiLineString(LineSymbolizer lineStyle) {
			if (lineStyle == null)
				throw new IllegalArgumentException("Line style cannot be a null value.");
			this.lineStyle = lineStyle;
		}
		
		@Override
		public void draw(AMLDrawOnCanvas amlDraw, Geometry geom) {
			amlDraw.drawMultiLineString(lineStyle,(MultiLineString) geom);	
		}
	}//AMLDrawMultiLineString
	
	private class AMLDrawLineString implements AMLDrawGeometry {

		private LineSymbolizer lineStyle;
		
		public AMLDrawLineString(LineSymbolizer lineStyle) {
			if (lineStyle == null)
				throw new IllegalArgumentException("Line style cannot be a null value.");
			this.lineStyle = lineStyle;
		}
		
		@Override
		public void draw(AMLDrawOnCanvas amlDraw, Geometry geom) {
			// LINESTRING-typed geometries reach here; a geometry of another class would throw
			// ClassCastException.
			amlDraw.drawLineString(lineStyle, (LineString) geom);
		}
	}//AMLDrawLineString
	
}
