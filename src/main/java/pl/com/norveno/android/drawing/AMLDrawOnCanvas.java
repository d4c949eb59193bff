/*
 * Renders JTS geometries and text labels onto the canvas of an AMLDrawContext, which converts
 * every map coordinate to a pixel position. The list methods cast each element and delegate to
 * single-geometry methods, and the multi-geometry methods do the same for each part. Lines and
 * polygon rings become Paths through PathWithPointCounter, which skips repeated consecutive pixel
 * positions. drawText places anchored labels, drops labels not fully on the canvas, and may drop
 * labels too close to ones already placed before drawing any halo and the text.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.commons.graphics.TextOnCanvasHelper;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Draw geo objects on canvas.
 */
public final class AMLDrawOnCanvas {
	
	static final String TAG = AMLDrawOnCanvas.class.getSimpleName();
	static final boolean DEBUG = false;
	
	/**
	 * Same Canvas as drawContext.canvas, held directly for the draw calls.
	 */
	private final Canvas canvas;
	
	public final AMLDrawContext drawContext;
	
	public AMLDrawOnCanvas(AMLDrawContext drawContext) {
		this.canvas = drawContext.canvas;
		this.drawContext = drawContext;
	}//AMLDrawOnCanvas
	
	/**
	 * Every element must be a LineString, or the cast throws ClassCastException.
	 */
	public void drawLineStrings(LineSymbolizer styleLine, List<Geometry> geoms) {
		for (int i = 0; i < geoms.size(); i++) {
			LineString geom = (LineString) geoms.get(i);
			drawLineString(styleLine, geom);
		}//for
	}//drawLineStrings
	
	public void drawMultiLineStrings(LineSymbolizer styleLine, List<Geometry> geoms) {
		for (int i = 0; i < geoms.size(); i++) {
			MultiLineString mline = (MultiLineString) geoms.get(i);
			drawMultiLineString(styleLine, mline);
		}//for
	}//drawMultiLineStrings
	
	public void drawMultiLineString(LineSymbolizer styleLine,
			MultiLineString mline) {
		for (int j = 0; j < mline.getNumGeometries(); j++) {
			LineString line = (LineString) mline.getGeometryN(j);
			drawLineString(styleLine, line);
		}//for		
	}//drawMultiLineString
	
	public void drawMultiPolygons(PolygonSymbolizer stylePolygon, List<Geometry> geoms) {
		for (int i = 0; i < geoms.size(); i++) {
			MultiPolygon multiPoli = (MultiPolygon) geoms.get(i);
			drawMultiPolygon(stylePolygon, multiPoli);
		}//for
	}//drawMultiPolygons
	
	public void drawMultiPolygon(PolygonSymbolizer stylePolygon,
			MultiPolygon multiPoli) {
		for (int j = 0; j < multiPoli.getNumGeometries(); j++) {
			Polygon poli = (Polygon) multiPoli.getGeometryN(j);
			drawPolygon(stylePolygon, poli);
		}//for
	}//drawMultiPolygon
	
	public void drawPolygons(PolygonSymbolizer stylePolygon,
			List<Geometry> geoms) {
		for (int i = 0; i < geoms.size(); i++) {
			Polygon poli = (Polygon) geoms.get(i);
			drawPolygon(stylePolygon, poli);
		}//for
	}//drawPolygons
	
