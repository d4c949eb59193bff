/*
 * Base for navigation tools that keeps the tool type fixed at construction. It supplies defaults
 * that subclasses may override: draw the background map from the memory cache, and pause loading
 * tasks before execution.
 */
package pl.com.norveno.android.mapview.maptools;

public abstract class NavigationMapToolBase extends MapToolBase implements NavigationMapTool
{
	private final MapToolType toolType;

	protected NavigationMapToolBase(MapToolType toolType) {
		this.toolType = toolType;
	}
	
	/*
	 * NavigationMapTool
	 */
	
	@Override
	public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
		return DrawMapInBackgroundMode.DRAW_FROM_MEM_CACHE;
	}

	@Override
	public final MapToolType getToolType() {
		return toolType;
	}

	@Override
	public boolean shouldPauseTasksBeforeExecution() {
		return true;
	}


}
