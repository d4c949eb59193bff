/*
 * Lets the user measure a polyline length or a polygon area and perimeter on a MapView by tapping
 * points, dragging them, and removing them with a confirm dialog. Each point is held twice with
 * matching indexes: as a Coordinate in measureCoords and as a row of the temporary point layer.
 * After every change, updateLineLayer and (in area mode) updatePolygonLayer rebuild the single
 * line or polygon row from that list, and invalidateMapView triggers drawOnMapView to print the
 * measurement. executeTool must run before touches are handled, because it creates the layers,
 * styles and geometry factory that every other method uses.
 */
package pl.com.norveno.android.mapview.maptools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;
import java.util.Locale;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Map tool that is also the touch listener for the map. onTouch turns gestures into add, select,
 * drag, remove and undo steps, and the toolbar buttons switch between measuring and map
 * navigation.
 */
public class MeasureMapTool extends CustomMapToolBase implements View.OnTouchListener {
	
	/**
	 * MEASURE_LINE keeps only the line and point layers; MEASURE_AREA also keeps a polygon layer
	 * and draws area and perimeter instead of length.
	 */
	public static enum OperationMode { MEASURE_LINE, MEASURE_AREA }

	private static final boolean DEBUG = false;
	
	private static final String currentCrossLineColor = "#D0C000";	// dark yellow
	private static final float currentCrossLineWidth = 2.0f;
	
	// MEASURE STYLES
	
	private static final String measureMainColor	 = "#FF4040";
	private static final String measureFillColor	 = "#80FFFF40";
	
	// Measure line styling
	private static final float measureLineWidthDip	 = 3.0f;
	private static final int measureLineOpacity  	 = 192;	//0-255
	// Measure point styling
	private static final float measurePointSizeDip	 = 12.0f;
	private static final int measurePointOpacity 	 = 192;	//0-255
	private static final int selectedPointOpacity	 = 96;	//0-255
	// Measure area styling
	private static final int measureFillOpacity  	 = 128;	//0-255
	
	// Measure info drawing
	private static final float lineMeasureTextVertOffset = 16.0f;
	
	//search point distance in dip after touching on MapView
	private static final float searchScreenRadiusDip = 11.0f;
	
	//color of text describing measured object size
	private static final String measureInfoTextColor = "#000000";	//black
	/**
	 * Text size in pixels, derived from 15 dip in updatePaintProperties; drawMeasureAreaInfo also
	 * uses it as the spacing between its two text lines.
	 */
	private float measureInfoTextSize;

	private  final  OperationMode operationMode;
	/**
	 * Measure coordinates in map SRID, kept index-aligned with the rows of measurePointLayer.
	 * Every add, move and remove updates both at the same index, and the line and polygon
	 * geometries are built from this list.
	 */
	private  final  ArrayList<Coordinate> measureCoords;
	/**
	 * Index of the selected point row, or null. While it is set, ACTION_MOVE events drag that
	 * point; it is changed only through setSelectedCoordIndex so the layer's selection style
	 * follows it.
	 */
	private  Integer  selectedCoordIndex;
	private  final  Paint measureInfoPaint;
	private  final  Paint currentCrossPaint;
	private  MemoryMapLayer<Point, Object> measurePointLayer;
	/**
	 * Finger position for the crosshair. It is set together with downTouchPoint on pointer down
	 * and cleared by resetToolSettings.
	 */
	private  PointF currentTouchPoint = null;
	/**
	 * Screen position where the current gesture began. It is non-null only between pointer down
	 * and reset, and drawOnMapView draws the crosshair only then.
	 */
	private  PointF downTouchPoint = null;
	private  PolygonSymbolizer fillStyle = null;
	/**
	 * searchScreenRadiusDip converted to pixels for this display. It is used both as the tap-hit
	 * radius and as the drag threshold separating a tap from a move.
	 */
	private  float searchScreenRadiusPix;
	/**
	 * Created once with the map SRID at first use and kept until recycleTool clears it, so
	 * geometries keep that SRID after schema changes.
	 */
	private  GeometryFactory geoFactory = null;
	/**
	 * Whether dragging moves the selected point. It is set at once for a newly added point, and
	 * for an existing point only after the finger leaves the search radius.
	 */
	private  boolean isMoveEnabled = false;
	/**
	 * Set once the gesture has added or moved a point, so that lifting the finger does not also
	 * offer to delete it.
	 */
	private  boolean isRemoveDisabled = false;
	/**
	 * Position of the touched point before the gesture. undoCurrentChange restores it for a move.
	 */
	private  Coordinate originalCoord;
	private  PointSymbolizer pointStyle;
	/**
	 * Larger, more transparent point style used for the selected row.
	 */
	private  PointSymbolizer selectedPointStyle = null;
	private  LineSymbolizer lineStyle = null;

	// -------------------------------------------------------
	// MapToolbar
	// -------------------------------------------------------
	