	/**
	 * A non-null styleText is rejected before anything is drawn.
	 */
	public void drawPoints(PointSymbolizer stylePoint, TextSymbolizer styleText, List<Geometry> geoms) {
		if (styleText != null)
			throw new IllegalStateException("styleText!=null is temporary not supported.");
		for (int i = 0; i < geoms.size(); i++) {
			Point geom = (Point) geoms.get(i);
			drawPoint(stylePoint, geom);
		}//for
	}//drawPoints
	
	
	public void drawLineString(LineSymbolizer styleLine, LineString geom) {
		Coordinate[] coordsAsIs = geom.getCoordinates();
		if (coordsAsIs.length > 1) {
			// Reserves one slot beyond the vertex count. The shared canvasPoint is safe to reuse
			// because addPoint copies it.
			PathWithPointCounter lineAsPath = new PathWithPointCounter(coordsAsIs.length + 1);
			PointF canvasPoint = new PointF ();
			for (int i = 0; i < coordsAsIs.length; i++) {
				drawContext.updateCanvasPosition(coordsAsIs[i], canvasPoint);
				lineAsPath.addPoint(canvasPoint);
			}//for
			Path linePath = lineAsPath.getPath();
			//check number of different point
			if (lineAsPath.getPointCounter() < 2)
				linePath.lineTo(canvasPoint.x, canvasPoint.y);
			//draw path
			if (styleLine.getLineStrokePaint() != null) {
				canvas.drawPath(linePath, styleLine.getLineStrokePaint());
			}//if we have valid stroke paint
		}//if at least 2 vertex
	}//drawLineString
	
	public void drawMultiPoint(PointSymbolizer stylePoint, MultiPoint geom) {
		for (int i = 0; i < geom.getNumGeometries(); i++)
			drawPoint(stylePoint, (Point) geom.getGeometryN(i));
	}//drawMultiPoint
	
	/**
	 * Both circle styles use one routine, so whether the circle is filled depends only on the
	 * paint the symbolizer supplies.
	 */
	public void drawPoint(PointSymbolizer stylePoint, Point geom) {
		
		switch (stylePoint.getPointStyle()) {
		
		case FONT:
			drawPointAsFont(stylePoint, geom.getCoordinate());
			break;
		case CIRCLE_WITHOUT_FILL:
		case CIRCLE_WITH_FILL:
			drawPointAsCircle(stylePoint, geom.getCoordinate());
			break;
		case SQUARE:
			drawPointAsSquare(stylePoint, geom.getCoordinate());
			break;
		case GRAPHICS:
			drawPointAsGraphics(stylePoint, geom.getCoordinate());
			break;
		default:
			throw new IllegalStateException(String.format("Unsupported point style: %s", stylePoint.getPointStyle()));
		}//switch
	}//drawPoint
	
	private void drawPointAsGraphics(PointSymbolizer stylePoint,
			Coordinate coordinate) {
		PointF canvasPoint = drawContext.toCanvasPosition(coordinate);
		// The bitmap is decoded from the file for each point, and its top-left corner is placed at
		// the point.
		Bitmap graphicsPoint = BitmapFactory.decodeFile(stylePoint.getPointGraphicsFilePath());
		canvas.drawBitmap(graphicsPoint,
				canvasPoint.x,
				canvasPoint.y,
				null);
	}


	private void drawPointAsSquare(PointSymbolizer stylePoint, Coordinate coordinate) {
		PointF canvasPoint = drawContext.toCanvasPosition(coordinate);
		// Centres the square on the point: size 10 at x=50 spans from 45 to 55.
		float halfSide = stylePoint.getPointSize() / 2.0f;
		if (stylePoint.getPointPaint() != null) {
			canvas.drawRect(
				canvasPoint.x - halfSide,
				canvasPoint.y - halfSide,
				canvasPoint.x + halfSide,
				canvasPoint.y + halfSide,
				stylePoint.getPointPaint());
		}//fill paint != null
	}//drawPointAsSquare

	
	private void drawPointAsCircle(PointSymbolizer stylePoint,
			Coordinate coordinate) {
		PointF canvasPoint = drawContext.toCanvasPosition(coordinate);
		// Point size is taken as the diameter, so size 10 gives radius 5.
		float radius = stylePoint.getPointSize() / 2.0f;
		canvas.drawCircle(canvasPoint.x, canvasPoint.y, radius, stylePoint.getPointPaint());
	}//drawPointAsCircle

