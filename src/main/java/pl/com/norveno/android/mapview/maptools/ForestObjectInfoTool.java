/*
 * Lets the user tap a forest polygon on the map and opens a details screen for it. In FOREST_INFO
 * mode, onTouch turns a short tap into a call to searchForLayerObject, which queries the layer at
 * the tapped map point and trims the hits by distance. The first remaining hit goes to
 * showSelectedRecord, which draws it on a temporary memory layer and blinks it on a background
 * task. The subarea table is then checked, and the activity built by the subclass's
 * createForestInfoActivityIntent is started. The showStarted flag blocks new taps while a lookup
 * runs, and in single-show mode the tool finishes after a failed, empty or completed lookup.
 */
package pl.com.norveno.android.mapview.maptools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.GeometryWithDataRowList;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/** MapTool pokazujący informacje o obiekcie leśnym wskazanym stuknięciem na mapie */
public abstract class ForestObjectInfoTool extends CustomMapToolBase implements View.OnTouchListener {
	static final boolean DEBUG = false;

	/**
	 * In PAN mode onTouch returns false for every event, so all gestures go to the map;
	 * FOREST_INFO lets it consume taps.
	 */
	private enum ToolMode { FOREST_INFO, PAN };

	/**
	 * Converted to map units on each search by mapOffsetFromScreenOffset, so the hit tolerance
	 * stays the same on screen at any zoom.
	 */
	private static final float screenSearchRadius = 8; //promień w pikselach, w którym szukana jest geometria
	/**
	 * The most a finger may move between down and up and still count as a tap; converted to pixels
	 * in executeTool.
	 */
	private static final float touchDownToUpToleranceDip = 8;
	/**
	 * Milliseconds after which the informational toasts are cancelled through a Handler, cutting
	 * them short.
	 */
	private static final int toastShortenDisplayTime = 650; //okres wyświetlania info na ekranie
	private static final int selectionStrokeWidthDefault = 2;
	private static final String selectionColorDefault = "#FFA040";
	private static final int selectionFillOpacityDefault = 128;
	/**
	 * Must match a vector layer name in the map schema, or setLayerTableName throws.
	 */
	private static final String layerTableNameDefault = "wydz_pol";
	private static final String idAdresColumnName = "id_adres";
	private static final String arodesIntNumColumnName = "arodes_int_num";
	private static final String fSubareaTable = "f_subarea";

	/**
	 * Zero until executeTool computes it, so before that only a motion of exactly zero counts as a
	 * tap.
	 */
	private float touchDownToUpTolerancePix;
	
	private ImageButton forestInfoImageButton = null;
	private ImageButton panImageButton = null;

	private String layerTableName = null;
	private List<GeometryWithDataRow> searchResults = null;
	private Integer selectedItemIndex = null;
	/**
	 * Compared in showSelectedRecord to decide whether the existing selection layer can be reused.
	 */
	private GeometryType selectionLayerGeometryType = null;
	private MemoryMapLayer<MultiPolygon, Object> selectionMemoryLayer = null;
	private PolygonSymbolizer selectionStylePolygon;
	
	private ToolMode toolMode = ToolMode.PAN;
	/**
	 * The value (0,0) means no tap is pending, so a press exactly at the view's origin is ignored.
	 */
	private PointF touchDownPoint = new PointF(0, 0);

	/**
	 * Set when a search starts and cleared by each outcome; onTouch ignores touches while it is
	 * true.
	 */
	private boolean showStarted = false;
	/**
	 * In single-show mode no toolbar buttons are added, FOREST_INFO is not switched on in
	 * executeTool, and the tool finishes after one lookup.
	 */
	private final boolean singleShowMode;
	
	public ForestObjectInfoTool(boolean singleShowMode) {
		this.singleShowMode = singleShowMode;
		// Fill and stroke share one colour, so the selected polygon is tinted and outlined in the
		// same hue.
		selectionStylePolygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		Fill polygonFill = new Fill();
		polygonFill.setFillColor(selectionColorDefault);
		polygonFill.setFillOpacity(selectionFillOpacityDefault);
		selectionStylePolygon.setFill(polygonFill);
		
		Stroke selectionStroke = new Stroke();
		selectionStroke.setStrokeColor(selectionColorDefault);
		selectionStroke.setStrokeWidth(selectionStrokeWidthDefault);
		selectionStylePolygon.setStroke(selectionStroke);
	}
	