	private boolean mapNavigationMode = false;
	/**
	 * Toolbar buttons; they are null until addMapToolbarItems and again after
	 * removeMapToolbarItems.
	 */
	private ImageButton mapNavigationModeButton = null;
	private MemoryMapLayer<Polygon, Object> measureAreaLayer = null;
	private ImageButton measureModeButton = null;
	private MemoryMapLayer<LineString, Object> measureLineLayer = null;
	/**
	 * Transforms geometries from the map SRID to SpatialReferenceSystem.PL1992 before length and
	 * area are computed; null when the map already uses that SRID.
	 */
	private SRSTransformation srsTransformation = null;
	/**
	 * What the current gesture has changed; undoCurrentChange uses it to decide what to revert,
	 * and resetToolSettings returns it to NONE.
	 */
	private enum ToolMode { NONE, ADD_POINT, MOVE_POINT }; 
	private ToolMode toolMode = ToolMode.NONE;
	private ImageButton removePointButton = null;	
	/**
	 * Enabled by executeTool and disabled by cancelTool; onTouch ignores events while it is false.
	 */
	private boolean touchHandling = false;
	
	/**
	 * Only allocates containers and Paints; styles, layers and the geometry factory are created
	 * later in executeTool.
	 */
	public MeasureMapTool(OperationMode operationMode) {
		this.operationMode = operationMode;
        measureCoords = new ArrayList<Coordinate>();
        selectedCoordIndex = null;
		measureInfoPaint = new Paint();
		currentCrossPaint = new Paint();
	}

	/**
	 * Adds a point at screen coordinates from outside the touch path. It returns false and does
	 * nothing unless the tool status is EXECUTING, because the layers and factory exist only then.
	 */
	public boolean addMeasureScreenCoord(float xScreen, float yScreen) {
        boolean isAdded = false;

        if (getStatus() == MapToolStatus.EXECUTING) {
            MapPoint mapPos = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(xScreen, yScreen);
            addMeasureCoord(mapPos);
            isAdded = true;
        }

        return isAdded;
	}

	@Override
	public boolean canBeReplacedByCustomTool(CustomMapTool newTool) {
		return true;
	}
	
	/**
	 * Returns the last point from the layer rather than the list; both hold the same coordinates,
	 * since they are index-aligned.
	 */
	private Coordinate getLastCoordinate() {
		return (isMeasurePointsLayerEmpty()) ? null : measurePointLayer.getLastGeometry().getCoordinate();
	}
	
	/**
	 * Runs under the instance lock: it stops touch handling, clears the gesture mode, and finishes
	 * the tool only if it is still executing, so a second call does not finish it twice.
	 */
	private void cancelTool() {
        synchronized(this) {
        	touchHandling = false;
        	toolMode = ToolMode.NONE;
            if (getStatus() == MapToolStatus.EXECUTING)
                finish();
        }
    }
	
	@Override
	public void drawOnMapView(Canvas canvas, Paint paint) {
		if (isRecycled())
			return;
		
		// With no points there is nothing to label. This also covers the time before executeTool,
		// when the layers are still null.
		if (!isMeasurePointsLayerEmpty()) {
            MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();
            if (operationMode == OperationMode.MEASURE_AREA) {
                Polygon measuredArea = measureAreaLayer.getLastGeometry();
                if (measuredArea != null)
                    drawMeasureAreaInfo(canvas, mapViewSettings, measuredArea);
            } else {
                LineString measuredLine = measureLineLayer.getLastGeometry();
                if (measuredLine != null)
                    drawMeasureLineInfo(canvas, mapViewSettings, measuredLine);
            }
            // downTouchPoint and currentTouchPoint are set and cleared together, so checking one
            // guards the use of the other.
            if (downTouchPoint != null) {
                canvas.drawLine(0, currentTouchPoint.y, canvas.getWidth() - 1, currentTouchPoint.y, currentCrossPaint);
                canvas.drawLine(currentTouchPoint.x, 0, currentTouchPoint.x, canvas.getHeight() - 1, currentCrossPaint);
            }
        }
	}