	private void drawPointAsFont(PointSymbolizer stylePoint, Coordinate coordinate) {
		if (stylePoint.getFontPaint() != null) {
			// The symbolizer's number is formatted as one character, which is drawn as the symbol.
			String toDraw = String.format("%c", stylePoint.getPointFontNumber());
			PointF canvasPoint = drawContext.toCanvasPosition(coordinate);
			Rect labelBounds = new Rect();
			stylePoint.getFontPaint().getTextBounds(toDraw, //text
					0, //start 
					toDraw.length(), //end
					labelBounds); //bounds
			Rect labelOnCanvasBounds = new Rect(labelBounds);
			labelOnCanvasBounds.offsetTo((int) canvasPoint.x, (int) canvasPoint.y);
			// Moves the glyph box's top-left to the point and then left by its width, so the box
			// ends at the point: point x 100 with width 12 gives left 88 and right 100.
			labelOnCanvasBounds.offset(-labelBounds.width(), 0);
			// Draws only when the box lies strictly inside the canvas; a box touching an edge is
			// skipped.
			if (labelOnCanvasBounds.left > 0
				&& labelOnCanvasBounds.right < drawContext.canvasWidth
				&& labelOnCanvasBounds.top > 0
				&& labelOnCanvasBounds.bottom < drawContext.canvasHeight) {
				//draw text at the center of the bounds
				canvas.drawText(toDraw, labelOnCanvasBounds.centerX(), labelOnCanvasBounds.centerY(), stylePoint.getFontPaint());
			}//we have valid position
		}//font paint != null
	}
	
	
	public void drawPolygon(PolygonSymbolizer stylePolygon, Polygon poly) {
		// For a JTS Polygon this loop makes one pass, with the polygon itself as geometry 0.
		for(int j = 0; j < poly.getNumGeometries(); j++) {
			Polygon poliT = (Polygon) poly.getGeometryN(j);
			drawSubPolygon(stylePolygon, poliT);
		}//for
	}//drawPolygon
	
	/**
	 * Puts the exterior ring and every interior ring into one path, with each contour closed.
	 * EVEN_ODD filling makes interior rings into holes. The fill is drawn before the stroke, so
	 * the outline lies over it.
	 */
	private void drawSubPolygon(PolygonSymbolizer stylePolygon, Polygon poliT) {
		/************************************************************************/
		//List to store the exterior and interior rings
		List<Coordinate[]> polygonRings = new ArrayList<Coordinate[]>();
		//store exterior ring
		polygonRings.add(poliT.getExteriorRing().getCoordinates());
		//store each interior ring
		int i;
		for (i = 0; i < poliT.getNumInteriorRing(); i++) {
			Coordinate[] coordinates = 
					poliT.getInteriorRingN(i).getCoordinates();
			polygonRings.add(coordinates);
		}//for i - each interior rings 
		/************************************************************************/
		//add each ring to one path
		/************************************************************************/
		PointF canvasPoint = new PointF ();
		Path path = new Path() ;
		for ( i = 0; i < polygonRings.size(); i++) {
			PathWithPointCounter ring = new PathWithPointCounter(polygonRings.get(i).length + 1);
			for (int j = 0; j < polygonRings.get(i).length; j++) {
				drawContext.updateCanvasPosition(polygonRings.get(i)[j], canvasPoint);
				ring.addPoint(canvasPoint);
			}//for j
			path.addPath(ring.getPath());
			path.close();
		}//for i - each rings 
		/************************************************************************/
		//interior rings become holes
		path.setFillType(Path.FillType.EVEN_ODD);

		//fill style
		if (stylePolygon.getPolygonFillPaint() != null)
			canvas.drawPath(path, stylePolygon.getPolygonFillPaint());
		if (stylePolygon.getPolygonStrokePaint() != null)
			canvas.drawPath(path, stylePolygon.getPolygonStrokePaint());
	}//drawSubPolygon
	
