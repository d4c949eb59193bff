/*
 * Animates a zoom. The current map is copied into a pooled bitmap, and a background thread scales
 * that copy about the canvas centre with a ScaleAnimation while drawOnMapView paints it through
 * the current matrix. When the animation ends without being cancelled, the component's scale index
 * is changed and the last scaled copy is drawn into the map buffer. zoomedMapBmpLock guards the
 * bitmap shared by drawing, execution, the task and recycling, while zoomTaskLock guards the task
 * reference and the cancellation checks around redraws. recycleTool stops the task and always
 * returns the bitmap to the pool.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import pl.com.norveno.android.mapview.GraphicsUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

/**
 * Narzędzie do płynnego zmieniania skali mapy na obrazie ekranu.<br/><br/>
 * 
 * Płynna animacja zoomu wykorzystuje ekranową kopię widoku mapy, z którą operuje przez czas trwania animacji.  
 */
public abstract class ZoomScreenTool extends NavigationMapToolBase {

	private static final boolean DEBUG = false;
	private static final long durationMillisDefault = 240;
	private static final int zoomStepTime = 30;
	private final int scaleIndexOffset;
	private int scaleIndex;
	private Matrix zoomMatrix;
	private Bitmap zoomedMapBmp = null;
	private final Object zoomedMapBmpLock = new Object();
	private ZoomAnimationTask zoomTask = null;
	private Object zoomTaskLock = new Object();

    /**
     * Advices {@link MapComponent} to change scale index and Map will be invalided.
     *
     * @param scaleIndexOffset przesunięcie indeksu skali. 
     */
	protected ZoomScreenTool(MapToolType toolType, int scaleIndexOffset) {
	    super(toolType);
		this.scaleIndexOffset = scaleIndexOffset;
		zoomMatrix = GraphicsUtility.getNeutralMatrix();
	}

	/**
	 * Metoda jest używana podczas rysowania mapy.<br/>
	 * Przyjmuje ona kanwę i na niej rysuje przeskalowaną wersję aktualnego obrazu mapy. 
	 * 
	 *  @param mapViewCanvas kanwa, na której rysowana będzie mapa.
	 *  @param filterPaint obiekt Paint stosowany przez kanwę. 
	 */
	@Override
	public void drawOnMapView(Canvas mapViewCanvas, Paint filterPaint) {
		// The lock keeps drawing from overlapping the bitmap swap, the copy into it, or its return
		// to the pool.
		synchronized (zoomedMapBmpLock) {
			if (!isRecycled()) {
				if(zoomedMapBmp != null) {
					mapViewCanvas.drawBitmap(zoomedMapBmp, zoomMatrix, filterPaint);				
				}
			}
		}
	}

