/*
 * Runs map tools on a MapComponent. It holds at most one custom tool and one navigation tool at a
 * time, plus a queue of navigation tools that start one after another. Each started tool gets a
 * status listener. When a tool reports FINISHED, the executor detaches it and clears its slot; for
 * a navigation tool it also resumes paused tasks, redraws and starts the next queued tool. The
 * custom tool can veto navigation tool types, and the running navigation tool can veto newer ones.
 * Touch events, activity results and map view changes are forwarded to the running tools.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.content.StartableComponent;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

public class MapToolExecutor extends StartableComponentBase implements View.OnTouchListener {

	static final boolean DEBUG = false;
	static final String TAG = MapToolExecutor.class.getSimpleName();
	
	private final MapComponent mapComponent;
	private final boolean recycled = false;
	
	/**
	 * Guards both executing-tool slots and the queue. It is reentrant, so popFirstTool and
	 * removeAllToolsToExecute can lock again while their caller already holds it.
	 */
	private final ReentrantLock toolsLock = new ReentrantLock();
	
	private CustomMapTool executingCustomTool = null;
	private NavigationMapTool executingNavigationTool = null;

	public boolean isRecycled() {
		return recycled;
	}
	
	/**
	 * Navigation tools waiting to run, with the next one at index 0. Each batch call replaces the
	 * whole queue, and each FINISHED navigation tool pulls the next one.
	 */
	private ArrayList<NavigationMapTool> toolsToExecute;

	private final MapComponent.OnMapViewChangeListener onMapViewChangeListener =
		new MapComponent.OnMapViewChangeListener() {
			
			@Override
			public void onMapViewChange(MapView mapView) {
				// Keeps the running custom tool's toolbar items on whichever map view the
				// component switches to; a null view is ignored.
				if (mapView != null) {
					toolsLock.lock();
					try {
						if (executingCustomTool != null) {
							executingCustomTool.addMapToolbarItems(mapView);						
						}
					} finally {
						toolsLock.unlock();
					}
				}
			}
		};
	
	private final MapTool.OnStatusChangeListener customToolStatusChangeListener =
		new MapTool.OnStatusChangeListener() {
			
			@Override
			public void onStatusChange(MapTool activator) {
				if (activator.getStatus() == MapToolStatus.FINISHED) {
					removeMapToolHandling(activator);

					// Only the tool still in the slot clears it, so a FINISHED report from a
					// replaced tool cannot empty its successor's slot.
					if (activator == executingCustomTool) {
						toolsLock.lock();
						try {
							executingCustomTool = null;
						} finally {
							toolsLock.unlock();
						}
						mapComponent.invalidateMapView();
					}
				}
			}
		};
		
	private final MapTool.OnStatusChangeListener navigationToolStatusChangeListener =
		new MapTool.OnStatusChangeListener() {
			
			@Override
			public void onStatusChange(MapTool activator) {
				if (activator.getStatus() == MapToolStatus.FINISHED) {
					removeMapToolHandling(activator);

					toolsLock.lock();
					try {
						// A tool that was already replaced returns here, so its late FINISHED
						// report neither resumes tasks nor starts the next queued tool.
						if (executingNavigationTool == activator) {
							executingNavigationTool = null;
						} else {
							return;
						}

						releaseExecutingNavigationTool((NavigationMapTool) activator);
					} finally {
						toolsLock.unlock();
					}
					// Called after unlocking, with the slot cleared above as executeFirstTool
					// requires. This chains the queue: with [B, C] queued, A finishing starts B,
					// and B finishing starts C.
					executeFirstTool();
				}
			}


		};

	/*
	 * CONSTRUCTORS
	 */

	/**
	 * Constructor of {@code MapToolExecutor}.
	 * @param mapComponent {@code MapComponent} instance.
	 * @throws IllegalArgumentException if {@code mapComponent} is <code>null</code>
	 * value.
	 */
	public MapToolExecutor(MapComponent mapComponent) {
		if (mapComponent == null)
			throw new IllegalArgumentException("Map component cannot be null value!");
		this.mapComponent = mapComponent;
		
		toolsToExecute = new ArrayList<NavigationMapTool>();
		mapComponent.registerOnMapViewChangeListener(onMapViewChangeListener);
	}
	
	public CustomMapTool getExecutingCustomTool() {
		return executingCustomTool;
	}
	
	public NavigationMapTool getExecutingNavigationTool() {
		return executingNavigationTool;
	}
	
	public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
		toolsLock.lock();
		try {
			// Activity results go only to the custom tool.
			if (executingCustomTool != null) {
				executingCustomTool.onParentActivityResult(requestCode, resultCode, data);				
			}
		} finally {
			toolsLock.unlock();
		}
	}
	
	/**
	 * Executing of the {@code tool}. If another tool is executing and can be replaced,
	 * it is finished and replaced with new {@code tool}.
	 * @param tool Tool to execute.
	 * @return State of execution. <code>true</code> if the {@code tool} is executing otherwise
	 * <code>false</code> representing that is not executing. 
	 */
	public boolean executeCustomTool(CustomMapTool tool) {
		toolsLock.lock();
		try {
			if (executingCustomTool != null) {
				// The running custom tool decides: true finishes and replaces it, while false
				// rejects the new tool and leaves the running one in place.
				boolean executingToolNeedToBeFinished = executingCustomTool.canBeReplacedByCustomTool(tool);
				if (executingToolNeedToBeFinished) {
					// Detaching before finish keeps the old tool's FINISHED report away from
					// customToolStatusChangeListener.
					removeMapToolHandling(executingCustomTool);
					executingCustomTool.finish();
				} else {
					Log.w(TAG, String.format("Custom tool (%s) execution is not allowed while "
							+ "custom tool (%s) is executing.",
							tool.getClass().getSimpleName(),
							executingCustomTool.getClass().getSimpleName()));
					return false;
				}
			}

			executingCustomTool = tool;
			if (tool instanceof StartableComponent) {
				addStartableComponent((StartableComponent) tool);
			}
		} finally {
			toolsLock.unlock();
		}
		
		// The listener is attached before execute, so a FINISHED status set during execute is
		// still seen.
		tool.setOnStatusChangeListener(customToolStatusChangeListener);
		tool.execute(mapComponent);
		return true;
	}
	
	public boolean executeNavigationTool(NavigationMapTool tool) {
		if (tool == null)
			throw new IllegalArgumentException("Tool cannot be a null value!");
		return executeNavigationToolsArray(new NavigationMapTool[] {tool});
	}
	
	public boolean executeNavigationTools(NavigationMapTool[] tools) {
		if (tools == null) {
			throw new IllegalArgumentException("Tools cannot be a null value!");
		} else if (tools.length == 0) {
			// An empty batch changes nothing: the queue and the running tool stay as they are.
			return false;
		}
		return executeNavigationToolsArray(tools);
	}
	
	public boolean isToolTypeEnabled(MapToolType toolType) {
		toolsLock.lock();
		try {
			// A custom tool vetoes first; with neither tool running, every type is enabled.
			if (executingCustomTool != null) {
				if (!executingCustomTool.isNavigationToolAllowed(toolType)) {
					return false;
				}
			}
			
			if (executingNavigationTool == null) {
				return true;
			} else {
				return executingNavigationTool.isNavigationToolAllowed(toolType);
			}
		} finally {
			toolsLock.unlock();
		}
	}
	
	private boolean executeNavigationToolsArray(NavigationMapTool[] tools) {
		toolsLock.lock();
		try {			
			// Every tool in the batch is checked before anything changes, so one refused tool
			// rejects the whole batch and leaves the queue and the running tool untouched.
			for (NavigationMapTool tool : tools) {
				if (executingCustomTool != null) {
					if (!executingCustomTool.isNavigationToolAllowed(tool.getToolType())) {
						Log.w(TAG, String.format("Navigation tool (%s) execution is not allowed while "
								+ "custom tool (%s) is executing.",
								tool.getClass().getSimpleName(),
								executingCustomTool.getClass().getSimpleName()));
						return false;
					}
				}
				if (executingNavigationTool != null) {
					if (!executingNavigationTool.isNavigationToolAllowed(tool.getToolType())) {
						Log.w(TAG, String.format("Navigation tool (%s) execution is not allowed while "
								+ "navigation tool (%s) is executing.",
								tool.getClass().getSimpleName(),
								executingNavigationTool.getClass().getSimpleName()));
						return false;
					}
				}
			}

			
			removeAllToolsToExecute();
			// Inserting at index 0 from the end keeps array order: [A, B, C] adds C, then B, then
			// A, giving [A, B, C] with A next.
			for (int i = tools.length-1; i >= 0; --i) {
				NavigationMapTool tool = tools[i];
				toolsToExecute.add(0, tool);
			}
			
			// The running tool passed the checks above, so it is replaced. Its slot is cleared and
			// its listener detached before finish, then tasks are resumed and the view redrawn.
			if (executingNavigationTool != null) {
				NavigationMapTool oldTool = executingNavigationTool;
				executingNavigationTool = null;
				
				oldTool.setOnStatusChangeListener(null);
				oldTool.finish();
				
				releaseExecutingNavigationTool(oldTool);
			}
		} finally {
			toolsLock.unlock();
		}
		// Runs outside the lock and starts the first tool of the new queue; the return value says
		// whether one started.
		return executeFirstTool();
	}
	
	private boolean executeFirstTool() {
		NavigationMapTool tool;
		toolsLock.lock();
		try {
			// Callers must empty the slot first, and both callers set it to null before calling.
			if (executingNavigationTool != null) {
				throw new IllegalStateException(String.format("Navigation tool is still executing: %s",
						executingNavigationTool.getClass().getSimpleName()));
			}
			
			tool = popFirstTool();
			if (tool == null) {
				return false;
			}
			
			executingNavigationTool = tool;
		} finally {
			toolsLock.unlock();
		}

		// Tasks paused here are resumed in releaseExecutingNavigationTool when the tool finishes
		// or is replaced.
		if (tool.shouldPauseTasksBeforeExecution()) {
			mapComponent.pauseTasksFromQueue();
		}

		// Panning and touch-scrolling tools switch off GPS tracking while localization is on.
		// isFlagInMask is true when the type's bit is in the PAN | SCROLL_TOUCH mask.
		if (tool.getToolType().isFlagInMask(
				MapToolType.PAN.flag | MapToolType.SCROLL_TOUCH.flag)) {
			
			if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
				mapComponent.getGpsComponent().setTrackingEnabled(false);
			}
		}
		
		tool.setOnStatusChangeListener(navigationToolStatusChangeListener);
		tool.execute(mapComponent);
		return true;
	}
	
	private NavigationMapTool popFirstTool() {
		toolsLock.lock();
		try {
			if (toolsToExecute.size() == 0)
				return null;
			else
				return toolsToExecute.remove(0);
		} finally {
			toolsLock.unlock();
		}
	}
	
	private void removeAllToolsToExecute() {
		toolsLock.lock();
		try {
			// Queued tools never started, so each Recyclable one is recycled as it is dropped.
			for (int i = toolsToExecute.size()-1; i >= 0; --i) {
				MapTool tool = toolsToExecute.remove(i);
				if (tool instanceof Recyclable) {
					((Recyclable) tool).recycle();
				}
			}			
		} finally {
			toolsLock.unlock();
		}
	}
	
	/*
	 * OnTouchListener
	 */
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		toolsLock.lock();
		try {
			// The custom tool sees each event first, then the navigation tool; the result is true
			// if either one consumed it.
			if (executingCustomTool != null && executingCustomTool instanceof View.OnTouchListener) {
				result = ((View.OnTouchListener) executingCustomTool).onTouch(v, event);
			}
			if (executingNavigationTool != null && executingNavigationTool instanceof View.OnTouchListener) {
				result |= ((View.OnTouchListener) executingNavigationTool).onTouch(v, event);
			}
		} finally {
			toolsLock.unlock();
		}
		return result;
	}
	
	/*
	 * Internals
	 */
	
	private void releaseExecutingNavigationTool(NavigationMapTool navigationTool) {
		// Resumes the queued tasks paused in executeFirstTool and redraws the map.
		mapComponent.resumeTasksFromQueue();
		mapComponent.invalidateMapView();
	}
	
	private void removeMapToolHandling(MapTool mapTool) {
		// Clearing the listener first means later status changes of this tool no longer reach the
		// executor. Startable tools are also removed from the component base.
		mapTool.setOnStatusChangeListener(null);

		if (mapTool instanceof StartableComponent) {
			removeStartableComponent((StartableComponent) mapTool);
		}
	}
	
}
