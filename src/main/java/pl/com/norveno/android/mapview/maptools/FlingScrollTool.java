/*
 * Scrolls the map with the momentum of a fling gesture. executeTool cancels queued map tasks,
 * creates a Scroller and starts a background thread. That thread steps the scroller every few
 * milliseconds and moves the map by the distance covered since the previous step, then redraws. A
 * touch-down or recycleTool sets the shared cancelled flag and forces the scroller to finish,
 * which ends the loop. The thread always calls finish() when it exits.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Tool do przesuwania mapy z predkoscia gestu ( fling ). 
 */

public class FlingScrollTool
extends NavigationMapToolBase
implements View.OnTouchListener {
    

    private static final boolean DEBUG = false;
    
    /**
     * Pause between animation steps, 18 ms, which gives about 55 map moves per second.
     */
    private static final int FLING_STEP_TIME = 6 * 3;
    
    /**
     * Starting fling velocity handed to Scroller.fling, which measures it in pixels per second.
     */
    private Point velocityVector;
    private FlingAnimationTask flingTask;
    /**
     * Set once and never reset. Both the animation thread and onTouch check it to stop.
     */
    private boolean cancelled = false;
    private Scroller scroller = null;

    /**
     * Tworzy tool przesuwania FLing'iem z podanym wektorem predkosci.
     */
    public FlingScrollTool( Point velocityVector ) {
        super(MapToolType.PAN);
        this.flingTask = null;
        this.velocityVector = velocityVector;
    }
    
    
    /**
     * The flag is set before the lock is taken. Forcing the scroller to finish makes
     * computeScrollOffset return false, so the animation loop ends at its next check.
     */
    protected void cancelTool() {
        cancelled = true;
        synchronized (this) {        
            if (scroller!=null) {
                if ( !scroller.isFinished() ){
                    scroller.forceFinished(true);
                } 
            }
        }
        
    }

    @Override
    protected void executeTool() {
        synchronized (this) {
            // Queued map tasks are dropped before the fling starts moving the map.
            getMapComponent().cancelTasksFromQueue();
            scroller = new Scroller(getMapComponent().getAppContext());
            flingTask = new FlingAnimationTask(); 
            flingTask.start();
        }
    }
    
    @Override
    public boolean isNavigationToolAllowed(MapToolType toolType) {
        // Reaguje na wszystko, prócz: SCROLL_TOUCH, PAN
        return !toolType.isFlagInMask(
                MapToolType.createMask(
                    MapToolType.SCROLL_TOUCH,
                    MapToolType.PAN));
    }
    

    @Override
    protected void recycleTool() {
        // Cancelling first stops the loop; interrupting then wakes a thread that is sleeping
        // between steps, and its catch block returns.
        cancelTool();
        synchronized (this) {
            if ( flingTask != null ) {
                if ( flingTask.isAlive() && !flingTask.isInterrupted() ){
                    flingTask.interrupt();
                    
                }
                flingTask = null;
            }
        }
        
    }
    
    /**
     * Odpowiada za poruszaniem mapa ekranu za pomoca efektu FLing
     */
    private class FlingAnimationTask extends Thread {

        @Override
        public void run() {
            try {
                if ( isRecycled() || cancelled) {
                    return;
                }
                    
                    MapComponent mapComponent = getMapComponent();
                    
                    int screenWidth = mapComponent.getMapViewSettings().canvasWidth;
                    int screenHeight = mapComponent.getMapViewSettings().canvasHeight;
        
                    
                    // The fling starts at 0,0 and total travel is capped at 1.5 screens each way;
                    // on a 1080 px wide canvas x stays within -1620..1620.
                    scroller.fling(0, 0, velocityVector.x, velocityVector.y, 
                        (int)(-1.5f * screenWidth), (int)(1.5f * screenWidth), 
                        (int)(-1.5f * screenHeight), (int)(1.5f * screenHeight));     
    
                    final Point currentOffset = new Point(0, 0);
                    final Point moveOffset = new Point();
    
                    // Push animation
                    while ( scroller != null && scroller.computeScrollOffset() ) {   
                        try {
                            sleep(FLING_STEP_TIME);
                        } catch (InterruptedException e) {
                            Log.e(tag, "run(): " + e.getMessage());
                            return;
                        }
                        if ( isRecycled() || cancelled) {
                            return;
                        } 
                        
                        // Only the change since the last step is applied. For example, currX
                        // moving from 30 to 40 shifts the map by 10 px, and currentOffset then
                        // holds the 40 px applied so far.
                        moveOffset.set(
                                scroller.getCurrX() - currentOffset.x,
                                scroller.getCurrY() - currentOffset.y );
                        
                        mapComponent.moveMapOnScreen(moveOffset.x, moveOffset.y);
                        invalidateMapView(); 
                        currentOffset.x += moveOffset.x;
                        currentOffset.y += moveOffset.y;
                    }
    

                    // Draw final position on canvas.
                    if ( !isRecycled() && !cancelled) {
                        // Applies any remaining distance between the last applied offset and the
                        // scroller's final position.
                        moveOffset.set(
                                scroller.getCurrX() - currentOffset.x,
                                scroller.getCurrY() - currentOffset.y);
                        
                        mapComponent.moveMapOnScreen(moveOffset.x, moveOffset.y);
                        invalidateMapView();                    
                    }
                
            } finally {
                // Runs on every exit path, including early returns on cancel, recycle or
                // interrupt, so the tool is always finished.
                finish();
            }
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Once the tool is cancelled or recycled, it returns false so the touch can be handled
        // elsewhere.
        if (isRecycled() || cancelled){
            return false;
        }
        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN: {
            stopFlingScroll();
            break;
        }
        }

        // All other touch events are consumed while the fling is active.
        return true;        
    
    }
    
    private void stopFlingScroll() {
        this.cancelTool();
    }
}
