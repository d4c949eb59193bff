package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Map drawing component for Scale drawing.
 * 
 * Expected desired scale bar length is 125dip. Sizes are computed with dip
 * units usage
 */
public class MapViewScaleDrawing implements MapViewDrawing {

	private final MapComponent mapComponent;
	private Paint scaleMainPaint;
	private Paint scaleHaloPaint;
	private Paint scaleMainTextPaint;
	private Paint scaleHaloTextPaint;
	private boolean enabled = true;

	// -----------------------CONSTS-----------------------

	private static final int haloColor = Color.WHITE;
	private static final int mainColor = Color.BLACK;

	// DIP SIZE
	private int desiredBarWidth;
	private float scaleStrokeWidth; // 1.5dip
	private float scaleTextSize; // 20dip
	private float scaleStrokeHaloWidth; // 5dip
	private float scaleStrokeTextWidth; // 0.75dip

	private float vOffsetOfText; // vertical distance between text bottom line
									// and top of bar
	private float decorHeight; // 5dip
	private float scaleEdgeOffset; // from edge of view, 10dip
	private float haloOffset; // 1.5dip

	// -----------------------VARIABLES-----------------------

	// DRAWING VARIABLES
	private int actualBarWidth;
	private Path scaleBar = null;
	private String textToDraw = "";
	private float initX;
	private float initY;

	// OSM and PL1992 transformations
	private final SRSTransformation osmToPl92Transform;
	private final SRSTransformation pl92ToOsmTransform;

	/**
	 * Constructor
	 * 
	 * @param mapComponent
	 *            where to draw
	 */
	public MapViewScaleDrawing(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
		this.enabled = true;

		DisplayMetrics metrics = mapComponent.getAppContext().getResources()
				.getDisplayMetrics();

		// set sizes in dip
		setDipSizes(metrics);

		// -----BEGIN INITIALIZATION OF PAINTS OBJECTS-----

		scaleMainPaint = new Paint();
		scaleMainPaint.setColor(mainColor);
		scaleMainPaint.setStyle(Paint.Style.STROKE);
		scaleMainPaint.setStrokeWidth(scaleStrokeWidth);
		scaleMainPaint.setAntiAlias(true);
		scaleMainPaint.setStrokeCap(Cap.ROUND);

		scaleHaloPaint = new Paint(scaleMainPaint);
		scaleHaloPaint.setColor(haloColor);
		scaleHaloPaint.setStrokeWidth(scaleStrokeHaloWidth);
		scaleMainPaint.setStrokeCap(Cap.ROUND);

		scaleMainTextPaint = new Paint();
		scaleMainTextPaint.setColor(mainColor);
		scaleMainTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		scaleMainTextPaint.setStrokeWidth(scaleStrokeTextWidth);
		scaleMainTextPaint.setTextSize(scaleTextSize);
		scaleMainTextPaint.setAntiAlias(true);

		scaleHaloTextPaint = new Paint(scaleMainTextPaint);
		scaleHaloTextPaint.setColor(haloColor);

		// END INITIALIZATION OF PAINTS OBJECTS

		// transformations are created once and reused in each draw call

		this.osmToPl92Transform = new SRSTransformation(
				SpatialReferenceSystem.OpenStreetMap,
				SpatialReferenceSystem.PL1992);
		this.pl92ToOsmTransform = new SRSTransformation(
				SpatialReferenceSystem.PL1992,
				SpatialReferenceSystem.OpenStreetMap);
	}

	/**
	 * compute all dip sizes as screen density is known from context
	 * 
	 * @param m
	 */
	private void setDipSizes(DisplayMetrics m) {
		desiredBarWidth = (int) pxToDip(m, 125);
		scaleStrokeWidth = pxToDip(m, (float) 1.5);
		scaleStrokeHaloWidth = pxToDip(m, 5);
		scaleStrokeTextWidth = pxToDip(m, (float) 0.75);
		scaleTextSize = pxToDip(m, 20);

		decorHeight = pxToDip(m, 5);
		// A negative offset puts the text baseline 4 dip above the bar's bottom line.
		vOffsetOfText = pxToDip(m, -4);
		haloOffset = pxToDip(m, (float) 1.5);
		scaleEdgeOffset = pxToDip(m, 10);
	}