	@Override 
	public boolean addMapToolbarItems(MapView targetMapView) {
		if (singleShowMode) {
			return false;
		}
		forestInfoImageButton = addImageButtonToMapToolbar(targetMapView, null, R.drawable.forest_info_tool, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setOperationMode(ToolMode.FOREST_INFO);
			}
		}, null);
		panImageButton = addImageButtonToMapToolbar(targetMapView, null, R.drawable.pan_hand, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setOperationMode(ToolMode.PAN);
			}
		}, null); 
		// Marks PAN as selected, because toolMode is still PAN when the buttons are first added.
		updateMapToolbarItems();
		return super.addMapToolbarItems(targetMapView);
	}
	
	@Override
	protected void executeTool() {
		// Runs after execute() has stored the map component, which the schema lookup inside this
		// call needs; an unknown table name stops the tool here with IllegalArgumentException.
		setLayerTableName(layerTableNameDefault);
		// For example, 8 dip on a screen with density 2.0 gives a tolerance of 16 px.
		touchDownToUpTolerancePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, touchDownToUpToleranceDip, getMapComponent().getAppContext().getResources().getDisplayMetrics());
		super.executeTool();
		if (!singleShowMode) {
			setOperationMode(ToolMode.FOREST_INFO);
		}
	}
	
	@Override
	public boolean isNavigationToolAllowed(MapToolType navTool) {
		return true;
	}

	@Override 
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (toolMode != ToolMode.FOREST_INFO || isRecycled()) {
			return false;
		}
		if (showStarted) {
			return false;
		}
		// A second pointer cancels the pending tap, so pinch gestures never start a lookup.
		if (motionEvent.getPointerCount()>1){
			touchDownPoint.set(0, 0);
			return false;
		} else {
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownPoint.set(motionEvent.getX(), motionEvent.getY());
					// Consuming the down event keeps this listener receiving the rest of the
					// gesture.
					return true;
				case MotionEvent.ACTION_UP:
					if (!touchDownPoint.equals(0, 0)) {
						// Example: with a 16 px tolerance, down at (100,100) and up at (110,110)
						// gives about 14.1 px, so a lookup runs at the down point, not the up
						// point.
						double moveDistance = GeometryUtility.distance(touchDownPoint.x, touchDownPoint.y, motionEvent.getX(), motionEvent.getY());
						try {
							if (moveDistance <= touchDownToUpTolerancePix) {
								showScreenPositionInfo(touchDownPoint.x, touchDownPoint.y);
								return true;
							} else {
								return false;
							}
						} finally {
							// Clears the pending tap on both branches, and also if the lookup
							// throws.
							touchDownPoint.set(0, 0);
						}
					}
				case MotionEvent.ACTION_MOVE:
					// Once the finger drifts past the tolerance from the down point, the tap is
					// dropped, so the later up event starts no lookup.
					double moveDistance = GeometryUtility.distance(touchDownPoint.x, touchDownPoint.y, motionEvent.getX(), motionEvent.getY());
					if (moveDistance > touchDownToUpTolerancePix) {
						touchDownPoint.set(0, 0);
						return false;
					}
			}
			return false;
		}
	}
	
	@Override
	protected void recycleTool() {
		super.recycleTool();
		
		// Runs before MapToolBase.recycle clears the map component, so the selection layer can
		// still be taken off the temporal layers.
		removeSelectionMemoryLayer();
	}

	private void removeSelectionMemoryLayer() {
		if (selectionMemoryLayer != null) {
			getMapComponent().getTemporalLayers().removeLayer(selectionMemoryLayer);
			selectionMemoryLayer.recycle();
		}
	}
	

	/**
	 * Compares references; a non-empty list selects index 0 and repaints, while null or empty
	 * clears the selection.
	 */
	private void setSearchResults(List<GeometryWithDataRow> newResults) {
		if (searchResults != newResults) {
			searchResults = newResults;
			if (searchResults != null && searchResults.size() > 0) {
				selectedItemIndex = 0;
				invalidateMapView();
			} else {
				setSelectedItemIndex(null);
			}
		}
	}
	
	private void setSelectedItemIndex(Integer newItemIndex) {
		// Repaints only when the index really changes.
		if (!NumberUtils.equals(selectedItemIndex, newItemIndex)) {
			selectedItemIndex = newItemIndex;
			invalidateMapView();
		}
	}


	/**
	 * Does nothing for the current name; on a match it drops the selection layer drawn for the old
	 * table, otherwise the name stays unchanged and an exception is thrown.
	 */
	private void setLayerTableName(String layerTableName) {
		if (!StringUtils.equals(this.layerTableName, layerTableName)) {
			for (MapLayer layer : getMapComponent().getMapSchema().getAllVectorLayers()) {
				if (StringUtils.equals(layer.getName(), layerTableName)) {
					this.layerTableName = layerTableName;
					removeSelectionMemoryLayer();
					return;
				}
			}
			String errorMessage = String.format("Table name (%s) was not found in vector layers.", layerTableName);
			throw new IllegalArgumentException(errorMessage);
		}
	}

	private void setOperationMode(ToolMode toolMode) {
		if (this.toolMode != toolMode) {
			this.toolMode = toolMode;
			updateMapToolbarItems();
		}
	}
	
	
	private boolean existsArodesInSubarea(int arodesIntNum) {
		// True when f_subarea holds a row whose arodes_int_num equals the given value.
		return DorvoZaDatabaseHelper.existsRecordInTable(AMLDatabase.getInstance(), fSubareaTable,
				arodesIntNumColumnName, arodesIntNum);
	}

	private void searchForLayerObject(float x, float y) {
		showStarted = true;
		MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();
		MapPoint mapPoint = mapViewSettings.mapCoordsFromScreenCoords(x, y);
		// For example, if one screen pixel spans 0.5 map units, the 8 px radius becomes 4 map
		// units.
		double searchRadius = mapViewSettings.mapOffsetFromScreenOffset(screenSearchRadius);
		// A zero-size extent at the tapped point; the radius is applied afterwards by
		// filterResultsWithDistance.
		MapExtent searchExtent = new MapExtent(mapPoint.x, mapPoint.y, mapPoint.x, mapPoint.y);
		GeometryWithDataRowList results = AMLDatabase.getInstance().getGeometryWithData(layerTableName,
				mapViewSettings.getMapReferenceSystem().getSRID(), new String[]{idAdresColumnName}, null, searchExtent, true);
		filterResultsWithDistance(results, mapPoint, searchRadius);
		// A null list is treated as a query error and gets its own message; showStarted is reset
		// so taps are accepted again.
		if (results == null) {
			
			if (getMapComponent() != null && getMapComponent().getAppContext() != null) {
				Toast.makeText(getMapComponent().getAppContext(),
						R.string.forestinfotool_gemetry_search_error, Toast.LENGTH_SHORT).show();
			}
			if (singleShowMode) {
				finish();
			}
			showStarted = false;
		} else {
            // Stored even when empty, which clears the selected index.
            setSearchResults(results);
			if (results.isEmpty()) {
				if (getMapComponent() != null && getMapComponent().getAppContext() != null) {
					final Toast toast = Toast.makeText(getMapComponent().getAppContext(),
                            R.string.forestinfotool_no_gemetry_in_search_point, Toast.LENGTH_SHORT);
					toast.show();
                    // Cancels the toast after toastShortenDisplayTime on the thread that created
                    // the Handler.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toast.cancel();
                        }
                    }, toastShortenDisplayTime);
				}
				if (singleShowMode) {
					finish();
				}
				showStarted = false;
			} else if (results.size() >= 1) {
				// Only the first remaining hit is shown.
				showSelectedRecord(results.get(0));
			}
		}
	}

	/** Usuwa wyniki od pierwszego, którego geometria leży dalej niż promień wyszukiwania */
	private void filterResultsWithDistance(List<GeometryWithDataRow> results, MapPoint searchPoint, double searchRadius) {
		// Example: distances 1, 3, 9 and 2 with radius 4 keep the first two and drop both 9 and 2,
		// because truncation starts at the first distant result.
		if (results != null) {
            Point searchPointGeometry = JtsGeometryHelper.createPoint(searchPoint);
			for (int i = 0; i < results.size(); i++) {
				GeometryWithDataRow result = results.get(i);
				// JTS returns 0 when the point lies inside the polygon, so hits containing the tap
				// always pass.
				double distance = result.geometry.distance(searchPointGeometry);
				if (distance > searchRadius) {
					while (i < results.size()) {
						results.remove(i);
					}
					return;
				}
			}
		}
	}

	/**
	 * Takes screen coordinates; onTouch passes the down point of a tap.
	 */
	public void showScreenPositionInfo(float x, float y) 
	{
		searchForLayerObject(x, y);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showSelectedRecord(final GeometryWithDataRow geometryWithData) {
		final GeometryType geometryType = JtsGeometryHelper.getGeometryType(geometryWithData.geometry);
		// A new layer is made only when none exists or the type changed; for a type other than
		// MULTIPOLYGON, getStyleForSelectionLayer throws, so the cast below only sees
		// multipolygons.
		if (selectionMemoryLayer != null && geometryType == selectionLayerGeometryType) {
			selectionMemoryLayer.clear();
		} else {
			removeSelectionMemoryLayer();
			selectionLayerGeometryType = geometryType;
			addSelectionMemoryLayer();
		}
		addGeometryToSelectionLayer((MultiPolygon) geometryWithData.geometry);
		if (!isRecycled()) {
			// Without an id_adres the polygon stays highlighted but no details are opened, and
			// taps are re-enabled.
			final String id_adres = geometryWithData.getColumnValue(idAdresColumnName);
			if (StringUtils.isNullOrEmpty(id_adres)) {
				showStarted = false;
		        return;
			}
			// The blink runs in doInBackground, and onPostExecute opens the details on the main
			// thread; the id_adres text must parse as an integer, or Integer.valueOf throws before
			// the task starts.
			AsyncTask<Integer, Void, Integer> showSelectedRecordAsyncTask = new AsyncTask<Integer, Void, Integer>() {
				@Override
				protected Integer doInBackground(Integer... params) {
					blinkSelectionLayer();
					return params[0];
				}
				
				@Override
				protected void onPostExecute(Integer id_adres) {
					showForestObjectInfo(id_adres);
				}
			};
			// From API 11 plain execute() runs tasks one at a time, so the thread pool keeps the
			// blink from waiting behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= 11) {
				showSelectedRecordAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(id_adres));
			} else { 
				showSelectedRecordAsyncTask.execute(Integer.valueOf(id_adres));
			}
		}
	}

	/**
	 * Hides and re-shows the selection layer between 300 ms pauses, about 900 ms in all, blocking
	 * the calling worker thread.
	 */
	private void blinkSelectionLayer() {
		if (!isRecycled()) {
            try {
            	Thread.sleep(300);
            	selectionMemoryLayer.setVisible(false);
                invalidateMapView();  
                Thread.sleep(300);
                selectionMemoryLayer.setVisible(true);
                invalidateMapView();
                Thread.sleep(300);
            } catch (InterruptedException e) {
            	Log.w(tag, "InterruptedException: "+e.getMessage());
            }
		}
	}
	
	/**
	 * Wyświetlanie ewidencji dla podobszaru (arodes_int_num)
	 * 
	 * @param arodesIntNum identyfikator podobszaru
	 */
	private void showForestObjectInfo(int arodesIntNum) {
		// Cleared first, so taps resume whether or not details are found.
		showStarted = false;
		if (existsArodesInSubarea(arodesIntNum)) {
			String dbPath = AMLDatabase.getInstance().getDbPath();
			showForestInfoData(dbPath, arodesIntNum);
		} else {
			if (getMapComponent() != null && getMapComponent().getAppContext() != null) {
				final Toast  toast = Toast.makeText(getMapComponent().getAppContext(),
						R.string.forestinfotool_no_subarea_entry_in_db, Toast.LENGTH_SHORT);
				toast.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, toastShortenDisplayTime);
			}
		}
		// Runs after either outcome, ending a single-show tool once the details are opened or
		// reported missing.
		if (singleShowMode) {
			finish();
		}
	}
	
	private void showForestInfoData(String dbPath, int arodesIntNum) {
		if (!isRecycled()) {
			// getMapView(false) throws IllegalStateException when no map view is attached.
			Context context = getMapView(false).getContext();
			Intent intent = createForestInfoActivityIntent(context, arodesIntNum, dbPath);
			context.startActivity(intent);
		}
		
	}
	private void addGeometryToSelectionLayer(MultiPolygon geometry) {
		selectionMemoryLayer.addGeometry(geometry);
		invalidateMapView();
	}

	private BaseSymbolizer getStyleForSelectionLayer() {
		// Only multipolygon selections have a style.
		switch(selectionLayerGeometryType) {
			case MULTIPOLYGON: return selectionStylePolygon;
			default:
				throw new IllegalStateException(String.format("Unsupported geometry type: %s.", selectionLayerGeometryType));
		}
	}
	
	private <T extends Geometry> void addSelectionMemoryLayer() {
		// Needs selectionLayerGeometryType set first, as showSelectedRecord does.
		selectionMemoryLayer = getMapComponent().getTemporalLayers().addMemoryLayer(selectionLayerGeometryType, getStyleForSelectionLayer());
	}
	
	private void updateMapToolbarItems() {
		if (!isRecycled()) {
			forestInfoImageButton.setSelected(toolMode==ToolMode.FOREST_INFO);
			panImageButton.setSelected(toolMode==ToolMode.PAN);
		}
	}

	@Override
	public void onBackPressed() {
		stopCustomTool();
	}

	/**
	 * Builds the intent for the details screen from the subarea number and the database file path.
	 */
	protected abstract Intent createForestInfoActivityIntent(Context context, int arodesIntNum,
                                                             String dbPath);

}