	@Override
	protected void executeTool() {
		super.executeTool();
		
		touchHandling = true;
		
		updatePaintProperties();
		
		// MAGNIFIER
		{
			MapView mapView = getMapView(true);
			if (mapView != null)
				showMapMagnifier(mapView);
		} // MAGNIFIER
		
		TemporalMapLayerCollection layers = getMapComponent().getTemporalLayers();
		
		MapSchema mapSchema = getMapComponent().getMapSchema();
		
		// Must precede any point creation, since addMeasureCoord and the update methods use
		// geoFactory.
		updateGeometryTransformationAndFactory(mapSchema);	//updates also: srsTransformation, geoFactory
		
		// ---------------------------Parameters and setup-----------------------
		final DisplayMetrics displayMetrics = getMapComponent().getAppContext().getResources().getDisplayMetrics();

		// Example: at display density 2.0, 11 dip becomes 22 px; onOnePointerDown later converts
		// this pixel radius into a map distance for hit-testing.
		searchScreenRadiusPix = convertDipToPixSize(displayMetrics, searchScreenRadiusDip);
		// Line appearance
		lineStyle = new LineSymbolizer(null, 0, Integer.MAX_VALUE);
		Stroke strokeLine = new Stroke();
		// Dash pattern of 8 units drawn and 2 skipped.
		strokeLine.setStrokeDashArray(new float[]{8, 2});
		strokeLine.setStrokeColor(measureMainColor);
		strokeLine.setStrokeWidth(convertDipToPixSize(displayMetrics, measureLineWidthDip));
		strokeLine.setStrokeOpacity(measureLineOpacity);
		lineStyle.setStroke(strokeLine);
		// Area appearance
        fillStyle = new PolygonSymbolizer(null, 0, Integer.MAX_VALUE);
		Fill fill = new Fill();
		fill.setFillColor(measureFillColor);
		fill.setFillOpacity(measureFillOpacity);
		fillStyle.setFill(fill);
		// point appearance in measure
		final float measurePointSizePix = convertDipToPixSize(displayMetrics, measurePointSizeDip);
		pointStyle = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
		pointStyle.setPointStyle (PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		pointStyle.setPointSize(measurePointSizePix, null);
		pointStyle.setPointColor(measureMainColor);
		pointStyle.setPointOpacity(measurePointOpacity);
		//create all layers
		if (operationMode == OperationMode.MEASURE_AREA)
			measureAreaLayer = layers.addMemoryLayer(GeometryType.POLYGON, fillStyle);
		// The line layer is created in both modes, so area mode also shows the open outline
		// through the points.
		measureLineLayer = layers.addMemoryLayer(GeometryType.LINESTRING, lineStyle);
		measurePointLayer = layers.addMemoryLayer(GeometryType.POINT, pointStyle);
		//selection style for layer with points
		selectedPointStyle = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
		selectedPointStyle.setPointStyle (PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		// Example: 12 dip at density 2.0 gives 24 px for a normal point and 30 px for the selected
		// one.
		selectedPointStyle.setPointSize(measurePointSizePix * 1.25f, null);
		selectedPointStyle.setPointColor(measureMainColor);
		selectedPointStyle.setPointOpacity(selectedPointOpacity);
		measurePointLayer.addSelectionStyle(selectedPointStyle);
		

		showToolStartInfoToast();
	}
	
	/**
	 * Multiplies the dip size by the display density factor from DisplayMetrics.
	 */
	private float convertDipToPixSize(final DisplayMetrics displayMetrics, float sizeDip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDip, displayMetrics);
	}
	
	/**
	 * Chooses how measurements are computed: a transform to the PL1992 SRID when the map uses any
	 * other SRID, or none when it already matches. The factory is only created when missing.
	 */
	private void updateGeometryTransformationAndFactory(MapSchema mapSchema) {
		final int mapSrid = mapSchema.getMapSrid();
		if (mapSrid != SpatialReferenceSystem.PL1992.srid) {
			srsTransformation = new SRSTransformation(mapSrid, SpatialReferenceSystem.PL1992.srid);
		} else {
			srsTransformation = null;
		}
		
		if (geoFactory == null) {
			geoFactory = new GeometryFactory(
				new PrecisionModel(PrecisionModel.FLOATING), mapSrid);
		}		
	}
	
	/**
	 * Configures the reused Paints: bold sans-serif 15 dip black text, centered horizontally on
	 * the given x, with a white shadow offset by 2 px, and a 2 px stroke for the crosshair.
	 */
	private void updatePaintProperties() {
		final DisplayMetrics displayMetrics = getMapComponent().getAppContext().getResources().getDisplayMetrics();
		
		//init Paint for drawing measure information (measured line, area size and perimeter)
		measureInfoTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
		measureInfoPaint.setTextAlign(Paint.Align.CENTER);
		measureInfoPaint.setTextSize(measureInfoTextSize);
		measureInfoPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		measureInfoPaint.setColor(Color.parseColor(measureInfoTextColor));
		measureInfoPaint.setShadowLayer(1, 2, 2, Color.WHITE);
		//init current cross position Paint
		currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
		currentCrossPaint.setStrokeWidth(currentCrossLineWidth);
		currentCrossPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void finishTool() {
		super.finishTool();
		
		TemporalMapLayerCollection layers = getMapComponent().getTemporalLayers();
        if (measurePointLayer != null) {
            layers.removeLayer(measurePointLayer);
            measurePointLayer.clear();
        }
        if (measureAreaLayer != null) {
            layers.removeLayer(measureAreaLayer);
            measureAreaLayer.clear();
        }
        if (measureLineLayer != null) {
            layers.removeLayer(measureLineLayer);
            measureLineLayer.clear();
        }
	}
	
	/**
	 * True before executeTool has created the layer as well as when it has no rows, so callers can
	 * use it as a general "nothing to act on" guard.
	 */
	private boolean isMeasurePointsLayerEmpty() {
		return (measurePointLayer == null || measurePointLayer.getRowsCount() == 0);
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType mapToolType) {
		return mapNavigationMode ||
			   mapToolType == MapToolType.ZOOM_BUTTON ||
			   mapToolType == MapToolType.SCROLL_MAP;
	}
	
	@Override
	protected void onMapSchemaChange(MapSchema mapSchema) {
		super.onMapSchemaChange(mapSchema);
		
		if (mapSchema != null) {
			resetToolSettings();
			
			//update geometry transform and factory
			updateGeometryTransformationAndFactory(mapSchema);
			
			//update measure coords using measure points
			updateMeasureCoordsFromPointLayer();
			
			//update measure line with measure coords
			updateLineLayer();
			
			//update fillArea with measure coords
			if (operationMode == OperationMode.MEASURE_AREA)
				updatePolygonLayer();
		}
	}
	
	/**
	 * Restores the index alignment between measureCoords and the point layer by copying each row's
	 * coordinate in row order.
	 */
	private void updateMeasureCoordsFromPointLayer() {
		measureCoords.clear();
		if (measurePointLayer != null) {
			for (final MemoryMapLayerRow<Point, Object> pointRow : measurePointLayer.getRows()) {
				measureCoords.add(pointRow.geometry.getCoordinate());
			}
		}
	}

	@Override
	protected void recycleTool() {
		super.recycleTool();
		
		cancelTool();
		
		if (measurePointLayer != null) {
			measurePointLayer.recycle();
			measurePointLayer = null;
		}
		if (measureAreaLayer != null) {
			measureAreaLayer.recycle();
			measureAreaLayer = null;
		}
		if (measureLineLayer != null) {
			measureLineLayer.recycle();
			measureLineLayer = null;
		}
		measureCoords.clear();
		srsTransformation = null;
		selectedCoordIndex = null;
		geoFactory = null;
		fillStyle = null;
		selectedPointStyle = null;
		lineStyle = null;
		pointStyle = null;
		currentTouchPoint = null;
		downTouchPoint = null;
	}
	
    // +-[ OnTouchListener ]----------------------------------------------+
    // | Touch map events:
    // |      - click -> add next measure point or select a nearby one
    // |      - move -> move selected measure point (new position)
    // |      - second pointer down -> undo current change
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns true, consuming the event, only while the tool handles touches outside
		// navigation mode; otherwise false leaves the gesture to the map.
		boolean result = false;
	
		if (!isRecycled() && touchHandling && !mapNavigationMode) {
			if (event.getPointerCount() == 1) {
		   		//events with one touch point:
		    	switch (event.getAction()) {
		    		case MotionEvent.ACTION_DOWN:
		    		case MotionEvent.ACTION_POINTER_DOWN:
		    			onOnePointerDown(event.getX(), event.getY());
		    			break;
		    			
		    		case MotionEvent.ACTION_MOVE:
                        // Moves are processed only while a point is selected. Selection is set on
                        // pointer down together with the touch points that onOnePointerMove
                        // updates.
                        if (selectedCoordIndex != null)
                            onOnePointerMove(event.getX(), event.getY());
		    			break;
		    			
		    		case MotionEvent.ACTION_UP:
		    		case MotionEvent.ACTION_POINTER_UP:
		    			onOnePointerUp(event.getX(), event.getY());
		    			break;		    			
	    		}
			} else if (event.getPointerCount() == 2) {
		    	// For two-pointer events, only an action whose masked value equals
		    	// ACTION_POINTER_DOWN reverts the change made by the first finger; other
		    	// two-pointer actions are consumed without effect.
		    	switch (event.getAction() & MotionEvent.ACTION_POINTER_DOWN) {
		    		case MotionEvent.ACTION_POINTER_DOWN:
			    		undoCurrentChange();
		    			break;
		    	}
			}
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Does nothing if the mode is unchanged. Navigation mode makes the magnifier preview the map
	 * center instead of the touch point and flips the toolbar selection.
	 */
	private void setMapNavigationMode(boolean newMode) {
		if (mapNavigationMode != newMode) {
			mapNavigationMode = newMode;
			
			// update preview source in MapViewMagnifier
			final MapView mapView = getMapView(true);
			if (mapView != null) {
				if (mapNavigationMode)
					mapView.getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.MAP_CENTER);
				else
					mapView.getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
				
				updateOperationModeButtons();
			}
		}
	}
	
	/**
	 * Update state of MapToolbar buttons depending on the "mapNavigationMode" attribute.
	 */
	private void updateOperationModeButtons() {
		// Requires addMapToolbarItems to have run, since both buttons are dereferenced without a
		// null check.
		mapNavigationModeButton.setSelected(mapNavigationMode);
		measureModeButton.setSelected(!mapNavigationMode);
	}
	
	/**
	 * Undo current change
	 * Following undo actions are available:
	 *   - undo point adding (undo adding a coordinate from a measure line)
	 *   - undo point move (undo changing coordinates of a measure line)
	 */
	private void undoCurrentChange() {
		// An added point is always appended by addMeasureCoord, so undoing an add removes the last
		// coordinate and the last row.
		if (toolMode == ToolMode.ADD_POINT) {
			if (!isMeasurePointsLayerEmpty()) {
				setSelectedCoordIndex(null);
				
				//remove measure point from coords and drawable layer
				measureCoords.remove(measureCoords.size() - 1);
				measurePointLayer.remove(measurePointLayer.getRowsCount() - 1);
				
				//update measure line to new coordinates
				updateLineLayer();
				if (operationMode == OperationMode.MEASURE_AREA)
					updatePolygonLayer();
				
				updateRemovePointEnabled();
				
				// Clears the gesture state, including toolMode, so a further second-finger tap has
				// nothing left to undo until the next add or move.
				resetToolSettings();
				
				invalidateMapView();
			}
		} else if (toolMode == ToolMode.MOVE_POINT) {
			// Undoing a move writes originalCoord, which onOnePointerDown captured, back at the
			// selected index in both the list and the layer.
			if (selectedCoordIndex != null) {
				final MemoryMapLayerRow<Point,Object> layerRow = new MemoryMapLayerRow<Point, Object>(
						geoFactory.createPoint(originalCoord));
				
				//put original coordinate to measure line and drawable layer
				measureCoords.set(selectedCoordIndex, originalCoord);
				measurePointLayer.setRow(selectedCoordIndex, layerRow);
				
				setSelectedCoordIndex(null);

                //update measure line to new coordinates
                updateLineLayer();
                if (operationMode == OperationMode.MEASURE_AREA)
                    updatePolygonLayer();

                resetToolSettings();
				
				invalidateMapView();
			}
		}
	}

    /**
     * Updates the crosshair. Dragging starts only after the finger has moved at least
     * searchScreenRadiusPix from the down point, so a small jitter on a tap does not move the
     * point. Example: with a 22 px radius, a 15 px move only redraws, and a 25 px move starts
     * dragging.
     */
    private void onOnePointerMove(float xScreen, float yScreen) {
        currentTouchPoint.set(xScreen, yScreen);
        //enable moving the measure point once the pointer leaves the search radius

        if (!isMoveEnabled) {
            final double screenPtsDist = GeometryUtility.distance(downTouchPoint.x, downTouchPoint.y, xScreen, yScreen);
            if (screenPtsDist >= searchScreenRadiusPix)
                isMoveEnabled = true;
        }

        if (isMoveEnabled) {
            moveSelectedLineCoordTo(xScreen, yScreen);
        } else
            invalidateMapView();
    }

    /**
     * A tap on an existing point ends here: if the finger moved no more than the search radius and
     * nothing was added or moved, it asks whether to delete that point. The gesture state and the
     * selection are always cleared afterwards.
     */
    private void onOnePointerUp(float xScreen, float yScreen) {
        //check pointer position with previous pointer position (pointer down)
        if (!isRemoveDisabled && downTouchPoint != null && selectedCoordIndex != null) {
            final double screenPtsDist = GeometryUtility.distance(downTouchPoint.x, downTouchPoint.y, xScreen, yScreen);
            //offer removing the point only if pointer moved not more than threshold
            if (screenPtsDist <= searchScreenRadiusPix) {
                // The index is passed by value, so the dialog still removes the tapped point after
                // the selection is cleared just below.
                showRemoveSelectedPointDialog(selectedCoordIndex);
            }
        }
        resetToolSettings();

        if (selectedCoordIndex != null) {
            setSelectedCoordIndex(null);
            invalidateMapView();
        }
    }

    /**
     * Builds a confirm dialog; only its positive button removes the point. Touching outside it or
     * pressing cancel leaves the points unchanged.
     */
    private void showRemoveSelectedPointDialog(final int removeCoordIndex) {
		final MapView mapView = getMapView(false);
		
		final AlertDialog dialog = new AlertDialog.Builder(mapView.getContext())
			.setTitle(R.string.dialog_title_question)
			.setIcon(R.drawable.ic_action_help)
			.setMessage(R.string.measuremaptool_confirm_remove_selected)
			.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeCoordAtIndex(removeCoordIndex);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Ends the current gesture. Clearing downTouchPoint also hides the crosshair, and resetting
	 * toolMode stops a second finger from undoing an already finished change.
	 */
	private void resetToolSettings() {
		isMoveEnabled = false;
		isRemoveDisabled = false;
		downTouchPoint = null;
		originalCoord = null;
		currentTouchPoint = null;
		toolMode = ToolMode.NONE;
	}
	
	/**
	 * Replaces the selected point's coordinate in both the list and the layer with the map
	 * position under the finger, then rebuilds the derived geometries.
	 */
	private void moveSelectedLineCoordTo(float xScreen, float yScreen) {
        //place mapPoint with new mouse coordinates while dragging
        // while moving selectedLineIndex point
        if (selectedCoordIndex != null && !isMeasurePointsLayerEmpty()) {
            //replace measure line and measure point according to screen coordinates
            final MapPoint mapPos = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(xScreen, yScreen);
            final Coordinate newCoord = new Coordinate(mapPos.x, mapPos.y);

            //move point
            measureCoords.set(selectedCoordIndex, newCoord);
            measurePointLayer.setGeometry(selectedCoordIndex, geoFactory.createPoint(newCoord));

            // A drag that follows an add keeps ADD_POINT, so undo removes the new point rather
            // than moving it back.
            if (toolMode == ToolMode.NONE)
                toolMode  = ToolMode.MOVE_POINT;
            isRemoveDisabled = true;

            updateLineLayer();
            if (operationMode == OperationMode.MEASURE_AREA)
                updatePolygonLayer();

            invalidateMapView();
        }
    }

	/**
	 * Deselects first, because removing a row shifts later indexes and a kept index would point to
	 * a different row.
	 */
	private void removeCoordAtIndex(int removeCoordIndex) {
		if (!isMeasurePointsLayerEmpty()) {
            setSelectedCoordIndex(null);

            //remove measure point from coords and drawable layer
            measureCoords.remove(removeCoordIndex);
            measurePointLayer.remove(removeCoordIndex);

            //update measure line to new coordinates
            updateLineLayer();
            if (operationMode == OperationMode.MEASURE_AREA)
                updatePolygonLayer();

            invalidateMapView();
        }
    }
	
	/**
	 * Asks for confirmation before clearing all points; both the list and the layer are cleared
	 * only in the positive-button handler.
	 */
	private void removeAllCoords() {
		if (!isMeasurePointsLayerEmpty()) {
			final MapView mapView = getMapView(false);
			
			final AlertDialog alertDlg = new AlertDialog.Builder(mapView.getContext())
				.setTitle(R.string.dialog_title_question)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(R.string.measuremaptool_confirm_remove_all)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						measureCoords.clear();
						measurePointLayer.clear();
						
						setSelectedCoordIndex(null);
						
						updateLineLayer();
						if (operationMode == OperationMode.MEASURE_AREA)
							updatePolygonLayer();
						
						invalidateMapView();
						updateRemovePointEnabled();
					}
				})
				.create();
			alertDlg.show();
		}
	}
	