    @Override
	protected void executeTool() {
	    MapComponent mapComponent = getMapComponent();
		scaleIndex = mapComponent.getScaleIndex();

		// A zero offset, zooming out at index 0, and zooming in at the maximum index all end the
		// tool at once, with no animation.
		if (scaleIndexOffset == 0) {
			finish();
		} else if (scaleIndexOffset < 0 && scaleIndex == 0) {
			finish();
		} else if (scaleIndexOffset > 0 && scaleIndex == mapComponent.getMapViewSettings().getMapReferenceSystem().getMaxScaleIndex()) {
			finish();
		} else {
		    mapComponent.cancelTasksFromQueue();
		    MapViewSettings mapSettings = mapComponent.getMapViewSettings();
			int width = mapSettings.canvasWidth;
			int height = mapSettings.canvasHeight;

			if (!isRecycled()) {				

				// The zoom factor is the current scale resolution divided by the target one. For
				// example, 4 to 2 gives 2.0, so the copy is animated from 1.0 to 2.0 times its
				// size.
				float targetZoomFactor = (float) mapSettings.getMapReferenceSystem().getScaleResolution(scaleIndex) 
				    / (float) mapSettings.getMapReferenceSystem().getScaleResolution(scaleIndex + scaleIndexOffset);
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, targetZoomFactor, 1.0f, targetZoomFactor,
						Animation.ABSOLUTE, width / 2, Animation.ABSOLUTE, height / 2);
				
				// Because the pivot is absolute, the copy scales about the canvas centre (width/2,
				// height/2).
				scaleAnimation.initialize(width / 2, height / 2, width, height);
				scaleAnimation.setDuration(durationMillisDefault);
				TemporaryBitmapPool tempBmpPool = TemporaryBitmapPool.getInstance();
				Bitmap oldZoomedBmp;
				// The new bitmap is taken and filled under the lock. The old one goes back to the
				// pool only after the lock is released.
				synchronized (zoomedMapBmpLock) {
				    oldZoomedBmp = zoomedMapBmp;
					zoomedMapBmp = tempBmpPool.pullOrCreateBitmap(width, height);
					mapComponent.copyMapIntoBitmap(zoomedMapBmp);
				}
				if(oldZoomedBmp != null) {
				    tempBmpPool.pushBitmap(oldZoomedBmp);
				}
				synchronized (zoomTaskLock) {
					zoomTask = new ZoomAnimationTask(scaleAnimation);
					zoomTask.start();
				}
			}
		}
	}

    @Override
    protected void recycleTool() {
        try {
            super.recycleTool();
            // super.recycleTool runs first, and the finally block returns the bitmap to the pool
            // even if stopping the task throws.
            synchronized (zoomTaskLock) {
                if (zoomTask != null) {
                    zoomTask.cancel();
                    // cancel sets the flag the loop polls, and interrupt cuts short a pending
                    // sleep.
                    if(zoomTask.isAlive() && !zoomTask.isInterrupted()) {
                        zoomTask.interrupt();
                    }
                    zoomTask = null;
                }
            }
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
        return DrawMapInBackgroundMode.DO_NOT_DRAW;
    }

    private class ZoomAnimationTask extends Thread {

		private boolean cancelled = false;
		private ScaleAnimation scaleAnimation;
		
		public ZoomAnimationTask(ScaleAnimation scaleAnimation) {
			this.scaleAnimation = scaleAnimation; 
		}
		
		public void cancel() {
			if (!this.cancelled) {
				this.cancelled = true;
				if (!scaleAnimation.hasEnded()) {
					scaleAnimation.cancel();
				}
			}
		}

		@Override
		public void run() {
			try {
				// The animation is fed a synthetic clock that advances 30 ms per sleep rather than
				// real time, so the 240 ms animation spans about eight such steps.
				int clockTime = 1;
				scaleAnimation.start();
				Transformation trans = new Transformation();
				while (!this.cancelled && !scaleAnimation.hasEnded()) {
					if (isRecycled()) {
						return;
					}
					clockTime += zoomStepTime;
					try {
						Thread.sleep(zoomStepTime);
					} catch (InterruptedException ex) {
						Log.e(tag, "InterruptedException: " + ex.toString());
						return;
					}
					if (this.cancelled) {
						// continue goes back to the loop condition, which now exits because
						// cancelled is true.
						continue;
					}
					scaleAnimation.getTransformation(clockTime, trans);
					// The matrix is replaced before the ended check, so the final scale is kept
					// even on the break.
					zoomMatrix = trans.getMatrix();
					if (scaleAnimation.hasEnded()) {
						break;
					}
					// A redraw is requested only if recycling has not cancelled the task in the
					// meantime.
					synchronized (zoomTaskLock) {
						if (!this.cancelled) {
							invalidateMapView();
						}
					}
				}
				MapComponent mapComponent = getMapComponent();
				if (!this.cancelled) {
				    mapComponent.cancelTasksFromQueue();
                    // For example, index 5 with offset -1 becomes 4.
                    int newScaleIndex = scaleIndex + scaleIndexOffset;
                    mapComponent.setScaleIndex(newScaleIndex);
					synchronized (zoomTaskLock) {
						// Cancellation is checked again, because recycling may have run while the
						// scale index was being set.
						if (this.cancelled) {
							return;
						}
					}
					synchronized (zoomedMapBmpLock) {
						if(zoomedMapBmp!= null) {
							// The last scaled copy is drawn into the map buffer using the final
							// matrix.
							mapComponent.drawBitmapOnMapBuffer(zoomedMapBmp, zoomMatrix);				
						}
					}
				}
			} finally {
				// finish runs on every path, including cancellation, recycling and an interrupt.
				finish();
			}
		}
	}
}
