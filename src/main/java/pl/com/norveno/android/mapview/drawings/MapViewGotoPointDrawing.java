/*
 * Draws the goto-point overlay: a text label under each goto point in the current map extent, and
 * for the selected point an arrow from the screen centre toward it plus a flag at its screen
 * position. Sizes are set in dip and turned into pixels once, at construction, from the app
 * context's display metrics; the paints are then reused on every frame. The GotoPointMapComponent
 * supplies the points and the selection, and the MapComponent supplies the view settings that map
 * coordinates to screen pixels. The arrow's alpha and stroke width depend on whether the selected
 * point lies on the canvas.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Point;

import java.util.Collection;

import pl.com.norveno.android.amldata.gotopoint.MLasGotoPoint;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

public class MapViewGotoPointDrawing implements MapViewDrawing {

	private static final int GOTO_ARROW_COLOR = Color.parseColor("#4080FF");

	private static final float GOTO_ARROW_IN_RANGE_STROKE_WIDTH_DIP = 7;
	private static final float GOTO_ARROW_OUT_OF_RANGE_STROKE_WIDTH_DIP = 5;
	private static final int GOTO_ARROW_IN_RANGE_ALPHA = 255;
	private static final int GOTO_ARROW_OUT_OF_RANGE_ALPHA = 192;

	/**
	 * Head length and barb size as a fraction of the arrow vector; its square, 0.0625, sets how
	 * far forward of the centre the tail notch sits.
	 */
	private static final float GOTO_ARROW_HEAD_FACTOR = 0.25f;
	/**
	 * Half width of the arrow's tail as a fraction of the arrow's length, taken perpendicular to
	 * it.
	 */
	private static final float GOTO_ARROW_BACK_FACTOR = 0.1f;
	/**
	 * Arrow length is capped at this fraction of the smaller screen-centre coordinate.
	 */
	private static final float GOTO_ARROW_TO_CANVAS_FACTOR = 0.8f;

	private static final int GOTO_FLAG_COLOR = Color.parseColor("#80B0FF");
	private static final float GOTO_FLAG_HEIGHT_DIP = 40;

	private static final float GOTO_DISTANCE_TEXT_SIZE_DIP = 14;
	private static final float INFO_TEXT_Y_OFFSET_DIP = 20f;

	/**
	 * Below this pixel distance from the screen centre no arrow is drawn, only the flag.
	 */
	private static final float GOTO_ARROW_MIN_DISTANCE_DIP = 32;

	private float arrowInRangeStrokeWidthPix;

	private float arrowOutOfRangeStrokeWidthPix;

	private float gotoArrowMinDistancePix;

	private Paint gotoArrowPaint;

	private Paint gotoFlagFillPaint;

	private float gotoFlagHeightPix;

	private Paint gotoFlagStrokePaint;

	private Paint gotoDescriptionTextPaint;

	private Paint gotoPointInfoTextPaint;

	private float infoTextFontYOffset;
	


	private final MapComponent mapComponent;
	private final GotoPointMapComponent gotoPointComponent;

	public MapViewGotoPointDrawing(MapComponent mapComponent, GotoPointMapComponent gotoPointComponent) {
		super();
		this.mapComponent = mapComponent;
		this.gotoPointComponent = gotoPointComponent;
		// Every paint and pixel size is computed here once, so drawOnCanvas only reads them.
		initializeDrawing(mapComponent.getAppContext());
	}

	private void initializeDrawing(Context context) { 

		DisplayMetrics dispMetrics = context.getResources().getDisplayMetrics();

		arrowInRangeStrokeWidthPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GOTO_ARROW_IN_RANGE_STROKE_WIDTH_DIP, dispMetrics);
		arrowOutOfRangeStrokeWidthPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GOTO_ARROW_OUT_OF_RANGE_STROKE_WIDTH_DIP, dispMetrics);
		gotoArrowMinDistancePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GOTO_ARROW_MIN_DISTANCE_DIP, dispMetrics);

		gotoArrowPaint = new Paint();
		gotoArrowPaint.setColor(GOTO_ARROW_COLOR);
		gotoArrowPaint.setStyle(Paint.Style.STROKE);


		gotoFlagFillPaint = new Paint();
		gotoFlagFillPaint.setColor(GOTO_FLAG_COLOR);
		gotoFlagFillPaint.setStyle(Paint.Style.FILL);

		gotoFlagHeightPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GOTO_FLAG_HEIGHT_DIP, dispMetrics);

		// The flag outline is 2 dip wide.
		float flagStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dispMetrics);
		gotoFlagStrokePaint = new Paint();
		gotoFlagStrokePaint.setColor(Color.BLACK);
		gotoFlagStrokePaint.setStrokeWidth(flagStrokeWidth);

		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GOTO_DISTANCE_TEXT_SIZE_DIP, dispMetrics);
		gotoDescriptionTextPaint = new Paint();
		gotoDescriptionTextPaint.setAntiAlias(true);
		gotoDescriptionTextPaint.setTextAlign(Paint.Align.CENTER);
		gotoDescriptionTextPaint.setTextSize(textSize);
		gotoDescriptionTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		gotoDescriptionTextPaint.setColor(Color.BLUE);
		// A 1 px white shadow offset by 2 px right and down sets the text off from the map
		// beneath.
		gotoDescriptionTextPaint.setShadowLayer(1, 2, 2, Color.WHITE);

		gotoPointInfoTextPaint = new Paint();
		gotoPointInfoTextPaint.setAntiAlias(true);
		gotoPointInfoTextPaint.setTextAlign(Paint.Align.LEFT);
		gotoPointInfoTextPaint.setTextSize(textSize);
		gotoPointInfoTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		gotoPointInfoTextPaint.setColor(Color.BLACK);
		gotoPointInfoTextPaint.setShadowLayer(1, 2, 2, Color.WHITE);

		infoTextFontYOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INFO_TEXT_Y_OFFSET_DIP, dispMetrics);
	}

	@Override
	public void drawOnCanvas(Canvas canvas) {

		// Repeats the container's check, so a direct call draws nothing when there are no goto
		// points.
		if (isEnabled()) {

			MapViewSettings viewSettings = mapComponent.getMapViewSettings();
			// Labels go first so that the arrow and flag paint over them.
			drawGotoPointsLabels(canvas, viewSettings);

			MLasGotoPoint gotoPoint = gotoPointComponent.getSelectedPoint();
			if (gotoPoint != null) {
				drawGoToArrowToPoint(canvas, viewSettings, gotoPoint);
			}
		}
	}

	private void drawGotoPointsLabels(Canvas canvas, MapViewSettings viewSettings) {
		final Collection<MemoryMapLayerRow<Point, MLasGotoPoint>> pointsToDraw = 
			gotoPointComponent.selectVisiblePointsInExtent(viewSettings.getMapExtent());

		if (pointsToDraw.size() > 0) {

			for (MemoryMapLayerRow<Point, MLasGotoPoint> row : pointsToDraw) { 
				// The label is centred on the point's x by the CENTER alignment and pushed below
				// it by infoTextFontYOffset.
				PointF gotoPointScreenPos = viewSettings.screenCoordsFromMapCoords(
						row.geometry.getX(), row.geometry.getY());
				drawGoToPointDescription(canvas, gotoPointScreenPos, row.tag.description);
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return gotoPointComponent.getGotoPointsCount() > 0;
	}

	private void drawGoToArrowToPoint(Canvas canvas, MapViewSettings viewSettings, MLasGotoPoint gotoPoint) {
		final Point gotoPointGeom = gotoPoint.geometry;

		PointF goToScreenPoint = viewSettings.screenCoordsFromMapCoords(
				gotoPointGeom.getX(), gotoPointGeom.getY());

		PointF screenCenter = viewSettings.getScreenCenter();

		// Pixel distance from the screen centre to the selected point, used both for the
		// minimum-distance test and to cap the arrow length.
		final float distanceToScreenCenter = (float)GeometryUtility.distance(screenCenter.x, screenCenter.y, goToScreenPoint.x, goToScreenPoint.y);

		// A point closer than 32 dip to the centre gets no arrow; its flag is still drawn if it is
		// on the canvas.
		if (distanceToScreenCenter >= gotoArrowMinDistancePix) {
			drawGoToPointArrow(canvas, viewSettings, goToScreenPoint, distanceToScreenCenter);
		}

		// The flag is drawn only while the point itself lies on the canvas.
		if (isScreenPointInMapCanvasRange(viewSettings, goToScreenPoint)) {
			drawGoToPointFlag(canvas, goToScreenPoint);
		} 		
	}

	private void drawGoToPointArrow(Canvas canvas, MapViewSettings viewSettings, PointF goToScreenPoint, float distanceToScreenCenter) { 

		final PointF screenCenter = viewSettings.getScreenCenter();
		// Vector from the screen centre to the point; every vertex below is built from it.
		final PointF arrow = new PointF(goToScreenPoint.x - screenCenter.x, goToScreenPoint.y - screenCenter.y);
		// Example: screen centre (540, 960) gives a cap of 0.8 × 540 = 432 px.
		final float canvasCircleRadius = GOTO_ARROW_TO_CANVAS_FACTOR * Math.min(screenCenter.x, screenCenter.y);

		final boolean isPointInViewRange = isScreenPointInMapCanvasRange(viewSettings, goToScreenPoint);

		// Shortens the vector to the cap while keeping its direction; e.g. (600, 800), 1000 px
		// long, becomes (259.2, 345.6), 432 px long.
		if (distanceToScreenCenter > canvasCircleRadius) { 
			arrow.set(arrow.x * canvasCircleRadius / distanceToScreenCenter, 
					arrow.y * canvasCircleRadius / distanceToScreenCenter);
		}

		final float xArrowPoint = screenCenter.x + arrow.x;
		final float yArrowPoint = screenCenter.y + arrow.y;

		final Path arrowPath = new Path();
		// The tail starts 6.25 % along the arrow, ahead of the two back corners, which cuts a
		// notch into the tail.
		arrowPath.moveTo(screenCenter.x + arrow.x * GOTO_ARROW_HEAD_FACTOR * GOTO_ARROW_HEAD_FACTOR, 
				screenCenter.y + arrow.y * GOTO_ARROW_HEAD_FACTOR * GOTO_ARROW_HEAD_FACTOR);

		// The arrow vector turned 90 degrees and scaled to 0.1, giving the tail's half-width
		// offset.
		final float xArrowBack1Vect = -GOTO_ARROW_BACK_FACTOR * arrow.y;
		final float yArrowBack1Vect = GOTO_ARROW_BACK_FACTOR * arrow.x;

		arrowPath.lineTo(screenCenter.x + xArrowBack1Vect, screenCenter.y + yArrowBack1Vect);

		// Base of the head, 75 % of the way from the centre to the tip.
		final PointF arrowHeadBottom = new PointF(xArrowPoint - arrow.x * GOTO_ARROW_HEAD_FACTOR,
				yArrowPoint - arrow.y *  GOTO_ARROW_HEAD_FACTOR);

		// The arrow vector turned 135 degrees and scaled by 0.25, about 0.35 of its length; added
		// to the tip it gives one barb.
		final float xArrowHead1Vect = GOTO_ARROW_HEAD_FACTOR * (-arrow.y - arrow.x);
		final float yArrowHead1Vect = GOTO_ARROW_HEAD_FACTOR * (arrow.x - arrow.y);

		// Neck point one third of the way from the head base to the barb, where the shaft meets
		// the head.
		arrowPath.lineTo((xArrowPoint + xArrowHead1Vect + 2 * arrowHeadBottom.x)/3, 
				(yArrowPoint + yArrowHead1Vect + 2 * arrowHeadBottom.y)/3 );

		arrowPath.lineTo(xArrowPoint + xArrowHead1Vect, 
				yArrowPoint + yArrowHead1Vect);

		arrowPath.lineTo(xArrowPoint, yArrowPoint);

		// (-y, x) of the first barb vector, i.e. the barb turned another 90 degrees, mirrors it on
		// the other side of the shaft.
		arrowPath.lineTo(xArrowPoint - yArrowHead1Vect, yArrowPoint + xArrowHead1Vect);

		arrowPath.lineTo((xArrowPoint - yArrowHead1Vect + 2 * arrowHeadBottom.x) / 3, 
				(yArrowPoint + xArrowHead1Vect + 2 * arrowHeadBottom.y)/ 3);

		// Mirror of the first back corner; closing the path returns to the notch point.
		arrowPath.lineTo(screenCenter.x - xArrowBack1Vect, screenCenter.y - yArrowBack1Vect);

		arrowPath.close();

		// On-canvas points get an opaque, 7 dip stroke; off-canvas ones alpha 192 and 5 dip.
		gotoArrowPaint.setAlpha(isPointInViewRange ? GOTO_ARROW_IN_RANGE_ALPHA : GOTO_ARROW_OUT_OF_RANGE_ALPHA);
		gotoArrowPaint.setStrokeWidth(isPointInViewRange ? arrowInRangeStrokeWidthPix : arrowOutOfRangeStrokeWidthPix);

		// Restoring in finally keeps the translate and scale from leaking into later drawings,
		// even if drawing throws.
		int saveCount = canvas.save();
		// Scaling by 0.5 about the centre, after translating by 0.25 of the arrow, maps the tip to
		// centre + 0.75 × arrow and the tail to about centre + 0.25 × arrow; with (259.2, 345.6)
		// the tip lands at centre + (194.4, 259.2). Stroke widths are halved as well.
		float scaleFactor = 0.5f;
		float offsetFactor = (1f - scaleFactor)/2f;

		try { 
			canvas.translate(arrow.x * offsetFactor, arrow.y * offsetFactor);
			canvas.scale(scaleFactor, scaleFactor, screenCenter.x, screenCenter.y);
			canvas.drawPath(arrowPath, gotoArrowPaint);
		} finally {
			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * On canvas means 0 ≤ x < canvasWidth and 0 ≤ y < canvasHeight; the right and bottom edges
	 * count as outside.
	 */
	private boolean isScreenPointInMapCanvasRange(MapViewSettings viewSettings,
			PointF screenPoint) {
		return 
		!(screenPoint.x < 0 || 
				screenPoint.y < 0 || 
				screenPoint.x >= viewSettings.canvasWidth || 
				screenPoint.y >= viewSettings.canvasHeight);
	}

	private void drawGoToPointDescription(Canvas canvas, PointF gotoPointScreenPos, String pointDescription) { 
		canvas.drawText(pointDescription, gotoPointScreenPos.x, gotoPointScreenPos.y +  infoTextFontYOffset, gotoDescriptionTextPaint);
	}

	private void drawGoToPointFlag(Canvas canvas, PointF gotoPoint){ 

		// The pole rises 40 dip above the point; the pennon is a triangle 16 dip (40 / 2.5) tall
		// at the pole's top, pointing right with its tip at half that height.
		float yFlagTop = gotoPoint.y - gotoFlagHeightPix;
		float pennonSize = gotoFlagHeightPix / 2.5f;
		Path gotoFlagFill = new Path();
		gotoFlagFill.moveTo(gotoPoint.x, yFlagTop);
		gotoFlagFill.lineTo(gotoPoint.x + pennonSize, yFlagTop + pennonSize/2);
		gotoFlagFill.lineTo(gotoPoint.x , yFlagTop + pennonSize);
		gotoFlagFill.lineTo(gotoPoint.x , yFlagTop);
		gotoFlagFill.close();

		canvas.drawPath(gotoFlagFill, gotoFlagFillPaint);

		final float xPennonTip = gotoPoint.x + pennonSize;
		final float yPennonTip = yFlagTop + pennonSize/2;
		// Only the two slanted pennon edges and the pole are outlined; the pennon's vertical edge
		// lies on the pole.
		canvas.drawLine(gotoPoint.x, yFlagTop, xPennonTip, yPennonTip, gotoFlagStrokePaint);
		canvas.drawLine(xPennonTip, yPennonTip, gotoPoint.x, yFlagTop + pennonSize, gotoFlagStrokePaint);
		canvas.drawLine(gotoPoint.x, gotoPoint.y, gotoPoint.x, yFlagTop, gotoFlagStrokePaint);
	}

}