	/**
	 * Handler for the trash button's short click. Unlike undo it needs no gesture in progress; it
	 * always drops the newest point.
	 */
	private void removeLastCoord() {
		if (!isMeasurePointsLayerEmpty()) {
			setSelectedCoordIndex(null);

            //remove measure point from coords and drawable layer
            measureCoords.remove(measureCoords.size() - 1);
            measurePointLayer.remove(measurePointLayer.getRowsCount() - 1);

            //update measure line to new coordinates
            updateLineLayer();
            if (operationMode == OperationMode.MEASURE_AREA)
                updatePolygonLayer();

            invalidateMapView();
            updateRemovePointEnabled();
        }
    }

    /**
     * Starts a gesture: the pixel search radius is converted to a map distance, and the nearest
     * point within it is looked up. If one is found it is selected for a possible drag or delete;
     * otherwise a new point is added at the touch position.
     */
    private void onOnePointerDown(float xScreen, float yScreen) {
        //remember screen coordinates of touched point
        setTouchDownCoords(xScreen, yScreen);

        //calculate map coordinates from screen pix coordinates and current position,
        //screen size and scale factor
        final MapPoint mapPos = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(xScreen, yScreen);
        //find measure point at range of "searchScreenRadiusPix"

        final Integer nearestCoordIndex = measurePointLayer.findNearestGeometryIndexInRange(
                mapPos.x, mapPos.y,
                getMapComponent().getMapViewSettings().mapOffsetFromScreenOffset(searchScreenRadiusPix)
        );
        setSelectedCoordIndex(nearestCoordIndex);

        if (nearestCoordIndex == null) {
            addMeasureCoord(mapPos);
        } else {
            // The original position is kept so that a second finger can undo a drag of this point.
            originalCoord = measurePointLayer.getGeometry(nearestCoordIndex).getCoordinate();
            //forbidden move point while clicking on point
            isMoveEnabled = false;

            invalidateMapView();
        }
    }

