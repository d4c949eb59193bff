/*
 * Scrolls the map by a fixed screen distance with a Scroller animation on a background thread.
 * executeTool clears the component's task queue, creates the Scroller and starts the task. Every
 * 30 ms the task moves the map by the difference between the Scroller's current position and the
 * offset already applied. The scroller and scrollTask fields are read and changed only while
 * holding the tool's monitor, but the map move itself happens outside the lock. finish() runs on
 * every exit path of the task.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Point;
import android.util.Log;
import android.widget.Scroller;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Narzędzie do scrollowania mapy na obrazie ekranu.
 */
public class ScrollScreenTool extends NavigationMapToolBase {

	private static final boolean DEBUG = false;
	private static final int scrollStepTime = 30;
	private static final int durationMillisDefault = 4 * 60;
	/**
	 * Wektor translacji. <br/>
	 * Dodatnie liczby oznaczają przesunięcie w prawo (x) i w dół (y).
	 */
	private final Point distanceOnScreen;
	private Scroller scroller = null;
	private ScrollAnimationTask scrollTask = null;

	public ScrollScreenTool(float distanceX, float distanceY) {
	    super(MapToolType.SCROLL_TOUCH);
		// The float distances are truncated to int, so 12.9 becomes 12 and -3.7 becomes -3.
		this.distanceOnScreen = new Point((int) distanceX, (int) distanceY);
	}

    protected void cancelTool() {
		synchronized (this) {
			if(this.scroller != null && !this.scroller.isFinished()) {
				// After forceFinished, the next computeScrollOffset returns false. The task then
				// leaves its loop and applies only its final step.
				this.scroller.forceFinished(true);
			}
		}
    }
	
	@Override
	protected void recycleTool() {
		this.cancelTool();
		synchronized (this) {
			if(this.scroller != null) {
				// With scroller set to null, the task returns at its next locked check.
				this.scroller = null;
				if(this.scrollTask != null) {
					if(this.scrollTask.isAlive() && !this.scrollTask.isInterrupted()) {
						this.scrollTask.interrupt();
					}
					this.scrollTask = null; 
				}
				
			}
		}
	}

    @Override
	protected void executeTool() {
		synchronized (this) {
			this.getMapComponent().cancelTasksFromQueue();
			this.scroller = new Scroller(this.getMapComponent().getAppContext());
			scrollTask = new ScrollAnimationTask();
			scrollTask.start();
		}
	}

	private class ScrollAnimationTask extends Thread {

		@Override
		public void run() {
			try {
				synchronized (ScrollScreenTool.this) {
					if (ScrollScreenTool.this.isRecycled() || scroller == null) {
						return;
					}
					scroller.startScroll(0, 0, distanceOnScreen.x, distanceOnScreen.y, durationMillisDefault);
				}

				Point currentOffset = new Point(0, 0);
				Point moveOffset = new Point();
				boolean tmpShouldWorkOnScroller = false;
				MapComponent mapComponent = ScrollScreenTool.this.getMapComponent();

				while (!ScrollScreenTool.this.isRecycled()) {
					try {
						Thread.sleep(scrollStepTime);
					} catch (InterruptedException ex) {
						Log.e(tag, "InterruptedException: " + ex.getMessage());
						return;
					}

					synchronized (ScrollScreenTool.this) {
						if (ScrollScreenTool.this.isRecycled() || scroller == null) {
							return;
						}

						// computeScrollOffset returns false once the Scroller has finished. That
						// ends the stepping loop.
						tmpShouldWorkOnScroller = !scroller.computeScrollOffset();
						
						if(tmpShouldWorkOnScroller){
							break; // etap pierwszy; przechodzi do etapu drugiego awaryjnie
						}

						// The Scroller reports an absolute offset, so only the part not yet
						// applied is moved. For example, Scroller at (50,20) with (30,12) already
						// applied gives a move of (20,8).
						moveOffset.set(scroller.getCurrX() - currentOffset.x, scroller.getCurrY() - currentOffset.y);

					} /* koniec synchronized */

					mapComponent.moveMapOnScreen(moveOffset.x, moveOffset.y);
					currentOffset.x += moveOffset.x;
					currentOffset.y += moveOffset.y;
					
					ScrollScreenTool.this.invalidateMapView();
				}

				// dokończenie przesunięcia do końcowej pozycji scrollera
				synchronized (ScrollScreenTool.this) {
					if (ScrollScreenTool.this.isRecycled() || scroller == null) {
						return;
					}
					// The remaining delta up to the Scroller's final reported position is applied
					// once, after the loop.
					moveOffset.set(scroller.getCurrX() - currentOffset.x, scroller.getCurrY() - currentOffset.y);
				}
				mapComponent.moveMapOnScreen(moveOffset.x, moveOffset.y);
				ScrollScreenTool.this.invalidateMapView();
			} finally {
				// This runs even after the early returns for recycling or an interrupt.
				ScrollScreenTool.this.finish();
			}

		}
	}
}