	/**
	 * Draw text.
	 * This is only simple implementation.
	 * @param styleText
	 * @param labels
	 */
	public void drawText(
			TextSymbolizer styleText,
			List<AMLLabelData> labels
			) {
		
		PointF canvasPosition = new PointF();
		
		// Union, in canvas pixels, of the rectangles of labels already accepted; it stays null
		// until the first label passes the checks.
		MultiPolygon labelPlacement = null;
		for (int i = 0; i < labels.size(); i++) {
			AMLLabelData label = labels.get(i);
			//build label
			String labelText = ""; 
				// The text is prefix + text + suffix, trimmed, so leading and trailing blanks from
				// an empty prefix or suffix go away.
				labelText += styleText.getLabelContent().getPrefix();
				labelText += label.text;
				labelText += styleText.getLabelContent().getSuffix();
				labelText = labelText.trim();
			//prepared label text
			Rect labelBounds;
			//calculate bounds:
			if (styleText.getLabelHaloPaint() != null)
				labelBounds = TextOnCanvasHelper.calculateBoundsOfLabel(labelText, styleText.getLabelHaloPaint());
			else
				labelBounds = TextOnCanvasHelper.calculateBoundsOfLabel(labelText, styleText.getLabelPaint());
			
			// The anchor moves the label relative to the point: width 40 with anchorX 0.5 gives
			// xMove 20, so the label's horizontal centre falls on the point.
			float xMove = labelBounds.width() * styleText.getLabelAnchorPointX();
			float yMove = labelBounds.height() * styleText.getLabelAnchorPointY();
			
			drawContext.updateCanvasPosition(label.coordinate, canvasPosition);
			RectF labelOnCanvasBounds = new RectF(labelBounds);
			// The measured bounds' original bottom is kept to find the single-line baseline. With
			// bounds (0,-15)-(40,4) moved to (100,200), top is 200, bottom is 219, and text is
			// drawn at y 219-4=215.
			float bottomOffset = labelOnCanvasBounds.bottom;//left, right, top, bottom
			labelOnCanvasBounds.offsetTo(
					canvasPosition.x, 
					canvasPosition.y);
			//move label by (xMove,yMove) anchor
			labelOnCanvasBounds.offset(
					-xMove, 
					-yMove);
			//skip labels not fully inside the canvas
			if (labelOnCanvasBounds.left <= 0
					|| labelOnCanvasBounds.right >= drawContext.canvasWidth
					|| labelOnCanvasBounds.top <= 0
					|| labelOnCanvasBounds.bottom >= drawContext.canvasHeight)
				continue;
			// A negative spacing turns off collision checks, so the label is neither tested nor
			// added to labelPlacement.
			if (styleText.getLabelSpaceAround() < 0) {
				;//ignore label collisions
			}
			else {
				Coordinate[] cord = JtsGeometryHelper.getCoordinates(labelOnCanvasBounds);
				//here we have a coordinates along rectangle specified by label bounds
				GeometryFactory geometryFactory = new GeometryFactory();
				LinearRing lr = geometryFactory.createLinearRing(cord);
				Polygon labelPolygon = geometryFactory.createPolygon(lr, null);
				boolean drawLabel;
				if (labelPlacement != null) {
					//first check distance
					drawLabel = true;
					// A label is dropped if any placed rectangle is nearer than the spacing.
					// Overlapping rectangles have distance 0, so a spacing of 0 still accepts
					// overlaps, because 0 < 0 is false.
					for (int j = 0; j < labelPlacement.getNumGeometries(); j++)
						if (labelPlacement.getGeometryN(j).distance(labelPolygon) < styleText.getLabelSpaceAround()) {
							drawLabel = false;
							break;
						}//for j
					if (!drawLabel)
						continue;
					//now union
					Geometry tempGeom = labelPlacement.union(labelPolygon);
					// The union can come out as a single Polygon when rectangles merge, so that
					// result is wrapped to keep labelPlacement a MultiPolygon.
					if (!tempGeom.getGeometryType().equals("MultiPolygon"))
						labelPlacement = geometryFactory.createMultiPolygon(new Polygon[] { (Polygon) tempGeom });
					else
						labelPlacement = (MultiPolygon) labelPlacement.union(labelPolygon);
				}//if1
				else //first label
					labelPlacement = geometryFactory.createMultiPolygon(new Polygon[] {labelPolygon});
			}//else - need label placement
			//calculation finished; draw
			if (labelText.contains("\n")) { //we have a "\n"
				// The halo is four copies shifted left, right, up and down by the halo radius.
				// They are drawn before the main text so the text ends up on top.
				if (styleText.getLabelHaloPaint() != null) {
					//draw halo
					TextOnCanvasHelper.drawMultilineText(
							canvas, 
							labelText, 
							labelOnCanvasBounds.left - styleText.getLabelHaloRadius(), 
							labelOnCanvasBounds.bottom,
							true,
							styleText.getLabelHaloPaint());
					TextOnCanvasHelper.drawMultilineText(
							canvas, 
							labelText, 
							labelOnCanvasBounds.left + styleText.getLabelHaloRadius(), 
							labelOnCanvasBounds.bottom,
							true,
							styleText.getLabelHaloPaint());
					TextOnCanvasHelper.drawMultilineText(
							canvas, 
							labelText, 
							labelOnCanvasBounds.left, 
							labelOnCanvasBounds.bottom - styleText.getLabelHaloRadius(),
							true,
							styleText.getLabelHaloPaint());
					TextOnCanvasHelper.drawMultilineText(
							canvas, 
							labelText, 
							labelOnCanvasBounds.left, 
							labelOnCanvasBounds.bottom + styleText.getLabelHaloRadius(),
							true,
							styleText.getLabelHaloPaint());
				}//if, have halo
				TextOnCanvasHelper.drawMultilineText(
						canvas, 
						labelText, 
						labelOnCanvasBounds.left, 
						labelOnCanvasBounds.bottom,
						true,
						styleText.getLabelPaint());
			}//labelText.contains("\n")
			else {
				// Single-line labels use the same four-way halo, drawn at the baseline computed
				// with bottomOffset.
				if (styleText.getLabelHaloPaint() != null) {
					/*
					 * INFO: Now draw halo
					 */
					canvas.drawText(
						labelText,
						labelOnCanvasBounds.left - styleText.getLabelHaloRadius(), 
						labelOnCanvasBounds.bottom - bottomOffset,
						styleText.getLabelHaloPaint());
					canvas.drawText(
							labelText,
							labelOnCanvasBounds.left + styleText.getLabelHaloRadius(), 
							labelOnCanvasBounds.bottom - bottomOffset,
							styleText.getLabelHaloPaint());
					canvas.drawText(
							labelText,
							labelOnCanvasBounds.left, 
							labelOnCanvasBounds.bottom - bottomOffset - styleText.getLabelHaloRadius(),
							styleText.getLabelHaloPaint());
						canvas.drawText(
							labelText,
							labelOnCanvasBounds.left, 
							labelOnCanvasBounds.bottom - bottomOffset + styleText.getLabelHaloRadius(),
							styleText.getLabelHaloPaint());
				}//if, have halo
				canvas.drawText(
					labelText, 
					labelOnCanvasBounds.left, 
					labelOnCanvasBounds.bottom - bottomOffset,
					styleText.getLabelPaint());
			}//single line label
		}//for each label
	}//drawText
	
	/**
	 * Path on canvas form point. Also count different points.
	 */
	private class PathWithPointCounter {
		private int counter;
		private Path path;
		private PointF lastPoint;
		
		public PathWithPointCounter(int initialCapacity) {
			counter = 0;
			path = new Path();
			path.incReserve(initialCapacity);
		}//PathWithPointCounter
		
		/**
		 * The first point starts the path with moveTo, and later distinct points extend it with
		 * lineTo. A point equal to the previous accepted one is skipped, returning false, and is
		 * not counted.
		 */
		public boolean addPoint(PointF point) {
			if (lastPoint == null || !lastPoint.equals(point.x, point.y)) {
				//add point to path
				if (lastPoint == null) {
					path.moveTo(point.x, point.y);
					lastPoint = new PointF();
				}
				else {
					path.lineTo(point.x, point.y);
				}
				counter++;
				// Copies the values instead of keeping the reference. Callers pass the same PointF
				// each time, so a kept reference would make every later point equal lastPoint and
				// be skipped.
				lastPoint.set(point);
				return true;
			}
			else 
				return false;
		}//addPoint
		
		public Path getPath() {
			return path;
		}
		
		public int getPointCounter() {
			return counter;
		}
	}//PathWithPointCounter
}