    /**
     * Appends a point to both the list and the layer and selects it. Drag is enabled at once, so
     * the user can fine-tune the position before lifting the finger, and removal on lift is
     * disabled.
     */
    private void addMeasureCoord(MapPoint mapPos) {
        final Coordinate newCoord = new Coordinate(mapPos.x, mapPos.y);
        //add measure point
        originalCoord = newCoord;
        measureCoords.add(newCoord);
        final int newIndex = measurePointLayer.addGeometry(geoFactory.createPoint(newCoord));
        setSelectedCoordIndex(newIndex);

        toolMode = ToolMode.ADD_POINT;
        isRemoveDisabled = true;
        isMoveEnabled = true;

        updateLineLayer();
        if (operationMode == OperationMode.MEASURE_AREA)
            updatePolygonLayer();

        updateRemovePointEnabled();

        invalidateMapView();
    }


    /**
     * Places the text around the ring centroid, computed in map coordinates, because screen
     * placement needs the map SRID. Area and perimeter are computed only after the polygon has
     * been transformed.
     */
    private void drawMeasureAreaInfo(final Canvas canvas, final MapViewSettings mapViewSettings, Polygon measuredArea) {
        final Coordinate measureCenter = measuredArea.getExteriorRing().getCentroid().getCoordinate();
        final PointF drawCenter = mapViewSettings.screenCoordsFromMapCoords(measureCenter.x, measureCenter.y);
        if (srsTransformation != null)
            measuredArea = (Polygon)srsTransformation.getTransformation().transform(measuredArea);
        //first line
        drawCenter.y -= measureInfoTextSize / 2;

        final Context context = getMapComponent().getAppContext();
        String measureInfo = String.format(
                context.getString(R.string.measuremaptool_measureinfo_area_format),
                getAreaWithUnit(measuredArea.getArea())
        );
        canvas.drawText(measureInfo, drawCenter.x, drawCenter.y, measureInfoPaint);
        //second line
        measureInfo = String.format(
                context.getString(R.string.measuremaptool_measureinfo_perimeter_format),
                getLengthWithUnit(measuredArea.getLength())
        );
        canvas.drawText(measureInfo, drawCenter.x, drawCenter.y + measureInfoTextSize, measureInfoPaint);
    }

