package pl.com.norveno.android.mapview.maptools;

/**
 * A tool that changes the map view, started and queued by MapToolExecutor.
 */
public interface NavigationMapTool extends MapTool {
	
	MapToolType getToolType();
	
	DrawMapInBackgroundMode getDrawMapInBackgroundMode();
	
	/**
	 * Control if tool should pause all loading tasks before execution.
	 * @return truth of execution pausing of loading tiles tasks.
	 */
	boolean shouldPauseTasksBeforeExecution();
	
}
