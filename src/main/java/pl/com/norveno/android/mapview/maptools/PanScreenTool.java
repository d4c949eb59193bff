/*
 * Pans the map by following a single finger. The constructor records a start point and a first
 * move point, and executeTool applies that first move. Each later single-pointer ACTION_MOVE
 * shifts the map by the offset from the previous point, divided by the slow-down factor. A lifted
 * finger, a second pointer or a jump over 250 px stops and finishes the tool. touchHandling,
 * guarded by synchronizing on the tool, marks the span between execute and stop.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;

public class PanScreenTool extends NavigationMapToolBase implements View.OnTouchListener {

	static final boolean DEBUG = false;
	
	/**
	 * A divisor of 1 passes finger offsets unchanged. The factor must not be zero, since every
	 * offset is divided by it.
	 */
	public static final int NO_SLOW_DOWN_FACTOR = 1;
	
	private Point prevMovePoint;
	private Point firstMovePoint;
	private int moveSlowDownFactor;
	private boolean touchHandling = false;

	/**
	 * Constructor of {@code PanScreenTool}.
	 * @param startPoint start point in move.
	 * @param firstMovePoint first point the map is moved to.
	 * @param moveSlowDownFactor divisor applied to every move offset.
	 */
	public PanScreenTool(Point startPoint, Point firstMovePoint, int moveSlowDownFactor) {
		super(MapToolType.PAN);

		prevMovePoint = new Point(startPoint);
		this.firstMovePoint = new Point(firstMovePoint);
		this.moveSlowDownFactor = moveSlowDownFactor;
	}
	
	/*
	 * MapToolBase
	 */

	@Override
	protected void executeTool() {
		// Enables touch handling and makes the first move, from the start point to firstMovePoint,
		// under the same monitor that doPanScreen and stopPanTool use.
		synchronized (this) {
			touchHandling = true;
			getMapComponent().cancelTasksFromQueue();
			doPanScreen(firstMovePoint);
		}
	}

	@Override
	protected void finishTool() {
		super.finishTool();
	}
	
	@Override
	public boolean isNavigationToolAllowed(MapToolType toolType) {
		return true;
	}

	@Override
	protected void recycleTool() {
		touchHandling = false;
	}

	/*
	 * OnTouchListener
	 */

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		if (!isRecycled()) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
	
			case MotionEvent.ACTION_MOVE:
				
				if (event.getPointerCount() == 1) {
					
					doPanScreen(new Point((int) event.getX(0), (int) event.getY(0)));
					result = true;
				} else {
					// A second pointer ends the pan.
					stopPanTool();
				}
				break;
	
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				stopPanTool();
				break;
			}
		}
		return result;
	}

	/*
	 * Service
	 */

	private void doPanScreen(Point eventPoint) {
		if (!isRecycled()) {
			synchronized (this) {
				if (touchHandling) {
					// A jump of more than 250 px from the previous point stops the tool instead of
					// moving the map.
					if (GeometryUtility.distance(eventPoint, prevMovePoint) <= 250) {
						// Offsets point from the new position back to the previous one and
						// truncate toward zero. For example, prev (100,100), event (90,120) and
						// factor 2 give moveX 5 and moveY -10.
						int moveX = (prevMovePoint.x - eventPoint.x) / moveSlowDownFactor;
						int moveY = (prevMovePoint.y - eventPoint.y) / moveSlowDownFactor;
						
						MapComponent mapComponent = getMapComponent();
						mapComponent.cancelTasksFromQueue();
						mapComponent.moveMapOnScreen(moveX, moveY);
						// Advancing the reference point makes each move relative to the last
						// event, not to the start.
						prevMovePoint = new Point(eventPoint); 
						invalidateMapView();
					} else {
						// Touch jumped too far (withdrawn finger) - finishing pan tool to protect against double events
						stopPanTool();					
					}
				}
			}
		}
	}
	
	private void stopPanTool() {
		synchronized (this) {
			// The flag makes stopping happen once, so finish runs a single time even when an up
			// event and a far jump both arrive.
			if (touchHandling) {
				touchHandling = false;
				finish();
			}
		}
	}

}