    /**
     * Labels the total length above the newest point; nothing is drawn if the point layer is
     * empty.
     */
    private void drawMeasureLineInfo(final Canvas canvas, final MapViewSettings mapViewSettings, LineString measuredLine) {
        //find last coordinate on line
        Coordinate lastCoord = getLastCoordinate();
        if (lastCoord != null) {
            if (srsTransformation != null)
                measuredLine = (LineString)srsTransformation.getTransformation().transform(measuredLine);
            //text describing line length
            final String measureInfo = String.format(
                    getMapComponent().getAppContext().getString(R.string.measuremaptool_measureinfo_length_format),
                    getLengthWithUnit(measuredLine.getLength())
            );
            //draw measure info string above last point, kept inside the map view
            final PointF infoCoord = getPointOfLabel(measureInfo, measureInfoPaint,
                    mapViewSettings.screenCoordsFromMapCoords(lastCoord.x, lastCoord.y));
            // The label baseline sits lineMeasureTextVertOffset pixels above the point; this
            // offset is applied in pixels, not scaled from dip.
            canvas.drawText(measureInfo, infoCoord.x, infoCoord.y - lineMeasureTextVertOffset, measureInfoPaint);
        }
    }

    // draw text not outside visible screen area
    private PointF getPointOfLabel(String description, Paint paint, PointF point) {
        int mapH = getMapComponent().getMapView().getHeight(); //map view height in px
        int mapW = getMapComponent().getMapView().getWidth(); //map view width in px
        Rect bounds = new Rect();
        paint.getTextBounds(description, 0, description.length(), bounds);

        PointF drawPoint = new PointF(point.x, point.y);

        if ((point.x + bounds.width()/2) >= mapW)
            drawPoint.set(mapW - bounds.width()/2, drawPoint.y);
        if ((point.x - bounds.width()/2) <= 0)
            drawPoint.set(0 + bounds.width()/2, drawPoint.y);
        if ((point.y - lineMeasureTextVertOffset - bounds.height()) <= 0)
            drawPoint.set(drawPoint.x, lineMeasureTextVertOffset + bounds.height());
        if (point.y >= mapH)
            drawPoint.set(drawPoint.x, mapH);

        return drawPoint;
    }

