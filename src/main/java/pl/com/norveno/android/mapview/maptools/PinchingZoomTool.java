/*
 * Zooms the map with a two-finger pinch by scaling a snapshot instead of redrawing tiles.
 * executeTool copies the current map into a pooled bitmap. Each two-pointer ACTION_MOVE turns the
 * ratio of finger distances into a scaling factor, and drawOnMapView draws the snapshot through a
 * matrix scaled about the screen center. When a finger lifts, the factor is snapped to a whole
 * scale index within the reference system's range, and the component's scale index is set. The
 * scaled snapshot is then drawn into the map buffer and the tool finishes.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

public class PinchingZoomTool extends NavigationMapToolBase
	implements View.OnTouchListener
{

	private static final boolean DEBUG = false;
	
	/**
	 * Divisor for the live factor: a current finger distance of 300 against an initial 200 gives
	 * 1.5.
	 */
	private final double initialDistance;
	private final int initialScaleIndex;

	private Matrix pinchMatrix;
	private int scaleIndex;
	private float scalingFactor;

	/**
	 * Set in executeTool and cleared on recycle; the scale-range checks need it, so scaling only
	 * works while executing.
	 */
	private MapReferenceSystem mapRefSystem = null;

	/**
	 * True from executeTool until the first lift; outside that span onTouch returns false.
	 */
	private boolean onTouchHandling = false;

	private Bitmap zoomedMapBmp = null;
	private final Object zoomedMapBmpLock = new Object();

	/*
	 * CONSTRUCTORS
	 */
	
	/**
	 * Constructor of {@code PinchingZoomTool}.
	 * @param initialDistance initial distance between two fingers that start this
	 * touch event.
	 * @param scaleIndex initial scale index.
	 */
	public PinchingZoomTool(double initialDistance, int scaleIndex) {
		super(MapToolType.ZOOM_TOUCH);
		
		this.initialDistance = initialDistance;

		this.initialScaleIndex = scaleIndex;
		
		pinchMatrix = new Matrix();
		this.scaleIndex = scaleIndex;
		scalingFactor = 1;
	}

	/*
	 * MapToolBase
	 */
	
	@Override
	protected void executeTool() {
		MapComponent mapComponent = getMapComponent();
		
		TemporaryBitmapPool tempBmpPool = TemporaryBitmapPool.getInstance();
		MapViewSettings mvSettings = mapComponent.getMapViewSettings();
		
		Bitmap oldZoomedMapBmp;

		// The snapshot is swapped under the lock that drawOnMapView and recycleTool also take. The
		// previous bitmap goes back to the pool outside it.
		synchronized (zoomedMapBmpLock) {
			oldZoomedMapBmp = zoomedMapBmp;
			zoomedMapBmp = tempBmpPool.pullOrCreateBitmap(mvSettings.canvasWidth, mvSettings.canvasHeight);
			mapComponent.copyMapIntoBitmap(zoomedMapBmp);
		}
		if (oldZoomedMapBmp != null) {
			tempBmpPool.pushBitmap(oldZoomedMapBmp);
		}
		
		// Starting at factor 1 shows the snapshot unscaled until the fingers move.
		scalingFactor = 1;
		mapRefSystem = getMapComponent().getMapViewSettings().getMapReferenceSystem();
		onTouchHandling = true;
		getMapComponent().cancelTasksFromQueue();
	}
	
	@Override
	public void drawOnMapView(Canvas mapViewCanvas, Paint filterPaint) {
		synchronized (zoomedMapBmpLock) {
			if (!isRecycled() && zoomedMapBmp != null) {
				mapViewCanvas.drawBitmap(zoomedMapBmp, pinchMatrix, filterPaint);
			}
		}
	}
	
	/*
	 * Service
	 */
	
	private void recalculateMatrix() {
		PointF pivot = getMapComponent().getMapViewSettings().getScreenCenter();
		// Scaling about the screen center keeps that point fixed. With factor 2 and center
		// (240,400), the point (340,400) is drawn at (440,400).
		pinchMatrix.setScale(scalingFactor, scalingFactor, pivot.x, pivot.y);
	}
	
	/**
	 * Sets a new value of latest scaling factor, limited to the scale indices
	 * range of the map reference system.
	 * @param scalingFactorValue latest scaling factor
	 */
	private void setScalingFactor(float scalingFactorValue)
	{
		// An unchanged factor skips the matrix rebuild and redraw, as happens when jitter keeps
		// passing the initial distance.
		if (this.scalingFactor != scalingFactorValue) {
			
			int newScaleIndex = evaluateScaleIndex(scalingFactorValue);
			
			// Beyond the reference system's range, the factor is replaced by the resolution ratio
			// of the initial index to the clamped index, so the preview stops at the last
			// available scale.
			if (newScaleIndex > mapRefSystem.getMaxScaleIndex()) {
				newScaleIndex = mapRefSystem.getMaxScaleIndex();
				scalingFactorValue = (float) (mapRefSystem.getScaleResolution(initialScaleIndex)/mapRefSystem.getScaleResolution(newScaleIndex));
			} else if (newScaleIndex < 0) {
				newScaleIndex = 0;
				scalingFactorValue = (float) (mapRefSystem.getScaleResolution(initialScaleIndex)/mapRefSystem.getScaleResolution(newScaleIndex));
			}
			
			this.scalingFactor = scalingFactorValue;
			recalculateMatrix();
			invalidateMapView();
		}
	}
	
	private void setScalingFactorWithScaleIndex(float scalingFactorValue)
	{
		// Snaps a free factor to the exact factor of its evaluated index and stores that index for
		// stopPinchingZoom. With initial index 5 and factor 1.7, the index becomes 5 + round(0.85)
		// = 6 and the factor becomes resolution(5)/resolution(6). A factor of exactly 1 keeps the
		// initial index.
		int newScaleIndex = evaluateScaleIndex(scalingFactorValue);

		if (scalingFactorValue > 1) {
			if (newScaleIndex > mapRefSystem.getMaxScaleIndex()) {
				newScaleIndex = mapRefSystem.getMaxScaleIndex();
			}
			scalingFactorValue = (float) (mapRefSystem.getScaleResolution(initialScaleIndex)/mapRefSystem.getScaleResolution(newScaleIndex));
		} else if (scalingFactorValue < 1) {
			if (newScaleIndex < 0) {
				newScaleIndex = 0;
			}
			scalingFactorValue = (float) (mapRefSystem.getScaleResolution(initialScaleIndex)/mapRefSystem.getScaleResolution(newScaleIndex));
		}
		
		scaleIndex = newScaleIndex;
		setScalingFactor(scalingFactorValue);
	}
	
	private int evaluateScaleIndex(float scalingFactorValue) {
		// Growing adds round(f/2), so any factor above 1 adds at least 1: 1.01 gives +1, 3 gives
		// +2 and 5 gives +3. Shrinking subtracts 4 - ceil(f/0.25): 0.99 gives 0, 0.75 gives -1 and
		// 0.2 gives -3.
		int newScaleIndex = initialScaleIndex;

		if (scalingFactorValue > 1) {
			newScaleIndex = initialScaleIndex + Math.round(scalingFactorValue / 2);
		} else if (scalingFactorValue < 1) {
			int level = (int) Math.ceil(scalingFactorValue / 0.25f);
			newScaleIndex = initialScaleIndex - (4 - level);
		}
		
		return newScaleIndex;
	}
	
	/**
	 * Sets a new value of latest distance between two pointers. Finger
	 * position change is equal scaling factor change.
	 * @param screenDistance latest distance between two pointers
	 */
	private void setScreenDistance(double screenDistance)
	{
		// Throws after recycling, or unless the tool is EXECUTING.
		if (isRecycled()) {
			throw new IllegalStateException("Tool is in clearing state!");
		} else if (getStatus() != MapToolStatus.EXECUTING) {
			throw new IllegalStateException("Tool is not in executing state!");
		}
		
		float scalingFactorValue = (float) (screenDistance/initialDistance);
		
		// At index 0, a shrinking pinch is held at factor 1. At the largest index, the factor is
		// set to 1 whenever the current factor is above 1.
		if (this.initialScaleIndex == 0 && scalingFactorValue < 1) {
			setScalingFactor(1);
		} else if (this.initialScaleIndex == mapRefSystem.getMaxScaleIndex()
				&& this.scalingFactor > 1)
		{
			setScalingFactor(1);
		} else {
			setScalingFactor(scalingFactorValue);
		}
	}
	
	/*
	 * MapTool
	 */

	@Override
	protected void recycleTool() {
		try {
			super.recycleTool();
			// The finally block returns the snapshot to the pool even if the base recycle throws.
			onTouchHandling = false;
			mapRefSystem = null;
		} finally {
			synchronized (zoomedMapBmpLock) {
				if (zoomedMapBmp != null) {
					TemporaryBitmapPool.getInstance().pushBitmap(zoomedMapBmp);
					zoomedMapBmp = null;
				}
			}
		}
	}

	@Override
	public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
		// Overrides the base default of drawing from the memory cache.
		return DrawMapInBackgroundMode.DO_NOT_DRAW;
	}

	/*
	 * OnTouchListener
	 */
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every event is claimed while handling, including one-pointer moves, which are ignored.
		boolean result = true;
		if (!isRecycled() && onTouchHandling) {
			int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
	
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() >= 2) {
					// The no-argument getX and getY read pointer 0, so the distance is taken
					// between the first two pointers.
					doPinchingZoom(event.getX(), event.getY(), event.getX(1), event.getY(1));
				}
				break;
	
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				stopPinchingZoom();
				break;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/*
	 * Service
	 */
	
	private void doPinchingZoom(float xFirst, float yFirst, float xSecond, float ySecond) {
		double secondDist = GeometryUtility.distance(xFirst, yFirst, xSecond, ySecond);

		// Changes of 10 px or less from the starting distance count as no change, so small finger
		// jitter does not zoom.
		if (Math.abs(initialDistance - secondDist) > 10) {
			// With an initial distance of 200, a distance of 208 is treated as 200 (factor 1),
			// while 215 gives a factor of 1.075.
			this.setScreenDistance(secondDist);
		} else {
			this.setScreenDistance(initialDistance);
		}
	}
	
	private void stopPinchingZoom() {
		// Cleared first so events arriving during the stop are ignored. finish runs in finally, so
		// the tool finishes even if snapping or drawing throws.
		onTouchHandling = false;
		try {
			MapComponent mapComponent = getMapComponent();
			mapComponent.cancelTasksFromQueue();
			// Snapping happens before setScaleIndex, so the component's index and the matrix drawn
			// into the buffer match the same scale.
			setScalingFactorWithScaleIndex(scalingFactor);
			mapComponent.setScaleIndex(scaleIndex);

			synchronized (zoomedMapBmpLock) {
				mapComponent.drawBitmapOnMapBuffer(zoomedMapBmp, pinchMatrix);
			}
		} finally {
			finish();
		}
	}
	
}