	/**
	 * dip values to px values conversion utility
	 * 
	 * @param m
	 * @param val
	 * @return
	 */
	private float pxToDip(DisplayMetrics m, float val) {
		// Despite the name this converts dip to pixels; without display metrics the value is used
		// as pixels as it is.
		return m != null ? TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, val, m) : val;
	}

	/**
	 * Draws the scale bar centered horizontally at the bottom of the view
	 */
	@Override
	public void drawOnCanvas(Canvas canvas) {
		MapViewSettings settings = mapComponent.getMapViewSettings();

		if (!enabled) {
			return;
		}

		// Without a reference system no resolution is known, so nothing is drawn; an SRID other
		// than PL1992, OpenStreetMap or Google leaves the scale at 0 and the bar at zero width.
		if (settings.getMapReferenceSystem() != null) {
			final double mapScale = settings.getMapReferenceSystem()
					.getScaleResolution(mapComponent.getScaleIndex());

			// The bar is drawn only at scale indexes strictly above the minimum level; at that
			// level and below it is hidden.
			if (mapComponent.getScaleIndex() > mapComponent
					.getMinLevelToDrawScaleBar()) {

				int scaleToDrawInMeters = calculateScale(
						settings.getMapReferenceSystem().getSRID(), mapScale,
						mapComponent.getMapCenter(), desiredBarWidth);

				// actualBarWidth is the width chosen by calculateScale just above, so the bar is
				// centred on its final length; the two calls must stay in this order.
				initX = settings.canvasWidth / 2 - actualBarWidth / 2;
				initY = settings.canvasHeight - scaleEdgeOffset;

				recalculateScaleBar(mapScale, mapComponent, scaleToDrawInMeters);

				if (scaleBar != null) {
					drawScaleBar(canvas);
				}
			}
		}
	}

	/**
	 * Draw scale bar and text
	 * 
	 * @param canvas
	 */
	private void drawScaleBar(Canvas canvas) {
		// calc middle of the screen
		Rect rect = new Rect();
		// The bounds written to rect are not read afterwards; the text is centred using
		// measureText.
		scaleHaloTextPaint.getTextBounds(textToDraw, 0, textToDraw.length(),
				rect);
		// Centred on the canvas width, not on initX, so text and bar line up only while the canvas
		// matches settings.canvasWidth.
		float x = (canvas.getWidth() / 2 - scaleMainTextPaint
				.measureText(textToDraw) / 2);
		float y = initY + vOffsetOfText;

		//text halo
		canvas.drawText(textToDraw, x - haloOffset, y - haloOffset,
				scaleHaloTextPaint);
		canvas.drawText(textToDraw, x - haloOffset, y + haloOffset,
				scaleHaloTextPaint);
		canvas.drawText(textToDraw, x + haloOffset, y - haloOffset,
				scaleHaloTextPaint);
		canvas.drawText(textToDraw, x + haloOffset, y + haloOffset,
				scaleHaloTextPaint);
		canvas.drawText(textToDraw, x - haloOffset, y, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x + haloOffset, y, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x, y - haloOffset, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x, y + haloOffset, scaleHaloTextPaint);

		canvas.drawText(textToDraw, x, y, scaleMainTextPaint);

		// bar halo
		canvas.drawPath(scaleBar, scaleHaloPaint);

		canvas.drawPath(scaleBar, scaleMainPaint);
	}

	/**
	 * Build the scale bar path and its text
	 * 
	 * @param mapScale
	 * @param mapComponent
	 * @param scaleToDraw
	 */
	private void recalculateScaleBar(double mapScale,
			MapComponent mapComponent, int scaleToDraw) {
		textToDraw = getScaleText(scaleToDraw);

		// create path
		scaleBar = new Path();
		scaleBar.moveTo(initX, initY - decorHeight);
		scaleBar.lineTo(initX, initY); // left edge
		scaleBar.lineTo(initX + actualBarWidth, initY); // bottom line
		scaleBar.lineTo(initX + actualBarWidth, initY - decorHeight); // right
																		// edge

	}

	/**
	 * Calculate scale bar rounded length in meters
	 * 
	 * @param srid
	 *            of projection
	 * @param mapScale
	 *            value (resolution)
	 * @param mapCenter
	 * @param initBarWidth
	 *            desired initial bar width
	 * @return calc scale value
	 */
	private int calculateScale(int srid, double mapScale, MapPoint mapCenter,
			int initBarWidth) {
		int initBarScale = 0;
		int scaleToDraw = 0;

		// PL1992 case
		if (srid == SpatialReferenceSystem.PL1992.getSRID()) {
			// Resolution is map units per pixel and PL1992 units are metres, so 125 px at 2.4 m/px
			// gives 300 m, rounded to 500 m and a 208 px bar.
			initBarScale = (int) ((double) initBarWidth * mapScale);
			scaleToDraw = getSimpleScale(initBarScale);
			actualBarWidth = (int) ((double) scaleToDraw / mapScale);

			// if not pretty place
			if (actualBarWidth != desiredBarWidth) {
				int downScale = scaleDown(scaleToDraw);
				int upScale = scaleUp(scaleToDraw);
				int actwidthDown = (int) ((double) downScale / mapScale);
				int actwidthUp = (int) ((double) upScale / mapScale);

				// distUp is not wrapped in abs because the next larger round value is expected to
				// give a bar at or above the target, and the smaller one at or below.
				int distUp = actwidthUp - desiredBarWidth;
				int distDown = desiredBarWidth - actwidthDown;
				int distCurr = Math.abs(desiredBarWidth - actualBarWidth);

				// choose min dist
				if (distUp < distCurr) {
					if (distUp < distDown) { // upper
						scaleToDraw = upScale;
						actualBarWidth = actwidthUp;
					} else { // downer
						scaleToDraw = downScale;
						actualBarWidth = actwidthDown;
					}
				} else {
					if (distCurr > distDown) { // downer
						scaleToDraw = downScale;
						actualBarWidth = actwidthDown;
					}
				}
			}
		} else
		// OSM and GOOGLE case
		if (srid == SpatialReferenceSystem.OpenStreetMap.getSRID()
				|| srid == SpatialReferenceSystem.Google.getSRID()) {
			// OSM units are not metres, so the target width is measured in PL1992 metres around
			// the map centre and the rounded metres are mapped back to OSM units for the pixel
			// width.
			initBarScale = calculateBarScale(mapCenter, initBarWidth, mapScale);
			scaleToDraw = getSimpleScale(initBarScale);
			actualBarWidth = (int) ((double) metersToOSM(mapCenter,
					scaleToDraw) / mapScale);

			// if not pretty place
			if (actualBarWidth != desiredBarWidth) {
				int downScale, upScale, actwidthDown, actwidthUp;
				downScale = scaleDown(scaleToDraw);
				upScale = scaleUp(scaleToDraw);
				actwidthDown = (int) ((double) metersToOSM(mapCenter,
						downScale) / mapScale);
				actwidthUp = (int) ((double) metersToOSM(mapCenter, upScale) / mapScale);
				int distUp, distDown, distCurr;
				distUp = actwidthUp - desiredBarWidth;
				distDown = desiredBarWidth - actwidthDown;
				distCurr = Math.abs(desiredBarWidth - actualBarWidth);
				// choose min dist, in case of equality - choose smaller
				if (distUp < distCurr) {
					if (distUp < distDown) { // upper
						scaleToDraw = upScale;
						actualBarWidth = actwidthUp;
					} else { // downer
						scaleToDraw = downScale;
						actualBarWidth = actwidthDown;
					}
				} else {
					// Uses >= so on a tie the smaller scale wins, as the comment above says.
					if (distCurr >= distDown) { // downer
						scaleToDraw = downScale;
						actualBarWidth = actwidthDown;
					}
				}
			}
		}
		return scaleToDraw;
	}

	/**
	 * Method used only Open Street Map projection
	 * 
	 * @param centralCoordinates
	 * @param desiredWidth
	 * @param scale
	 * @return
	 */
	private int calculateBarScale(MapPoint centralCoordinates,
			int desiredWidth, double scale) {

		GeometryFactory gf = new GeometryFactory();
		// The line runs east from the centre for desiredWidth pixels' worth of map units; its
		// length after projection is the ground distance in metres.
		LineString tileLine = gf.createLineString(new Coordinate[] {
				new Coordinate(centralCoordinates.x, centralCoordinates.y),
				new Coordinate(centralCoordinates.x
						+ (double) desiredWidth * scale, centralCoordinates.y) });
		LineString transformedTileLine = osmToPl92Transform
				.getTransformation().transform(tileLine);

		// Truncated to whole metres, so bars shorter than 1 m give 0.
		return (int) transformedTileLine.getLength();
	}

	/**
	 * Converts a length in meters at the map center to OSM units
	 * 
	 * @param mapCenter
	 * @param scale
	 * @return
	 */
	private int metersToOSM(MapPoint mapCenter, int scale) {

		// Centre is moved to PL1992 first so that the offset of scale metres is added in a metric
		// system, then the segment is projected back to measure it in OSM units.
		Coordinate mc = osmToPl92Transform.getTransformation().transform(
				new Coordinate(mapCenter.x, mapCenter.y));

		MapPoint mapCenterPl92 = new MapPoint(mc.x, mc.y);

		GeometryFactory gf = new GeometryFactory();
		LineString tileLine = gf.createLineString(new Coordinate[] {
				new Coordinate(mapCenterPl92.x, mapCenterPl92.y),
				new Coordinate(mapCenterPl92.x + scale, mapCenterPl92.y) });
		LineString transformedTileLine = pl92ToOsmTransform
				.getTransformation().transform(tileLine);

		return (int) transformedTileLine.getLength();
	}

	/**
	 * Get string with units added
	 * 
	 * @param scale
	 * @return scale in units
	 */
	private String getScaleText(int scale) {
		if (scale < 1000) {
			return String.valueOf(scale) + " m";
		} else {
			// Integer division: 1500 shows as "1 km"; getSimpleScale only yields 1, 2 or 5 times a
			// power of ten, so at 1000 and above the division is exact.
			return String.valueOf(scale / 1000) + " km";
		}
	}

	/**
	 * Rounds the scale up to 1, 2, 5 or 10 times a power of ten
	 * 
	 * @param scale
	 * @return
	 */
	private int getSimpleScale(int scale) {
		int lower = 0;

		// Keeps only the leading digit and counts the dropped digits, e.g. 340 becomes 3 with
		// lower 2, so the result is 500.
		while (scale > 9) {
			scale /= 10;
			lower += 1;
		}

		if (scale <= 1) {
			// Values 0 and 1 both map to 10^lower, so an input of 0 returns 1.
			scale = (int) (1.0 * Math.pow(10.0, lower));
		} else if (scale <= 2) {
			scale = (int) (2.0 * Math.pow(10.0, lower));
		} else if (scale <= 5) {
			scale = (int) (5.0 * Math.pow(10.0, lower));
		} else if (scale > 5) {
			// A leading digit 6 to 9 rounds up to the next power of ten, e.g. 70 gives 100.
			scale = (int) (10.0 * Math.pow(10.0, lower));
		}

		return scale;
	}

	/**
	 * Scale up to nearest scale that is greater
	 * 
	 * @param scale
	 * @return
	 */
	private int scaleUp(int scale) {
		int pot = 0;

		while (scale > 9) {
			scale /= 10;
			pot++;
		}

		// Only 1, 2 and 5 are stepped; any other leading digit is returned unchanged, so the input
		// should come from getSimpleScale.
		if (scale == 1) {
			scale = 2;
		} else if (scale == 2) {
			scale = 5;
		} else if (scale == 5) {
			scale = 1;
			pot++;
		}

		return (int) (scale * Math.pow(10, pot));
	}

	/**
	 * Scale down to nearest scale that is lesser
	 * 
	 * @param scale
	 * @return
	 */
	private int scaleDown(int scale) {
		int pot = 0;

		while (scale > 9) {
			scale /= 10;
			pot++;
		}

		if (scale == 1) {
			// 1 steps down to 5 of the lower power, e.g. 100 gives 50; for input 1, pot becomes -1
			// and 5 * 0.1 truncates to 0.
			scale = 5;
			pot--;
		} else if (scale == 2) {
			scale = 1;
		} else if (scale == 5) {
			scale = 2;
		}

		return (int) (scale * Math.pow(10, pot));
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

}