    /**
     * Formats a length that the output assumes is in metres. Example: 1234.5 becomes "1.23 km" and
     * 850.4 becomes "850 m".
     */
    private static String getLengthWithUnit(double length) {
        if (length >= 1000.0)
            return String.format(Locale.ENGLISH, "%.2f km",  length / 1000.0);
        else
            return String.format(Locale.ENGLISH, "%.0f m",  length);
    }

    /**
     * Formats an area that the output assumes is in square metres. Example: 25000 becomes "2.50
     * ha", 500 becomes "5.00 a", and 5 becomes "5 m²"; values from 1000 up are shown in ha, so
     * 2500 becomes "0.25 ha".
     */
    private static String getAreaWithUnit(double area) {
        if (area >= 1000.0)
            return String.format(Locale.ENGLISH, "%.2f ha",  area / 10000.0);
        else if (area >= 10.0)
            return String.format(Locale.ENGLISH, "%.2f a",  area / 100.0);
        else
            return String.format(Locale.ENGLISH, "%.0f m\u00B2",  area);
    }

    /**
     * Long-click handler for the measure button. It returns false with no points, so the long
     * click is not consumed.
     */
    private boolean centerToLastCoord() {
        final boolean result;

        if (isMeasurePointsLayerEmpty()) {
            result = false;
        } else {
            final Coordinate lastCoord = measurePointLayer.getLastGeometry().getCoordinate();
            getMapComponent().centerMapTo(lastCoord.x, lastCoord.y);

            invalidateMapView();

            result = true;
        }

        return result;
    }

    /**
     * Two separate PointF objects are made so the crosshair position can change while the down
     * point stays fixed for distance checks.
     */
    private void setTouchDownCoords(float xScreen, float yScreen) {
        downTouchPoint = new PointF(xScreen, yScreen);
        currentTouchPoint = new PointF(xScreen, yScreen);
    }

    private void showToolStartInfoToast() {
        if (!DEBUG) {
            showInfoToast(R.string.measuremaptool_tool_start_info);
        }
    }

    private void showInfoToast(int resId) {
        Toast.makeText(getMapComponent().getAppContext(), resId, Toast.LENGTH_SHORT).show();
    }
	
