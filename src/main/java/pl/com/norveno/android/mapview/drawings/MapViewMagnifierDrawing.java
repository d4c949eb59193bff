/*
 * Draws the magnifier overlay. It first outlines the magnified region, as a thick orange rectangle
 * when the magnifier asks for a flash or a dashed grey one otherwise, then asks the map component
 * to draw the map buffer for the magnifier's rectangles. It follows the current map view's
 * magnifier: on each map view change it detaches its property listener from the old magnifier and
 * attaches it to the new one. It also syncs the enabled flag to the magnifier's visibility mode,
 * and later "VisibilityMode" events keep that flag in step.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.views.MagnifierDrawingData;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public class MapViewMagnifierDrawing implements MapViewDrawing, Recyclable {

	static final Boolean DEBUG = false;
	static final String TAG = MapViewMagnifierDrawing.class.getSimpleName();

	private static final int FLASH_RECT_COLOR = Color.parseColor("#FFA040");

	private final MapComponent mapComponent;
	private final Paint magnificationRectPaint; 
	private final Paint magnificationFlashRectPaint; 

	/**
	 * Stays false while there is no magnifier or the magnifier is not VISIBLE.
	 */
	private boolean enabled = false;
	private MapViewMagnifier mapViewMagnifier = null;
	private boolean recycled = false;

    private final PropertyChangeListener magnifierPropertyChangeListener = new PropertyChangeListener() {
        @Override
		public void propertyChange(PropertyChangeEvent evt) {
            // Property events other than the visibility mode are ignored.
            if(StringUtils.equals(evt.getPropertyName(), "VisibilityMode")) {
                setEnabled(mapViewMagnifier.getVisibilityMode() == MapViewMagnifier.VisibilityMode.VISIBLE);
            }
        }
    };

    private final MapComponent.OnMapViewChangeListener onMapViewChangeListener = new MapComponent.OnMapViewChangeListener() {

        @Override
        public void onMapViewChange(MapView newMapView) {
            updateMapViewMagnifier(newMapView);
        }
     };

	public MapViewMagnifierDrawing(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
		// Registered before the first update, so later map view swaps move the listener to the new
		// magnifier.
		mapComponent.registerOnMapViewChangeListener(onMapViewChangeListener);
		updateMapViewMagnifier(mapComponent.getMapView());

		magnificationRectPaint = new Paint();
		magnificationRectPaint.setColor(Color.DKGRAY);
		magnificationRectPaint.setStyle(Paint.Style.STROKE);
		// Dashes of 2 px drawn and 2 px skipped, starting 1 px into the pattern.
		magnificationRectPaint.setPathEffect(new DashPathEffect(new float[] { 2, 2}, 1));
		// Applied after setColor, which would otherwise reset it; this draws the opaque dark grey
		// at half transparency.
		magnificationRectPaint.setAlpha(128);

		magnificationFlashRectPaint = new Paint();
		magnificationFlashRectPaint.setColor(FLASH_RECT_COLOR);
		magnificationFlashRectPaint.setStyle(Paint.Style.STROKE);
		magnificationFlashRectPaint.setStrokeWidth(3.0f);
	}

	private void updateMapViewMagnifier(MapView newMapView) {

		// The listener is detached first so the old magnifier can no longer toggle this drawing
		// after the swap.
		if (mapViewMagnifier != null) {
			mapViewMagnifier.removePropertyChangeListener(magnifierPropertyChangeListener);
		}

		if (newMapView == null) {
			mapViewMagnifier = null;
		} else {
			mapViewMagnifier = newMapView.getMagnifier();
		}

		if (mapViewMagnifier != null) {
			mapViewMagnifier.addPropertyChangeListener(magnifierPropertyChangeListener);

			setEnabled(mapViewMagnifier.getVisibilityMode() == MapViewMagnifier.VisibilityMode.VISIBLE);
		} else {
			setEnabled(false);
		}

	}

	@Override
	public void drawOnCanvas(Canvas canvas) {
		// Both checks are needed because enabled can be set to true through the public setter even
		// when no magnifier is attached.
		if (enabled && mapViewMagnifier != null) {
			MagnifierDrawingData drawingData = mapViewMagnifier.getDrawingData();
			// Without drawing data neither the outline nor the buffer is drawn.
			if (drawingData != null) {
				if (mapViewMagnifier.getDrawMagnificationArea()) {
					if (mapViewMagnifier.getDrawFlashRect()) {
						canvas.drawRect(drawingData.mapCanvasRect, magnificationFlashRectPaint);
		            } else {
		            	canvas.drawRect(drawingData.mapCanvasRect, magnificationRectPaint);
		            }
		        }

				// Runs whether or not the outline was drawn, passing the region rectangle and the
				// magnifier rectangle from the same drawing data, with null as the last argument.
				mapComponent.drawMapBufferOnCanvas(canvas, drawingData.mapCanvasRect, drawingData.magnifierMapRect, null);

			}

		}
	}

    @Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		// Only the flag is set; drawOnCanvas does not read it, so drawing continues as before.
		synchronized (this) {
			recycled = true;
		}
	}
    
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled)
			this.enabled = enabled;
	}

}
