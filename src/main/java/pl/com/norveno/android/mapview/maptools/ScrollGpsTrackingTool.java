/*
 * Animates the map centre from where it is now to a fixed target point, on a background thread.
 * executeTool records the vector from the current centre to the target and starts the task. The
 * task runs an android Scroller from 0 to 100 over durationMillis and, at each step, puts the
 * centre at the target minus the remaining fraction of that vector. If the animation ends without
 * being cancelled or recycled, the centre is set exactly onto the target. cancelTool only raises a
 * flag that the loop polls, and every centre change first checks isRecycled.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.util.Log;
import android.widget.Scroller;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Narzędzie do scrollowania mapy na obrazie ekranu.
 */
public class ScrollGpsTrackingTool extends NavigationMapToolBase {

	private static final boolean DEBUG = false;
	private static final int scrollStepTime = 40;
	private static final int maxProgressValue = 100;
	/**
	 * 4 * 60 gives a default of 240 ms.
	 */
	private static final int durationMillisDefault = 4 * 60;
	private int durationMillis = durationMillisDefault;
	/**
	 * Wektor translacji mapy na ekranie.
	 */
	private MapPoint vectorToTarget;
	private ScrollMapAnimationTask scrollTask = null;
	private final MapPoint targetPoint;

	public ScrollGpsTrackingTool(double xTarget, double yTarget) {
	    super(MapToolType.SCROLL_MAP);
		this.targetPoint = new MapPoint(xTarget, yTarget);
	}
	
	/**
	 * Ustawianie czasu trwania animacji w milisekundach. <br/>
	 * Domyślny czas trwania animacji to durationMillisDefault (240 milisekund). <br/>
	 * Parametr musi być większy niż zero.
	 * 
	 * @param value
	 */
	public void setDurationMillis(int value) {
		// Zero and negative durations are rejected, so the Scroller always gets a positive
		// duration.
		if (value <= 0) {
			throw new IllegalArgumentException("Duration milliseconds must be greater than zero.");
		}
		this.durationMillis = value;
	}

    protected void cancelTool() {
		// Only a thread that has not terminated and has not already been cancelled gets the flag
		// set.
		if(scrollTask != null 
				&& scrollTask.getState() != Thread.State.TERMINATED
				&& !scrollTask.isCancelled()){
			scrollTask.cancel();		
		}
    }

    @Override
    public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
        return DrawMapInBackgroundMode.FULL_DRAW;
    }

	@Override
	protected void executeTool() {
		MapPoint mapCenter = getMapComponent().getMapCenter(); 
		// Vector from the current centre to the target. For example, centre (10,20) and target
		// (40,60) give (30,40), so at factor 1.0 the computed centre equals the starting centre.
		this.vectorToTarget = new MapPoint(this.targetPoint.x - mapCenter.x, this.targetPoint.y - mapCenter.y);
		this.scrollTask = new ScrollMapAnimationTask();
		this.scrollTask.start();
	}
	
	@Override
	protected void recycleTool() {
		this.cancelTool();
		if(this.scrollTask != null) {
			this.scrollTask = null; 
		}
	}

    @Override
    public boolean shouldPauseTasksBeforeExecution() {
        return false;
    }
	
	private void setMapCenterToTargetPoint() {
		// Once the tool is recycled, the map component is no longer touched.
		if (!this.isRecycled()) {
			this.getMapComponent().setMapCenter(targetPoint);
			this.invalidateMapView();
		}
	}
	
	private void setMapCenterToTargetPointWithFactor(double vectorFactor) {
		if (!this.isRecycled()) {
			// The centre is the target minus the remaining share of the vector. Factor 0 lands
			// exactly on the target.
			double xNew = this.targetPoint.x - (this.vectorToTarget.x * vectorFactor);
			double yNew = this.targetPoint.y - (this.vectorToTarget.y * vectorFactor);
			MapComponent mc = this.getMapComponent();
			// The view is redrawn only when centerMapTo returns true.
			if (mc != null && mc.centerMapTo(xNew, yNew)) {
				this.invalidateMapView();
			}
		}
	}

	private class ScrollMapAnimationTask extends Thread {

		private static final int OK_RESULT = 0;
		private static final int CANCELLED_RESULT = 1;
		private static final int RECYCLED_RESULT = 2;

		private boolean cancelled = false;
		private int result = -1;

		public void cancel() {
			this.cancelled = true;
		}

		public int getResult() {
			return this.result;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}

		@Override
		public void run() {
			Scroller scroller = null;
			// The recycled check and the Scroller creation are done together. If there is no
			// component or no context, scroller stays null, the loop is skipped and the code falls
			// through to the final jump onto the target.
			synchronized (this) {
				if (ScrollGpsTrackingTool.this.isRecycled()) {
					this.result = RECYCLED_RESULT;
					return;
				}
				MapComponent component = ScrollGpsTrackingTool.this.getMapComponent();
				if (component != null) {
					Context ctx = component.getAppContext();
					if (ctx != null) {
						scroller = new Scroller(ctx);
					}
				}
			}
			
			if (scroller != null) {
				// Only the x coordinate, moving from 0 to 100, is read as progress. The y movement
				// is ignored.
				scroller.startScroll(0, 0, maxProgressValue, maxProgressValue, durationMillis);
			}
			int lastProgressValue = 0;
			// The loop stops on cancellation, on the Scroller finishing, or once progress reaches
			// 100.
			while (scroller != null && 
					!this.cancelled && 
					!scroller.isFinished() &&
					lastProgressValue < maxProgressValue) {
				try {
					// With steps of 40 ms, the default 240 ms animation gives about six position
					// updates.
					Thread.sleep(scrollStepTime);
				} catch (InterruptedException ex) {
					Log.w(tag, "InterruptedException: " + ex.getMessage());
					// An interrupt only leaves the loop. Unless the tool is recycled or cancelled,
					// the result is still OK and the centre jumps to the target.
					break;
				}
				if (ScrollGpsTrackingTool.this.isRecycled()) {
					break;
				}
				if (scroller == null || scroller.computeScrollOffset()) {
					int progressValue = scroller.getCurrX();
					// The map is moved only when progress has changed, which avoids repeated
					// identical redraws.
					if (lastProgressValue != progressValue) {
						lastProgressValue = progressValue;
						
						/** Powyższe liczy postęp animacji (wysunięcia ekranu na zewnątrz mapy). <br/>
						 * Aby obliczyć położenie targetPoint na ekranie trzeba odjąć postęp animacji na całej długości (maxProgressValue).  
						 */
						double vectorFactor = ((double)(maxProgressValue - lastProgressValue)) * 1 / (double)maxProgressValue;
						ScrollGpsTrackingTool.this.setMapCenterToTargetPointWithFactor(vectorFactor);
					}
				} else {
					break;
				}
			} /* END OF WHILE */
			
			if (ScrollGpsTrackingTool.this.isRecycled()) {
				this.result = RECYCLED_RESULT;
				return;
			} 
			if (this.isCancelled()) {
				this.result = CANCELLED_RESULT;
				return;
			}
			
			this.result = OK_RESULT;
			// The final jump covers any rounding left by the last step, or the case where no step
			// ran at all.
			ScrollGpsTrackingTool.this.setMapCenterToTargetPoint();
		}
	}
}