	@Override
	protected void stopCustomTool() {
		super.stopCustomTool();
	}
	
	// -------------------------------------------------------
	// MapToolbar
	// -------------------------------------------------------
	
    @Override
	public boolean addMapToolbarItems(MapView mapView) {	
		ImageButtonOnAnyClickListener onAnyClickListener = new ImageButtonOnAnyClickListener();
		
        if(operationMode == OperationMode.MEASURE_LINE) {
        	measureModeButton = addImageButtonToMapToolbar(mapView, null, R.drawable.measure_line,
                    true, onAnyClickListener, onAnyClickListener);
        } else if(operationMode == OperationMode.MEASURE_AREA) {
        	measureModeButton = addImageButtonToMapToolbar(mapView, null, R.drawable.measure_area,
                    true, onAnyClickListener, onAnyClickListener);
        }
        
        mapNavigationModeButton = addImageButtonToMapToolbar(mapView, null, R.drawable.pan_hand,
        		true, onAnyClickListener, null);

        removePointButton = addImageButtonToMapToolbar(mapView, null, R.drawable.common_trashcan,
                true, onAnyClickListener, onAnyClickListener);
        
        // The trash button starts disabled when there are no points.
        updateRemovePointEnabled();
        
        updateOperationModeButtons();

        return super.addMapToolbarItems(mapView);
    }
    
    @Override
    protected void removeMapToolbarItems(MapView mapView) {
    	// Clears the button references; updateRemovePointEnabled checks for null, but
    	// updateOperationModeButtons does not.
    	super.removeMapToolbarItems(mapView);

        mapNavigationModeButton = null;
        measureModeButton = null;
        removePointButton = null;
    }

    /**
     * Changes selection only when the index differs. It deselects the old row before selecting the
     * new one, so the layer's selection style follows selectedCoordIndex.
     */
    private void setSelectedCoordIndex(Integer newIndex) {
        if (!NumberUtils.equals(selectedCoordIndex, newIndex)) {
            if (selectedCoordIndex != null)
                measurePointLayer.setRowSelected(selectedCoordIndex, false);

            selectedCoordIndex = newIndex;

            if (selectedCoordIndex != null)
                measurePointLayer.setRowSelected(selectedCoordIndex, true);
        }
    }

    /**
     * A line needs at least two coordinates; with fewer the layer is emptied. Otherwise its single
     * row 0 is added or replaced, so the layer never holds more than one line.
     */
    private void updateLineLayer() {
        if (measureCoords.size() < 2) {
            measureLineLayer.clear();
        } else {
            final LineString newLine = geoFactory.createLineString(measureCoords.toArray(new Coordinate[measureCoords.size()]));
            if (measureLineLayer.getRowsCount() == 0)
                measureLineLayer.addGeometry(newLine);
            else
                measureLineLayer.setGeometry(0, newLine);
        }
    }

    /**
     * A ring needs at least three distinct points; with fewer the polygon is removed.
     */
    private void updatePolygonLayer() {
        if (measureCoords.size() < 3) {
            measureAreaLayer.clear();
        } else {
            // close the ring by repeating the first coordinate at the end
            final Coordinate[] polygonCoords = measureCoords.toArray(new Coordinate[measureCoords.size() + 1]);
            polygonCoords[polygonCoords.length-1] = polygonCoords[0];
            final LinearRing exteriorRing = geoFactory.createLinearRing(polygonCoords);
            final Polygon newPolygon = geoFactory.createPolygon(exteriorRing, null);
            if (measureAreaLayer.getRowsCount() == 0)
                measureAreaLayer.addGeometry(newPolygon);
            else
                measureAreaLayer.setGeometry(0, newPolygon);
        }
    }

    /**
     * Keeps the trash button enabled only while at least one point exists; it is called after each
     * change in point count that touches the toolbar.
     */
    private void updateRemovePointEnabled() {
		if (removePointButton != null)
			removePointButton.setEnabled(!isMeasurePointsLayerEmpty());
	}

	@Override
	public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBackPressed() {
		// The back key ends the measurement.
		stopCustomTool();
	}

	/**
	 * Dispatches by comparing the clicked view with the stored button fields. A click on the
	 * navigation or measure button switches mode, and a click on the trash button removes the last
	 * point.
	 */
	private class ImageButtonOnAnyClickListener implements View.OnClickListener, View.OnLongClickListener {
		@Override
		public void onClick(View view) {
			if (view == mapNavigationModeButton)
				MeasureMapTool.this.setMapNavigationMode(true);
			else if (view == measureModeButton)
				MeasureMapTool.this.setMapNavigationMode(false);
			else if (view == MeasureMapTool.this.removePointButton)
				removeLastCoord();
		}

		@Override
		public boolean onLongClick(View view) {
			// A long click on the trash button is always consumed, even if removeAllCoords shows
			// no dialog because there are no points.
			boolean result = false;
			
			if (view == measureModeButton) {
				result = centerToLastCoord();
			} else if (view == removePointButton) {
				removeAllCoords();
				result = true;
			}
			
			return result;
		}		
	}
}
