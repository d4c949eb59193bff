/*
 * Turns rangefinder readings into map geometry on three temporary memory layers: a base point, the
 * latest projected point, and a dashed line joining them. The constructor builds styles before
 * layers, since the layers take the styles, then starts the rangefinder component and registers
 * this object for readings and state changes; clearRangefinderTool undoes both and releases the
 * layers. Each reading is projected from the base point by azimuth and distance. Depending on the
 * tool mode, it is then shown as a temporary point, passed to the feedback as a single point, or
 * made the new base point. State changes are forwarded unchanged to the state listener.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.rangefinder.MeasurementToolState;
import pl.com.norveno.android.rangefinder.OnRangefinderNewPoint;
import pl.com.norveno.android.rangefinder.RangefinderComponent;
import pl.com.norveno.android.rangefinder.RangefinderConnection;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class LayerMeasurementToolRangefinder implements OnRangefinderNewPoint,
		RangefinderConnection.OnRangefinderStateChange {

	private final OnMeasurementToolStateChange stateChangeListener;
	
	private MapComponent mapComponent;
	private RangefinderComponent rangefinderComponent;
	private GeometryFactory geometryFactory;
	/**
	 * Null before initLayers runs and again after clearRangefinderTool; row 0 holds the base
	 * point, since setBasePoint clears the layer before adding.
	 */
	private MemoryMapLayer<Point, Object> basePointsLayer = null;
	private MemoryMapLayer<Point, Object> rangefinderTempPointsLayer = null;
	private MemoryMapLayer<LineString, Object> rangefinderTempLinesLayer = null;

	/**
	 * Origin for every projected reading; getPointFromRangefinder returns null while this is null,
	 * so readings are ignored until a base point is set.
	 */
	private Coordinate basePoint;
	private Coordinate tempPoint;

	private PointSymbolizer tempPointStyle;
	private PointSymbolizer basePointStyle;
	private PointSymbolizer basePointStyleFill;
	private PointSymbolizer basePointStyleFillSelected;
	private LineSymbolizer tempLineStyle;

	private HapticFeedback hapticFeedback;
	private OnMeasuremetnFeedback measurementFeedback;
	
	/**
	 * Null until setToolMode is called; with null, no branch in onRangefinderPoint matches and
	 * readings are dropped.
	 */
	private LayerMeasurementTool.ToolMode toolMode;
	private DisplayMetrics metrics;

	private static final float selectionStrokeWidth = 1.5f;
	private static final float measurePointSize = 10f;
	private static final String rangefinderColorDefault = "#0000FF";
	private static final String basepointBorderColor = "#0000FF";
	private static final float basepointBorderWidth = 2;
	private static final String basepointFillColor = "#80BBFF";
	
	public LayerMeasurementToolRangefinder(final MapComponent mapComponent,
			final OnMeasuremetnFeedback measurementFeedback, final OnMeasurementToolStateChange stateChangeListener,
			final DisplayMetrics metrics, final HapticFeedback hapticFeedback) {
		this.hapticFeedback = hapticFeedback;
		this.measurementFeedback = measurementFeedback;
		this.metrics = metrics;
		this.mapComponent = mapComponent;
		this.stateChangeListener = stateChangeListener;
		
		// initLayers passes these styles to the new layers, so it must run after initStyles.
		initStyles();
		initLayers();
		rangefinderComponent = mapComponent.getRangefinderComponent();
		
		// Starts the component and registers for both readings and state changes;
		// clearRangefinderTool reverses each of these calls.
		rangefinderComponent.startComponent(MapComponent.getInstance().getAppContext());
		rangefinderComponent.registerRangefinderListener(this);
                rangefinderComponent.registerStateChangeListener(this);
		rangefinderComponent.startRangefinderListener();
		
		// If no schema is available the factory stays null, and updateGeoFactoryWithMapSchema must
		// be called before any point is added, because adding geometry uses the factory.
		if (geometryFactory == null){
			MapSchema map = mapComponent.getMapSchema();
			if (map != null)
				updateGeoFactoryWithMapSchema(map);
		}
	}
	
	public void setToolMode(final LayerMeasurementTool.ToolMode mode){
		toolMode = mode;
	}

	/**
	 * Rebuilds the factory in the schema's SRID with floating precision, then re-reads the stored
	 * points and redraws the line with the new factory.
	 */
	public void updateGeoFactoryWithMapSchema(MapSchema mapSchema) {
		int srid = mapSchema.getMapSrid();
		geometryFactory = new GeometryFactory(new PrecisionModel(
				PrecisionModel.FLOATING), srid);
		updateMeasureCoords();
	}
	
	/**
	 * Reloads basePoint and tempPoint from row 0 of their layers so the fields match the stored
	 * geometry; an empty or missing layer leaves its field unchanged.
	 */
	private void updateMeasureCoords(){
		if ((basePointsLayer != null) && (basePointsLayer.getRowsCount() > 0)){
			Point geom = basePointsLayer.getGeometry(0);
			basePoint = new Coordinate(geom.getX(), geom.getY());
		}
		
		if ((rangefinderTempPointsLayer != null) && (rangefinderTempPointsLayer.getRowsCount() > 0)){
			Point geom = rangefinderTempPointsLayer.getGeometry(0);
			tempPoint = new Coordinate(geom.getX(), geom.getY());
		}
		
		updateTempLineLayer();
	}
	
	/**
	 * Reports DISCONNECTED when no component is held.
	 */
	public MeasurementToolState getRangefindersState(){
		return (rangefinderComponent != null)?  rangefinderComponent.getRangefinderState() :
			MeasurementToolState.DISCONNECTED; 
	}


	private void initLayers() {
		TemporalMapLayerCollection layers = mapComponent.getTemporalLayers();
		basePointsLayer = layers.addMemoryLayer(
				GeometryType.POINT, basePointStyle);
		basePointsLayer.addStyle(basePointStyleFill);
		basePointsLayer.addSelectionStyle(basePointStyleFillSelected);
		
		rangefinderTempPointsLayer = layers.addMemoryLayer(
				GeometryType.POINT, tempPointStyle);
		rangefinderTempLinesLayer = layers.addMemoryLayer(
				GeometryType.LINESTRING, tempLineStyle);
	}

	private void initStyles() {
		tempLineStyle = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		Stroke tempLineStroke = new Stroke();
		// Alternating dash and gap of 2 each give the base-to-temp line its dashed look.
		tempLineStroke.setStrokeDashArray(new float[] { 2, 2 });
		tempLineStroke.setStrokeColor(rangefinderColorDefault);
		// Sizes are given in dp; on a display with density 2, the 10 dp point size becomes 20 px.
		tempLineStroke.setStrokeWidth(calculateDipValue(2));
		tempLineStyle.setStroke(tempLineStroke);
		
		tempPointStyle = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		tempPointStyle.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		tempPointStyle.setPointSize(calculateDipValue(measurePointSize), null);
		tempPointStyle.setPointColor(rangefinderColorDefault);
		
		basePointStyle = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		basePointStyle.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		basePointStyle.setPointSize(calculateDipValue(measurePointSize), null);
		basePointStyle.setMarksBorderWidth(basepointBorderWidth, this.metrics);
		basePointStyle.setPointColor(basepointBorderColor);
		
		basePointStyleFill = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		basePointStyleFill.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		basePointStyleFill.setPointSize(calculateDipValue(measurePointSize), null);
		basePointStyleFill.setPointColor(basepointFillColor);
		
		// Selection style: an unfilled ring twice the normal point size, shown when moveBasePoint
		// marks row 0 as selected.
		basePointStyleFillSelected = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		basePointStyleFillSelected.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		basePointStyleFillSelected.setMarksBorderWidth(calculateDipValue(selectionStrokeWidth), this.metrics);
		basePointStyleFillSelected.setPointSize(calculateDipValue(measurePointSize * 2), null);
		basePointStyleFillSelected.setPointColor(rangefinderColorDefault);
	}

	/**
	 * Replaces any earlier base point and clears the temp point and line, since they were measured
	 * from the old base. The field is set even when the layer is missing.
	 */
	public void setBasePoint(final MapPoint mapPoint) {
		hapticNotify(HapticFeedback.NotificationEvents.NEW_BASE_POINT);
		this.basePoint = new Coordinate(mapPoint.x, mapPoint.y);
		if (this.basePointsLayer != null) {
			basePointsLayer.clear();
			clearTempLayers();
			basePointsLayer.addGeometry(geometryFactory
					.createPoint(this.basePoint));
			measurementFeedback.invalidateMap();
			Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.rangefinder_basepoint_added,
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Requires the base layer to exist, so it must not be called after clearRangefinderTool.
	 */
	public void removeBasepointSelection(){
		basePointsLayer.setRowSelected(0, false);
	}

	public boolean isBasePointValid() {
		return (this.basePoint != null) ? true : false;
	}
	
	/**
	 * Converts a screen position to map coordinates, moves the base point there and marks it
	 * selected. A base point must already be set, because basePoint is updated in place. The temp
	 * point and line are not redrawn here.
	 */
	public void moveBasePoint(final float screenX, final float screenY) {
		final MapPoint mapPoint = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(screenX, screenY);
		final Coordinate coordinate = new Coordinate(mapPoint.x, mapPoint.y);
		basePointsLayer.setRowSelected(0, true);
		basePoint.setCoordinate(coordinate);		
		basePointsLayer.setGeometry(0, geometryFactory.createPoint(basePoint));
	}

	private void clearTempLayers() {
		rangefinderTempLinesLayer.clear();
		rangefinderTempPointsLayer.clear();
	}
	
	/**
	 * Detaches from the rangefinder, then removes and recycles each layer and nulls its field
	 * before stopping the component. Methods that use the layers directly, such as moveBasePoint,
	 * must not be called afterwards.
	 */
	public void clearRangefinderTool(){
		rangefinderComponent.unregisterRangefinderListener(this);
                rangefinderComponent.unregisterStateChangeListener(this);
		rangefinderComponent.stopRangefinderListener();
		
		final TemporalMapLayerCollection layers =
				mapComponent.getTemporalLayers();
		
		if (null != basePointsLayer){
			layers.removeLayer(basePointsLayer);
			basePointsLayer.recycle();
			basePointsLayer = null;
		}
		
		if (null != rangefinderTempPointsLayer){
			layers.removeLayer(rangefinderTempPointsLayer);
			rangefinderTempPointsLayer.recycle();
			rangefinderTempPointsLayer = null;
		}
		
		if (null != rangefinderTempLinesLayer){
			layers.removeLayer(rangefinderTempLinesLayer);
			rangefinderTempLinesLayer.recycle();
			rangefinderTempLinesLayer = null;
		}
                
		rangefinderComponent.stopComponent();
	}

	/**
	 * Draws the single base-to-temp segment as row 0, adding it when the layer is empty and
	 * replacing it otherwise; does nothing until both points exist.
	 */
	private void updateTempLineLayer() {
		if (rangefinderTempLinesLayer != null && basePoint != null
				&& tempPoint != null) {
			rangefinderTempLinesLayer.clear();
			final Coordinate[] coordinates = new Coordinate[2];
			coordinates[0] = this.basePoint;
			coordinates[1] = this.tempPoint;
			final LineString line = this.geometryFactory
					.createLineString(coordinates);
			if (rangefinderTempLinesLayer.getRowsCount() == 0)
				rangefinderTempLinesLayer.addGeometry(line);
			else
				rangefinderTempLinesLayer.setGeometry(0, line);
		}
	}

	// Projects the measured azimuth and distance from the base point.
	private Coordinate getPointFromRangefinder(final PLTIT pltitTemp) {
		Coordinate temp = null;
		if ((pltitTemp != null) && (basePoint != null)) {
			// The azimuth is converted from degrees to radians; for example, 90 becomes about
			// 1.571.
			final float angle = (float) Math.toRadians(pltitTemp.getAzimuth());
			temp = JtsGeometryHelper.getCoordinateFromBasePoint(basePoint,
					angle, pltitTemp.getDistance());
		}
		return temp;
	}
	
	/**
	 * Does nothing when no haptic handler was supplied.
	 */
	private void hapticNotify(final HapticFeedback.NotificationEvents event) {
		if ((hapticFeedback != null) && (event != null)){
			hapticFeedback.notify(event);
		}
	}

	/**
	 * Keeps one temp point: the previous point and line are removed, the new point is stored, and
	 * the line is rebuilt by updateTempLineLayer.
	 */
	private void addTempPoint(final Coordinate point) {
		hapticNotify(HapticFeedback.NotificationEvents.NEW_TEMP_POINT);
		if (this.rangefinderTempPointsLayer.getRowsCount() > 0)
			this.rangefinderTempPointsLayer.remove(0);
		if (this.rangefinderTempLinesLayer.getRowsCount() > 0)
			this.rangefinderTempLinesLayer.remove(0);
		// Stores a copy, so later changes to the caller's coordinate do not move the stored point.
		this.tempPoint = new Coordinate(point.x, point.y);
		this.rangefinderTempPointsLayer
				.addGeometry(this.geometryFactory.createPoint(point));
		updateTempLineLayer();
		measurementFeedback.invalidateMap();
	}

	@Override
	public void onRangefinderPoint(final PLTIT pltit) {
		// Null when no base point is set, so in every mode a reading is ignored until a base point
		// exists.
		Coordinate point = getPointFromRangefinder(pltit);
		if (point != null) {
			// NONE shows the reading as a live temp point with a line. RANGEFINDER_POINT clears
			// the temp geometry and hands the point to the feedback. BASEPOINT_RANGEFINDER makes
			// the reading the new base point and reports the current state.
			if (LayerMeasurementTool.ToolMode.NONE.equals(toolMode)) 
				addTempPoint(point);
			else if (LayerMeasurementTool.ToolMode.RANGEFINDER_POINT.equals(toolMode)) {
				clearTempLayers();
				measurementFeedback.onNewSinglePoint(new MapPoint(point.x, point.y));
			} else if (LayerMeasurementTool.ToolMode.BASEPOINT_RANGEFINDER
					.equals(toolMode)) {
				setBasePoint(new MapPoint(point.x, point.y));
				stateChangeListener.onMeasurementToolStateChange(getRangefindersState());
			}
		}
	}

	@Override
	public void onRangefinderStateChange(final MeasurementToolState state) {
		stateChangeListener.onMeasurementToolStateChange(state);
		
	}
	
	/**
	 * Converts dp to pixels using the display metrics; without metrics the value is returned
	 * unchanged.
	 */
	private float calculateDipValue(final float value) {
		return (metrics != null) ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics) : value;
	}
}
