/*
 * Draws a crosshair at the map's screen center on each frame while the drawing is enabled. A
 * semi-transparent white copy, shifted one pixel right and down, is drawn first, and the black
 * crosshair is drawn over it. All pixel sizes and paints are built once in the constructor from dp
 * constants and the display metrics. The action bar height is cached in a field and refreshed
 * through a listener registered on the map component whenever the map view is replaced.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.text.DecimalFormat;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.view.ActionBarHelper;

/**
 * Wyświetla pomocnicze informacje na mapie (np. połozenie aktualne
 * kursora).
 */
public class MapViewInfoDrawing implements MapViewDrawing {

	private final MapComponent mapComponent;
	private boolean enabled = true;
	private Paint crosshairPaint, crosshairShadowPaint;
	private Paint textPaint, textShadowPaint;
	/**
	 * Pixel values converted from the dp constants below using display density. For example, at
	 * density 2.0 the radius of 10 dp becomes 20 px and the text size of 10 dp becomes 20 px.
	 */
	private float dipCrosshairRadius, dipTextSize;

	/**
	 * Action bar height in pixels for the current map view's context. It stays 0 until a non-null
	 * map view is seen.
	 */
	private int actionBarHeight;

	private static final float crosshairRadius = 10.0f;

	private static final Point crosshairShadowOffset = new Point(1, 1);

	private static final int mainColor = Color.BLACK;
	private static final int shadowColor = Color.WHITE;
	/**
	 * Out of 255, so shadows are drawn at roughly 63% opacity.
	 */
	private static final int shadowAlpha = 160;
	private static final float textSize = 10.0f;

	private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");
	private static final Point textOffsetVector = new Point(60, 18);
	private static final Point textShadowOffset = new Point(2, 2);
	private static final Point zeroOffsetVector = new Point(0, 0);

	/**
	 * Nasłuchiwacz zmian widoku mapy - implementuje OnMapViewChangeListener
	 * powoduje aktualizację wysokości paska akcji.
	 */
	private final MapComponent.OnMapViewChangeListener onMapViewChangeListener = new MapComponent.OnMapViewChangeListener() {

		@Override
		public void onMapViewChange(MapView newMapView) {
			updateActionBarHeight(newMapView);
		}

	};

	/**
	 * Tworzy obiekt rysujący pomocnicze informacje na mapie.
	 */
	public MapViewInfoDrawing(MapComponent mapComponent) {
		this.mapComponent = mapComponent;

		// Registered before the first height update, so any later replacement of the map view also
		// refreshes the cached height.
		this.mapComponent.registerOnMapViewChangeListener(onMapViewChangeListener);

		Context context = mapComponent.getAppContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		float dipCrosshairStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, dm);

		dipTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, dm);
		dipCrosshairRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, crosshairRadius, dm);

		crosshairPaint = new Paint();
		crosshairPaint.setColor(mainColor);
		crosshairPaint.setStyle(Paint.Style.STROKE);
		crosshairPaint.setStrokeWidth(dipCrosshairStrokeWidth);

		// The copy keeps the stroke style and width. setAlpha must follow setColor, because
		// setColor also replaces the alpha with that of the colour, which is opaque here.
		crosshairShadowPaint = new Paint(crosshairPaint);
		crosshairShadowPaint.setColor(shadowColor);
		crosshairShadowPaint.setAlpha(shadowAlpha);

		textPaint = new Paint();
		textPaint.setColor(mainColor);
		textPaint.setTextSize(dipTextSize);
		textPaint.setAntiAlias(true);

		textShadowPaint = new Paint(textPaint);
		textShadowPaint.setColor(shadowColor);
		textShadowPaint.setAlpha(shadowAlpha);

		// Covers a map view that already exists at construction time; a null view leaves the
		// height at 0.
		updateActionBarHeight(mapComponent.getMapView());
	}

	private void updateActionBarHeight(MapView mapView) {

		// A null view keeps the previously cached height instead of resetting it.
		if (mapView != null) {
			actionBarHeight = ActionBarHelper.getActionBarHeight(mapView.getContext());
		}

	}

	@Override
	public void drawOnCanvas(Canvas canvas) {
		if (enabled) {
			PointF screenCenter = mapComponent.getMapViewSettings().getScreenCenter();

			// The shadow is drawn first so the black crosshair ends up on top of it.
			drawMapCrosshairOnCanvas(canvas, screenCenter, crosshairShadowPaint, crosshairShadowOffset);
			drawMapCrosshairOnCanvas(canvas, screenCenter, crosshairPaint, zeroOffsetVector);

		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	private void drawMapCrosshairOnCanvas(Canvas canvas, PointF center, Paint paint, Point offset) {
		// Coordinates are truncated to int before the offset is added. For example, center (100.7,
		// 50.2) with shadow offset (1, 1) gives (101, 51).
		final Point centerOffsetted = new Point((int) center.x + offset.x, (int) center.y + offset.y);

		// Each line spans twice the radius around the center. For example, with a 20 px radius at
		// y 51, the vertical line runs from y 31 to y 71.
		canvas.drawLine(centerOffsetted.x, centerOffsetted.y - dipCrosshairRadius, centerOffsetted.x, centerOffsetted.y
				+ dipCrosshairRadius, paint);
		canvas.drawLine(centerOffsetted.x - dipCrosshairRadius, centerOffsetted.y, centerOffsetted.x + dipCrosshairRadius,
				centerOffsetted.y, paint);
	}

	private void drawMapInfoOnCanvas(Canvas canvas, MapPoint center, Paint paint,
			int nearestServerScaleIndex, boolean nearestServerScaleIsVirtual, Point offset) {
		float left = textOffsetVector.x + offset.x;
		float top = textOffsetVector.y + offset.y + actionBarHeight;

		canvas.drawText("x: " + decimalFormat.format(center.x), left, top, paint);
		canvas.drawText("y: " + decimalFormat.format(center.y), left, top + dipTextSize, paint);
		canvas.drawText("skala: " + String.valueOf(nearestServerScaleIndex) + (nearestServerScaleIsVirtual ? "v" : ""),
				left, top + dipTextSize * 2, paint);
	}
}
