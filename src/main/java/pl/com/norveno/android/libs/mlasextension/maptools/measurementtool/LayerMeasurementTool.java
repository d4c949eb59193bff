/*
 * Runs a map tool that collects the vertices of one point, line or polygon feature for a
 * measure-type layer, taking them from screen taps, GPS fixes or a rangefinder, and sends the
 * finished shape to the SaveMeasuredLayer activity. measuredCoordinates holds the vertices, row i
 * of measurePointLayer mirrors entry i, and updateLayers rebuilds the other overlays from that
 * list after each change. toolMode, editVertexMode and editObjectMode decide what a touch or an
 * incoming point does, and updateToolbarButtons derives the toolbar's button states from them and
 * from measureMethod. Adding, moving, replacing and removing vertices also write the shape, in
 * PL1992, to a backup file that loadFromFile can restore.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTWriter;
import com.vividsolutions.jts.operation.valid.IsValidOp;
import com.vividsolutions.jts.operation.valid.TopologyValidationError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.amldata.MetaAttribute;
import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.amldata.MetaLayer;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveMeasuredLayer;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog.PolygonAreaFeedback;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.HapticFeedback.NotificationEvents;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementToolDialog.LayerMeasurementDialogContent;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementToolFileBackup.BackupFileContent;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementToolObjectModification.GeometryShape;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolStatus;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.rangefinder.MeasurementToolState;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Implements the touch listener and the callback interfaces under which the GPS, rangefinder and
 * object-modification helpers and the layer and area dialogs receive this instance; the overridden
 * interface methods near the end are those entry points.
 */
public class LayerMeasurementTool extends CustomMapToolBase implements OnTouchListener, OnMeasuremetnFeedback,
		OnMeasurementToolStateChange, LayerMeasurementToolDialogFeedback, LayerMeasurementToolObjectMoveFeedback,
		PolygonAreaFeedback {

	/**
	 * Tag for the partial wake lock that setWakeLock creates once; the value is the class's simple
	 * name followed by WakeLock.
	 */
	private static final String WAKE_LOCK_TAG = LayerMeasurementTool.class.getSimpleName() + "WakeLock";

	/**
	 * A string resource id doubles as the notification id, so initNotification, showNotyfication
	 * and the cancel in finishTool all address the same single notification.
	 */
	private static final int NOTIFICATION = R.string.gps_measurment_notification_title;

	/**
	 * Selection stroke colour and its width in dp; initStyles turns the width into pixels through
	 * calculateDipValue.
	 */
	private static final String selectionColorDefault = "#FFA040";
	private static final int selectionStrokeWidthDefault = 2; // dp

	/**
	 * Layer type queried from MetaDatabase in loadLayer; only layers of this type can be opened
	 * for editing by name.
	 */
	private static final String measureLayerType = "measure";

	/**
	 * Tap search radius in dp for hitting vertices and midpoints in vertex edit mode; initStyles
	 * also uses it as the marker size of the selected and last point, and half of it for midpoint
	 * markers.
	 */
	private static final float searchScreenRadius = 15f; // dp

	/**
	 * Chosen from the layer's geometry type by determineTypeOfLayer; it decides which overlays
	 * setOperationMode creates and the minimum vertex count isMeasurementLayerCorrect demands:
	 * three for a polygon, two for a line, one for a point.
	 */
	public enum OperationMode {
		MEASURE_LINE, MEASURE_POLYGON, MEASURE_POINT
	}

	/**
	 * What the next touch, GPS fix or rangefinder reading is used for; only one mode is active at
	 * a time, and most changes go through setToolMode, which also syncs the rangefinder helper,
	 * cancels GPS requests on NONE and moves the magnifier.
	 */
	public enum ToolMode {
		NONE, // none;
		POINT_SCREEN, // adding point from screen;
		INSERT_CIRCLE, // inserting circle;
		INSERT_RECTANGLE, // inserting rectangle;
		GPS_POINT_MANUALLY, // adding point from GPS by tap;
		GPS_POINT_INTERVAL, // adding points from GPS by time
		GPS_POINT_AVERAGED, // adding averaged point from GPS by time
		BASEPOINT_SINGE_GPS, // selecting base point via a single GPS
		BASEPOINT_AVERAGED_GPS, // selecting base point via a averaged GPS
		BASEPOINT_SCREEN, // selecting base point from screen;
		BASEPOINT_RANGEFINDER, // selecting base point via a rangefinder
		RANGEFINDER_POINT, // adding point via a rangefinder
		MOVE_OBJECT, ROTATE_OBJECT, RESIZE, REMOVE_GEOMETRY,
	}

	/**
	 * Source of new vertices; setMeasureMethod builds the matching helpers, and each constant
	 * carries a fixed number: GPS 0, RANGEFINDER 1, MANUAL 2.
	 */
	public enum MeasureMethod {
		GPS(0), RANGEFINDER(1), MANUAL(2);

		public final int methodId;

		private MeasureMethod(int id) {
			methodId = id;
		}
	}

	/**
	 * Created on the first setWakeLock call and reused afterwards; acquired in executeTool and
	 * released in finishTool.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * In vertex edit mode a tap selects an existing vertex, or turns a midpoint into one, instead
	 * of appending, and single GPS, averaged GPS and rangefinder points replace the selected
	 * vertex.
	 */
	private boolean editVertexMode = false;
	/**
	 * In object edit mode a tap on a handle of modificationTool switches to MOVE_OBJECT,
	 * ROTATE_OBJECT or RESIZE, and the following drag transforms the whole shape.
	 */
	private boolean editObjectMode = false;
	private DisplayMetrics metrics = null;

	private ToolMode toolMode = ToolMode.NONE;

	/**
	 * Guards addMapToolbarItems so two toolbar rebuilds cannot interleave their clear and add
	 * steps.
	 */
	private Object toolbarLockObject = new Object();
	/**
	 * Toolbar buttons are recreated on every addMapToolbarItems call; the click listener matches
	 * the clicked view by identity against these fields, and the visibility and enabled updates
	 * assume they are non-null, so addMapToolbarItems must run before updateToolbarButtons.
	 */
	private ImageButton editModeButton = null;
	private ImageButton editGeometryModeButton = null;
	private ImageButton insertRectButton = null;
	private ImageButton insertCircleButton = null;
	private ImageButton pointFromScreen = null;
	private ImageButton gpsSinglePoint = null;
	private ImageButton gpsInterval = null;
	private ImageButton gpsAveraged = null;
	private ImageButton measurmentStop = null;
	private ImageButton pointRemove = null;

	private ImageButton basepointScreen = null;
	private ImageButton basepointSingleGps = null;
	private ImageButton basepointAveragedGps = null;
	private ImageButton basepointRangefinder = null;
	private ImageButton rangefinderPoint = null;
	private ImageButton removeLastPoint = null;
	private ImageButton gpsMeasurementMethod = null;
	private ImageButton manualMeasurementMethod = null;
	private ImageButton rangefinderMeasurementMethod = null;


	/**
	 * Overlay styles built by initStyles; setOperationMode hands them to the memory layers, so
	 * initStyles has to run before any overlay is created.
	 */
	private PolygonSymbolizer measuredStylePolygon;
	private LineSymbolizer measuredStyleLine;
	private PointSymbolizer measuredStylePoint;
	private PointSymbolizer selectedStylePoint;
	private PointSymbolizer lastStylePoint;
	private PointSymbolizer optionalStylePoint;

	/**
	 * Temporary overlays created by setOperationMode: the point layer exists in every mode, the
	 * line, last-point and midpoint layers only for lines and polygons, and the polygon layer only
	 * for polygons, so the others stay null in point mode.
	 */
	private MemoryMapLayer<LineString, Object> measureLineLayer = null;
	private MemoryMapLayer<Polygon, Object> measurePolygonLayer = null;
	private MemoryMapLayer<Point, Object> measurePointLayer = null;
	private MemoryMapLayer<Point, Object> lastPointLayer = null;
	private MemoryMapLayer<Point, Object> betweenPointsLayer = null;


	/**
	 * Working vertex list in map coordinates, in drawing order; the panels and modificationTool
	 * receive this list object, so elsewhere it is cleared and refilled in place, and
	 * loadGeometry, which replaces it, builds new panels right after.
	 */
	private List<Coordinate> measuredCoordinates = null;
	private MetaLayer measuredLayer;
	/**
	 * Builds the overlay geometries; its SRID comes from the map schema and is replaced in
	 * onMapSchemaChange.
	 */
	private GeometryFactory geometryFactory;
	private OperationMode operationMode;

	/**
	 * Both are set together only while a screen point or screen base point is being placed;
	 * drawOnMapView draws its crosshair through currentTouchPoint while downTouchPoint is
	 * non-null.
	 */
	private PointF downTouchPoint = null;
	private PointF currentTouchPoint = null;

	private final Paint currentCrossPaint = new Paint();

	/**
	 * Colour strings are #AARRGGBB or #RRGGBB as the trailing notes state; sizes are in dp and go
	 * through calculateDipValue before use.
	 */
	private static final String measureMainColor = "#A0FF4040"; // argb
	private static final float measureLineWidth = 1.5f; // dp
	private static final String measureFillColor = "#80FFFF40"; // argb
	private static final int measureFillOpacity = 128; // 0-255 range
	private static final float measurePointSize = 10f; // dp
	private static final String currentCrossLineColor = "#FFD0C000"; // argb
	private static final float currentCrossLineWidth = 1.75f; // dp
	private static final String selectedPointFillColor = "#FFFF00"; // rgb

	private MeasureMethod measureMethod;
	/**
	 * Helpers for each measuring source; setMeasureMethod replaces gpsMeasurementTool and
	 * rangefinderMeasurementTool whenever the method changes and leaves both null for MANUAL.
	 */
	private LayerMeasurementToolGps gpsMeasurementTool;
	private LayerMeasurementToolRangefinder rangefinderMeasurementTool;
	private HapticFeedback hapticFeedback;
	/**
	 * Panels with measurement info; created once an operation mode and its overlays exist, and
	 * refreshPanels does nothing while this is null.
	 */
	private LayerMeasurementToolPanels measurementPanels;
	/**
	 * Non-null only during object edit mode on a line or polygon with at least two vertices; it
	 * works on the shared coordinate list and point layer.
	 */
	private LayerMeasurementToolObjectModification modificationTool;
	/**
	 * Backup of the unfinished measurement; null for a new measurement until a layer is picked,
	 * and left null by the File constructor when the file does not exist.
	 */
	private LayerMeasurementToolFileBackup fileBackup;

	/**
	 * Attribute row for the feature, built by loadAttributes from the layer's visible attributes;
	 * it travels to the save activity and into the backup file.
	 */
	private AttributeTableItem tempAttributes;
	/**
	 * Area and shape chosen in the circle or rectangle dialog; onNewPolygonArea clears resizeShape
	 * after inserting, while resizeArea stays for modificationTool until object editing stops.
	 */
	private Double resizeArea;
	private GeometryShape resizeShape;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Index into both measuredCoordinates and the point layer rows; null when no vertex is
	 * selected.
	 */
	private Integer selectedCoordIndex;
	/**
	 * Set only when an existing feature is opened by pk_uid; stopTool and onParentActivityResult
	 * branch on it to tell editing from a new measurement.
	 */
	private GeometryWithDataRow editedGeometry;
	/**
	 * Identify the feature: pk_uid and editedLayerName come from the editing constructor, and uuid
	 * is the geometry guid that the backup, the save activity and removeGeometry use.
	 */
	private Long pk_uid;
	private String uuid;
	private String editedLayerName;


	/**
	 * Pixel value of searchScreenRadius for the current display, set in
	 * updatePaintsWithDisplayMetrics.
	 */
	private float dipSearchScreenRadius;

	/**
	 * Starts a new measurement: with no layer or backup yet, executeTool shows the layer picker.
	 */
	public LayerMeasurementTool() {
		super();
		this.measuredCoordinates = new ArrayList<Coordinate>();
	}

	/**
	 * Recovery entry point: the backup is kept only if the file exists, and executeTool then
	 * restores layer, attributes and geometry from it through loadFromFile; with no file the tool
	 * starts like a new measurement.
	 */
	public LayerMeasurementTool(File backupFile) {
		this.measuredCoordinates = new ArrayList<Coordinate>();
		if (backupFile.exists()) {
			this.fileBackup = new LayerMeasurementToolFileBackup(backupFile);
		}

	}

	/**
	 * Opens an existing feature for editing; pk_uid must be non-null, and its int value is used to
	 * look up the geometry guid. executeTool later loads layer, geometry and attributes by these
	 * keys.
	 */
	public LayerMeasurementTool(String layerName, Long pk_uid) {
		super();
		this.pk_uid = pk_uid;
		this.uuid = AMLDatabase.getInstance().getGeometryGuid(layerName, pk_uid.intValue());
		this.editedLayerName = layerName;
		this.measuredCoordinates = new ArrayList<Coordinate>();
	}

	/**
	 * Must be called before the tool executes: executeTool then shows the delete prompt for the
	 * edited feature instead of starting a measurement. The field is set directly because
	 * setToolMode would update toolbar buttons that addMapToolbarItems has not created yet.
	 */
	public void removeSelectedGeometry() {
		toolMode = ToolMode.REMOVE_GEOMETRY;
	}

	/**
	 * Caches display metrics and converts the dp constants to pixels; it must run before
	 * initStyles, since calculateDipValue returns the raw dp number while metrics is null. For
	 * example, 15 dp at density 2.0 gives a 30 px search radius.
	 */
	private void updatePaintsWithDisplayMetrics() {
		DisplayMetrics dispMetrics = getMapComponent().getAppContext().getResources().getDisplayMetrics();
		metrics = dispMetrics;
		dipSearchScreenRadius = calculateDipValue(metrics, searchScreenRadius);

		currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
		currentCrossPaint.setStrokeWidth(calculateDipValue(metrics, currentCrossLineWidth));
		currentCrossPaint.setStyle(Paint.Style.STROKE);
		currentCrossPaint.setAntiAlias(true);
	}

	/**
	 * Builds the overlay styles with dp sizes converted through the cached metrics; the dash
	 * pattern {8, 2} is passed as written, without conversion.
	 */
	private void initStyles() {

		// Style of selected polygon

		measuredStylePolygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		Stroke stroke = new Stroke();
		stroke.setStrokeColor(selectionColorDefault);
		stroke.setStrokeWidth(calculateDipValue(metrics, selectionStrokeWidthDefault));
		measuredStylePolygon.setStroke(stroke);

		// style of measure line
		measuredStyleLine = new LineSymbolizer(null, 0f, Float.MAX_VALUE);
		Stroke lineStroke = new Stroke();
		lineStroke.setStrokeDashArray(new float[]{8f, 2});
		lineStroke.setStrokeColor(measureMainColor);
		lineStroke.setStrokeWidth(calculateDipValue(metrics, measureLineWidth));
		measuredStyleLine.setStroke(lineStroke);

		// Polygon overlay style: a fill at opacity 128 out of 255, about half transparent.
		measuredStylePolygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		Fill fill = new Fill();
		fill.setFillColor(measureFillColor);
		fill.setFillOpacity(measureFillOpacity);
		measuredStylePolygon.setFill(fill);

		// Style of measured points
		measuredStylePoint = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		measuredStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		measuredStylePoint.setPointSize(calculateDipValue(metrics, measurePointSize), null);
		measuredStylePoint.setPointColor(measureMainColor);

		// Style of selected point (default)
		selectedStylePoint = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		selectedStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		selectedStylePoint.setPointSize(calculateDipValue(metrics, searchScreenRadius), null);
		selectedStylePoint.setMarksBorderWidth(calculateDipValue(metrics, selectionStrokeWidthDefault), metrics);
		selectedStylePoint.setPointColor(selectedPointFillColor);

		// Style of last point (if measure line or measure polygon)
		lastStylePoint = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		lastStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		lastStylePoint.setPointSize(
				calculateDipValue(metrics, searchScreenRadius),
				null);
		lastStylePoint.setPointColor(measureMainColor);

		// Style of point between measured points
		optionalStylePoint = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		optionalStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		optionalStylePoint.setPointSize(calculateDipValue(metrics, searchScreenRadius / 2.0f), null);
		optionalStylePoint.setMarksBorderWidth(calculateDipValue(metrics, measureLineWidth), metrics);
		optionalStylePoint.setPointColor(measureMainColor);
	}

	/**
	 * Lets the user choose the target layer; the choice comes back through
	 * onPickMeasurementLayers, and dismissDialog finishes the tool.
	 */
	private void measurementLayerPicker() {
		LayerMeasurementToolDialog dialog = new LayerMeasurementToolDialog();
		dialog.setDialogContent(LayerMeasurementDialogContent.PICK_LAYER);
		dialog.show(MapComponent.getInstance().getMapView().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Posts the ongoing notification that opens the app's launch activity; CLEAR_TOP with
	 * SINGLE_TOP brings back the running activity instead of stacking a new one. The text starts
	 * with a count of 0 points, and notificationManager must be set before this call.
	 */
	private void initNotification() {
		Context appContext = MapComponent.getInstance().getAppContext();
		Intent notificationIntent = new Intent();
		PackageManager packMgr = appContext.getPackageManager();
		notificationIntent = packMgr.getLaunchIntentForPackage(appContext.getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);
		Resources resources = appContext.getResources();
		notificationBuilder = new NotificationCompat.Builder(MapComponent.getInstance().getAppContext())
				.setContentTitle(getString(R.string.gps_measurment_tool_title)).setTicker(getString(NOTIFICATION))
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))
				.setContentIntent(pendingIntent)
				.setContentText(String.format(getString(R.string.gps_measurment_notification_message), "0"));

		Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(NOTIFICATION, notification);
	}

	@Override
	protected void executeTool() {
		// Either shows the delete prompt for a feature marked by removeSelectedGeometry, or sets
		// up the session. Setup order matters: the notification manager before the notification,
		// metrics before styles, styles and haptics before any overlay or GPS helper, and the
		// geometry factory before loadLayer rebuilds the overlays.
		super.executeTool();

		// Keeps the CPU and screen awake for the whole session, the delete path included;
		// finishTool releases both.
		setWakeLock(true);
		if (ToolMode.REMOVE_GEOMETRY.equals(toolMode) && editedLayerName != null && pk_uid != null) {
			showRemoveGeometryDialog(R.string.gps_measurment_remove_geometry_warning, false);
		} else {
			notificationManager = (NotificationManager) MapComponent.getInstance().getAppContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			initNotification();


			updatePaintsWithDisplayMetrics();
			initStyles();
			hapticFeedback = new HapticFeedback(MapComponent.getInstance().getAppContext());


			if (this.geometryFactory == null) {
				MapSchema mapSchema = getMapComponent().getMapSchema();
				if (mapSchema != null) {
					updateGeoFactoryWithMapSchema(mapSchema);
				}
			}
			if (pk_uid != null) {
				loadLayer(this.editedLayerName);
			}
			// True for a fresh start or a successful recovery; when loadFromFile returns false the
			// block is skipped, so no picker appears and the scale bar and zoom buttons keep their
			// state.
			if (this.fileBackup == null || loadFromFile()) {
				if (measuredLayer == null) {
					measurementLayerPicker();
				}
				// When editing an existing feature, a new backup is started at the fixed path from
				// the loaded uuid, layer, attributes and geometry, and GPS becomes the initial
				// method.
				if (pk_uid != null) {
					fileBackup = new LayerMeasurementToolFileBackup(getBackupFile());
					fileBackup.initFile(uuid, measuredLayer.layerName);
					fileBackup.updateAttributes(tempAttributes);
					fileBackup.updateGeometry(editedGeometry.geometry);
					setMeasureMethod(MeasureMethod.GPS);
				}
				// Hides the scale bar and disables the zoom buttons for the session; finishTool
				// turns both back on.
				setVisibilityOfScaleBar(false);
				MapComponent.getInstance().getMapView().setZoomButtonsState(false);
			}
		}
	}

	/**
	 * Restores an unfinished measurement and returns true only when layer, mode and shape state
	 * were all set up. A missing layer or invalid backup shows a toast and stops the tool, an
	 * unsupported layer type is handled inside determineTypeOfLayer, and a null backup just
	 * returns false.
	 */
	private boolean loadFromFile() {
		boolean loaded = false;
		BackupFileContent backup = fileBackup.loadFromFile();
		if (backup != null) {
			measuredLayer = MetaDatabase.getInstance().getMetaLayer(backup.layer);
			if (measuredLayer != null && backup.isValid()) {
				OperationMode mode = determineTypeOfLayer(measuredLayer);
				if (mode == null) {
					return false;
				}
				setOperationMode(mode);
				tempAttributes = loadAttributes(false);
				// Backup attribute values are copied onto a blank row by matching column names;
				// names with no matching visible column are ignored.
				for (LayerAttributeValue attr : backup.attributes) {
					for (int i = 0; i < tempAttributes.getColumns().size(); i++) {
						if (attr.getAttrName().equals(tempAttributes.getColumns().get(i))) {
							tempAttributes.getValues().set(i, attr.getAttrTextValue());
						}
					}
				}

				uuid = backup.uuid;
				Geometry geom = null;
				// The backup holds geometry in PL1992, as written by updateGemetryInBackupFile, so
				// it is transformed into the map's reference system unless the map already uses
				// PL1992. Multi-part geometries are reduced to their first part, e.g. a two-part
				// MULTIPOLYGON restores only part 0.
				if (backup.geometry != null && backup.geometry.isValid()) {
					MapReferenceSystem mapRefSys = getMapComponent().getMapViewSettings().getMapReferenceSystem();
					if (mapRefSys.getSRID() != SpatialReferenceSystem.PL1992.srid) {
						switch (GeometryType.valueOfIgnoreCase(backup.geometry.getGeometryType())) {
							case POINT:
								Point pointToSave = (Point) backup.geometry;
								pointToSave.setSRID(SpatialReferenceSystem.PL1992.srid);
								SRSTransformation transform = new SRSTransformation(SpatialReferenceSystem.PL1992,
										SpatialReferenceSystem.findBySRID(mapRefSys.getSRID()));
								geom = transform.getTransformation().transform(pointToSave);
								break;
							case LINESTRING:
							case MULTILINESTRING:
								// geom is still null here, so it doubles as a flag: it is set only
								// when the backup holds a MultiLineString, and then only that
								// first line is transformed.
								if (backup.geometry instanceof MultiLineString) {
									geom = backup.geometry.getGeometryN(0);
								}
								LineString lineStringToSave;
								if (geom == null) {
									lineStringToSave = (LineString) backup.geometry;
								} else {
									lineStringToSave = (LineString) geom;
								}
								lineStringToSave.setSRID(SpatialReferenceSystem.PL1992.srid);
								transform = new SRSTransformation(SpatialReferenceSystem.PL1992,
										SpatialReferenceSystem.findBySRID(mapRefSys.getSRID()));
								geom = transform.getTransformation().transform(lineStringToSave);
								break;
							case POLYGON:
							case MULTIPOLYGON:
								if (backup.geometry instanceof MultiPolygon) {
									geom = backup.geometry.getGeometryN(0);
								}
								com.vividsolutions.jts.geom.Polygon polygonToSave;
								if (geom == null) {
									polygonToSave = (com.vividsolutions.jts.geom.Polygon) backup.geometry;
								} else {
									polygonToSave = (com.vividsolutions.jts.geom.Polygon) geom;
								}
								polygonToSave.setSRID(SpatialReferenceSystem.PL1992.srid);
								transform = new SRSTransformation(SpatialReferenceSystem.PL1992,
										SpatialReferenceSystem.findBySRID(mapRefSys.getSRID()));
								geom = transform.getTransformation().transform(polygonToSave);
								break;
						}
					} else {
						geom = backup.geometry;
					}
					// Scrolling is on here, so the map centres and zooms on the recovered shape.
					loadGeometry(geom, true);
				} else {
					// Without a valid geometry the panels are still created over the empty list;
					// refreshPanels skips all updates while measurementPanels is null.
					measurementPanels = new LayerMeasurementToolPanels(measurePointLayer, measurePolygonLayer,
							measureLineLayer, measuredCoordinates);
				}
				setMeasuredLayerVisible(measuredLayer);
				setMeasureMethod(MeasureMethod.GPS);
				loaded = true;
			} else {
				Toast.makeText(MapComponent.getInstance().getAppContext(),
						R.string.unfinished_measurement_recovery_failed_text, Toast.LENGTH_LONG).show();
				stopCustomTool();
			}
		}
		return loaded;
	}

	/**
	 * Fixed file name from resources under the app's root directory, so every measurement uses the
	 * same backup path.
	 */
	private File getBackupFile() {
		Context ctx = MapComponent.getInstance().getAppContext();
		File backupFile = new File(ContextFileHelper.getRootDir(ctx, true), ctx.getString(R.string.measure_backup_file));
		return backupFile;
	}

	/**
	 * Rebuilds the notification under the same id, which replaces the text of the one already
	 * shown; refreshPanels calls this on every refresh.
	 */
	private void showNotyfication(String points) {

		notificationBuilder.setContentText(String.format(getString(R.string.gps_measurment_notification_message),
				points));

		Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFICATION, notification);
	}

	/**
	 * Works only when the map view's context is an Activity: the partial wake lock keeps the CPU
	 * running and FLAG_KEEP_SCREEN_ON keeps the screen on while the window is shown. Calls come in
	 * pairs, true in executeTool and false in finishTool, on a lock created once.
	 */
	private void setWakeLock(boolean enabled) {
		Context mapViewContext = getMapView(false).getContext();
		if (mapViewContext != null && mapViewContext instanceof Activity) {
			Activity activity = (Activity) mapViewContext;

			if (wakeLock == null) {
				PowerManager powerManager = (PowerManager) mapViewContext.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
			}
			if (enabled) {
				wakeLock.acquire();
			} else {
				wakeLock.release();
			}

			if (enabled) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

		} else {
			Log.w(tag, "mapViewContext is null or is not Activity");
		}
	}

	/**
	 * Skipped once the tool has been recycled.
	 */
	private void setVisibilityOfScaleBar(boolean visible) {
		if (!this.isRecycled()) {
			getMapComponent().setVisibilityOfScaleBar(visible);
		}
	}

	/**
	 * Searches only measure-type layers by name; on a match it sets the layer and operation mode,
	 * which creates the overlays, then loads the feature. With no match measuredLayer stays null
	 * and nothing is loaded.
	 */
	private void loadLayer(String LayerName) {
		List<MetaLayer> measureLayer = MetaDatabase.getInstance().getLayersOfType(measureLayerType);
		for (MetaLayer layer : measureLayer) {
			if (layer.layerName.equals(LayerName)) {
				measuredLayer = layer;
				setOperationMode(determineTypeOfLayer(layer));
				break;
			}
		}
		if (measuredLayer != null) {
			loadGeometryByPkUid(LayerName, this.pk_uid);
		}

	}

	private void loadGeometryByPkUid(String layerName, Long pk_uid) {
		// Reads the feature by primary key with every schema attribute column of the layer, in the
		// map's SRID, builds the attribute row from its values, shows its vertices and starts
		// vertex edit mode directly.
		ArrayList<MetaAttribute> attrNames = getMapComponent().getMapSchema().getAmlLayersAttributes(layerName);
		String[] cols = new String[attrNames.size()];
		for (int j = 0; j < attrNames.size(); j++) {
			cols[j] = attrNames.get(j).attrName;
		}

		this.editedGeometry = AMLDatabase.getInstance().getGeometryForEdit(pk_uid, layerName, cols,
				getMapComponent().getMapSchema().getMapSrid());

		this.tempAttributes = loadAttributes(true);
		loadGeometry(this.editedGeometry.geometry, false);
		startEditVertices();
	}

	private void loadGeometry(Geometry geometry, boolean scrollToGeometry) {
		if (geometry != null) {
			// For a polygon, getCoordinates includes the closing coordinate, which repeats the
			// first one; it is dropped, as the tool closes the ring itself.
			this.measuredCoordinates = new ArrayList<Coordinate>(Arrays.asList(geometry.getCoordinates()));
			if (geometry.getDimension() == 2) {
				this.measuredCoordinates.remove(this.measuredCoordinates.size() - 1);
			}
			// Each vertex becomes one point-layer row in map SRID, in list order, keeping row i
			// aligned with coordinate i.
			for (Coordinate coord : this.measuredCoordinates) {
				Point point = JtsGeometryHelper.createPoint(coord.x, coord.y);
				point.setSRID(getMapComponent().getMapSchema().getMapSrid());
				this.measurePointLayer.addGeometry(point);
			}
			measurementPanels = new LayerMeasurementToolPanels(measurePointLayer, measurePolygonLayer, measureLineLayer,
					measuredCoordinates);
			updateLayers();
			// With scrolling on, the map centres on the centroid and zooms so the geometry's
			// extent fits.
			if (scrollToGeometry) {
				Point centroid = geometry.getCentroid();
				MapComponent.getInstance().setMapCenter(new MapPoint(centroid.getX(), centroid.getY()));
				zoomToMeasurement(geometry, null, null);
			}
		}
	}

	private void updateGeoFactoryWithMapSchema(MapSchema mapSchema) {
		int srid = mapSchema.getMapSrid();
		// FLOATING precision keeps coordinates unrounded, and the map SRID is stamped on the
		// geometries the factory creates.
		geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), srid);
	}

	@Override
	protected void finishTool() {
		// Undoes executeTool: releases the wake lock, clears caches, removes each overlay from the
		// temporal collection before recycling it, stops the helpers and the notification,
		// restores the scale bar and zoom buttons, and only then lets the base class finish.
		setWakeLock(false);
		getMapComponent().clearMeasurementCache(true);
		getMapComponent().clearMemoryCache(true);
		TemporalMapLayerCollection drawableLayers = getMapComponent().getTemporalLayers();
		if (measurePointLayer != null) {
			drawableLayers.removeLayer(measurePointLayer);
		measurePointLayer.recycle();
			measurePointLayer = null;
		}
		if (lastPointLayer != null) {
			drawableLayers.removeLayer(lastPointLayer);
		lastPointLayer.recycle();
			lastPointLayer = null;

		}
		if (measurePolygonLayer != null) {
			drawableLayers.removeLayer(measurePolygonLayer);
		measurePolygonLayer.recycle();
			measurePolygonLayer = null;
		}
		if (measureLineLayer != null) {
			drawableLayers.removeLayer(measureLineLayer);
		measureLineLayer.recycle();
			measureLineLayer = null;
		}
		if (betweenPointsLayer != null) {
			drawableLayers.removeLayer(betweenPointsLayer);
		betweenPointsLayer.recycle();
			betweenPointsLayer = null;
		}
		if (gpsMeasurementTool != null) {
			gpsMeasurementTool.clearGpsTool();
		}
		if (rangefinderMeasurementTool != null) {
			rangefinderMeasurementTool.clearRangefinderTool();
		}
		if (modificationTool != null) {
			modificationTool.clear();
			modificationTool = null;
			resizeArea = null;
			resizeShape = null;
		}
		if (measurementPanels != null) {
			measurementPanels.clear();
		}
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION);
		}
		setVisibilityOfScaleBar(true);
		getMapComponent().invalidateMapView();
		MapComponent.getInstance().getMapView().setZoomButtonsState(true);
		super.finishTool();
	}

	private void setMeasureMethod(MeasureMethod method) {
		// Rebuilds helpers only when the method actually changes: both old helpers are cleared,
		// RANGEFINDER gets a rangefinder helper plus a GPS helper for GPS base points, GPS gets a
		// GPS helper that then checks GPS status, and MANUAL gets neither. Picking the current
		// method again only re-highlights its entry in the method group.
		if (!method.equals(measureMethod)) {
			measureMethod = method;
			if (rangefinderMeasurementTool != null) {
				rangefinderMeasurementTool.clearRangefinderTool();
				rangefinderMeasurementTool = null;
			}
			if (gpsMeasurementTool != null) {
				gpsMeasurementTool.clearGpsTool();
				gpsMeasurementTool = null;
			}
			if (method == MeasureMethod.RANGEFINDER) {
				gpsMeasurementTool = new LayerMeasurementToolGps(this, this, hapticFeedback);
				rangefinderMeasurementTool = new LayerMeasurementToolRangefinder(getMapComponent(), this, this, metrics,
						hapticFeedback);
			} else if (method == MeasureMethod.GPS) {
				gpsMeasurementTool = new LayerMeasurementToolGps(this, this, hapticFeedback);
				gpsMeasurementTool.checkGpsStatus();
			}
			updateToolbarButtons();
		} else if (measureMethod != null) {
			ImageButton methodSwitcher;
			switch (method) {
				case GPS:
					methodSwitcher = gpsMeasurementMethod;
					break;
				case RANGEFINDER:
					methodSwitcher = rangefinderMeasurementMethod;
					break;
				case MANUAL:
					methodSwitcher = manualMeasurementMethod;
					break;
				default:
					methodSwitcher = gpsMeasurementMethod;
			}
			switchMultiButtonItem(MapComponent.getInstance().getMapView(),
					R.drawable.measurement_method_button_selector, methodSwitcher, 1, false, true, false);
		}
	}

	private void cancelTool() {
		// Finishes only a tool that is still executing; the status check and finish run under this
		// instance's lock, so other code synchronized on the tool cannot interleave with them.
		synchronized (this) {
			if (getStatus() == MapToolStatus.EXECUTING) {
				finish();
			}
		}
	}

	private void setMeasuredLayerVisible(MetaLayer measuredLayer) {
		getMapComponent().setMeasureLayerVisible(measuredLayer.layerName);
	}

	private void setOperationMode(OperationMode operationMode) {
		// Creates the overlays for the mode in the temporal layer collection; the point layer
		// comes last in every mode and gets the selection style. The midpoint layer starts visible
		// only in vertex edit mode, and the toolbar is then rebuilt because several buttons depend
		// on the mode.
		this.operationMode = operationMode;
		TemporalMapLayerCollection temporalLayers = getMapComponent().getTemporalLayers();
		switch (operationMode) {
			case MEASURE_POLYGON:
				measurePolygonLayer = temporalLayers.addMemoryLayer(GeometryType.POLYGON, measuredStylePolygon);
				measureLineLayer = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, measuredStyleLine);
				lastPointLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, lastStylePoint);
				betweenPointsLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, optionalStylePoint);
				betweenPointsLayer.setVisible(editVertexMode);
				break;
			case MEASURE_LINE:
				measureLineLayer = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, measuredStyleLine);
				lastPointLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, lastStylePoint);
				betweenPointsLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, optionalStylePoint);
				betweenPointsLayer.setVisible(editVertexMode);
				break;
		}
		measurePointLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, measuredStylePoint);
		measurePointLayer.addSelectionStyle(selectedStylePoint);
		MapView mapView = getMapView(true);
		if (mapView != null) {
			addMapToolbarItems(mapView);
		}
		updateToolbarButtons();
	}

	/*
	 * Returns operation mode based on layer type
	 */
	private OperationMode determineTypeOfLayer(MetaLayer layer) {

		// The mode comes from the type of the layer's Geometry attribute, upper-cased:
		// MULTIPOLYGON gives polygons, MULTILINESTRING lines and POINT points. Any other known
		// type shows a toast, finishes the tool and returns null, and callers stop on null;
		// GeometryType.valueOf throws IllegalArgumentException for a name it has no constant for.
		MetaAttribute geometryAttribute = layer.findAttribute("Geometry", true);
		String layerType = geometryAttribute.attrType.toString().toUpperCase(Locale.ENGLISH);

		OperationMode mode;
		switch (GeometryType.valueOf(layerType)) {
			case MULTIPOLYGON:
				mode = OperationMode.MEASURE_POLYGON;
				break;
			case MULTILINESTRING:
				mode = OperationMode.MEASURE_LINE;
				break;
			case POINT:
				mode = OperationMode.MEASURE_POINT;

				break;
			default:
				Toast.makeText(getMapView(false).getContext(), R.string.gps_measurment_pick_layer_wrong_layer,
						Toast.LENGTH_LONG).show();
				finish();
				mode = null;
				break;
		}
		return mode;
	}

	private void saveMeasuredLayer() {
		// Takes the current shape from the overlay for the mode, converts it to PL1992 in multi
		// form and validates it with IsValidOp. Invalid shapes only get a toast, with a separate
		// message for self-intersections, e.g. a four-vertex polygon whose edges cross in a bow
		// tie. Valid ones go as WKT, with attributes, layer, uuid and an edit flag, to
		// SaveMeasuredLayer under request code 123, answered in onParentActivityResult.
		MapView mapView = getMapComponent().getMapView();
		if (mapView != null) {
			Geometry geometryToSave = null;
			MapReferenceSystem mapRefSys = getMapComponent().getMapViewSettings().getMapReferenceSystem();
			switch (operationMode) {
				case MEASURE_POLYGON:
					geometryToSave = measurePolygonLayer.getLastGeometry();
					geometryToSave = prepareGeometryToSave(geometryToSave, mapRefSys.getSRID());
					geometryToSave.setSRID(SpatialReferenceSystem.PL1992.srid);
					break;
				case MEASURE_LINE:
					geometryToSave = measureLineLayer.getLastGeometry();
					geometryToSave = prepareGeometryToSave(geometryToSave, mapRefSys.getSRID());
					geometryToSave.setSRID(SpatialReferenceSystem.PL1992.srid);
					break;
				case MEASURE_POINT:
					geometryToSave = measurePointLayer.getLastGeometry();
					geometryToSave = prepareGeometryToSave(geometryToSave, mapRefSys.getSRID());
					geometryToSave.setSRID(SpatialReferenceSystem.PL1992.srid);
					break;
			}
			IsValidOp validOp = new IsValidOp(geometryToSave);
			if (!validOp.isValid()) {
				TopologyValidationError validationError = validOp.getValidationError();
				String msg;
				if (validationError.getErrorType() == TopologyValidationError.SELF_INTERSECTION
						|| validationError.getErrorType() == TopologyValidationError.RING_SELF_INTERSECTION) {
					msg = getString(R.string.measurement_invalid_geometry_self_intersect);
				} else {
					msg = getString(R.string.measurement_invalid_geometry_other);
				}
				Toast.makeText(MapComponent.getInstance().getAppContext(), msg, Toast.LENGTH_SHORT).show();
			} else {
				WKTWriter wktWriter = new WKTWriter();
				Intent intent = new Intent(mapView.getContext(), SaveMeasuredLayer.class);
				Bundle bundle = new Bundle();
				// EditMode is true whenever a layer name was given to the editing constructor.
				bundle.putBoolean("EditMode", StringUtils.isNullOrEmpty(this.editedLayerName) ? false : true);
				bundle.putParcelable("extraAttributes", tempAttributes);
				bundle.putParcelable("extraLayerName", measuredLayer);
				bundle.putString("extraUuid", uuid);
				bundle.putString("extraWkt",
						geometryToSave != null ? wktWriter.write(geometryToSave) : null);
				intent.putExtras(bundle);
				((Activity) mapView.getContext()).startActivityForResult(intent, 123);
			}
		}
	}

	private Geometry prepareGeometryToSave(Geometry geometryToSave, int Srid) {
		// Stamps Srid on the geometry, which changes the overlay's own object, transforms it to
		// PL1992 unless Srid already is PL1992, and wraps a line or polygon in a one-member multi
		// geometry from geometryFactory; points stay single. For example, a LineString in another
		// SRID comes back as a MULTILINESTRING holding one line in PL1992 coordinates. The factory
		// carries the map SRID, so callers set PL1992 on the result themselves.
		switch (GeometryType.valueOfIgnoreCase(geometryToSave.getGeometryType())) {
			case POINT:
				Point pointToSave = (Point) geometryToSave;
				pointToSave.setSRID(Srid);
				if (pointToSave.getSRID() != SpatialReferenceSystem.PL1992.srid) {
					SRSTransformation transform = new SRSTransformation(SpatialReferenceSystem.findBySRID(pointToSave
							.getSRID()), SpatialReferenceSystem.PL1992);
					geometryToSave = transform.getTransformation().transform(pointToSave);
				}
				break;
			case LINESTRING:
				LineString lineStringToSave = (LineString) geometryToSave;
				lineStringToSave.setSRID(Srid);
				if (lineStringToSave.getSRID() != SpatialReferenceSystem.PL1992.srid) {
					SRSTransformation transform = new SRSTransformation(SpatialReferenceSystem
							.findBySRID(lineStringToSave.getSRID()), SpatialReferenceSystem.PL1992);
					geometryToSave = transform.getTransformation().transform(lineStringToSave);
				}
				geometryToSave = geometryFactory.createMultiLineString(new LineString[]{(LineString) geometryToSave});
				break;
			case POLYGON:
				Polygon polygonToSave = (Polygon) geometryToSave;
				polygonToSave.setSRID(Srid);
				if (polygonToSave.getSRID() != SpatialReferenceSystem.PL1992.srid) {
					SRSTransformation transform = new SRSTransformation(SpatialReferenceSystem.findBySRID(polygonToSave
							.getSRID()), SpatialReferenceSystem.PL1992);
					geometryToSave = transform.getTransformation().transform(polygonToSave);
				}
				geometryToSave = geometryFactory.createMultiPolygon(new com.vividsolutions.jts.geom.Polygon[]{(com.vividsolutions.jts.geom.Polygon) geometryToSave});
				break;
		}
		return geometryToSave;
	}

	private boolean isMeasurementLayerCorrect(boolean silentMode) {
		// Compares the vertex count in the point layer with the mode's minimum: 3 for polygons, 2
		// for lines, 1 for points. For example, a line with one vertex fails and, unless
		// silentMode is set, shows the incorrect-layer dialog.
		boolean result = false;
		switch (operationMode) {
			case MEASURE_POLYGON:
				if (measurePointLayer.getRowsCount() >= 3) {
					result = true;
				} else {
					if (!silentMode) {
						showIncorrectLayerDialog(R.string.gps_measurment_incorrect_polygon_layer_dialog);
					}
				}
				break;
			case MEASURE_LINE:
				if (measurePointLayer.getRowsCount() >= 2) {
					result = true;
				} else {
					if (!silentMode) {
						showIncorrectLayerDialog(R.string.gps_measurment_incorrect_line_layer_dialog);
					}
				}
				break;
			case MEASURE_POINT:
				if (measurePointLayer.getRowsCount() >= 1) {
					result = true;
				} else {
					if (!silentMode) {
						showIncorrectLayerDialog(R.string.gps_measurment_incorrect_point_layer_dialog);
					}
				}
				break;
		}
		return result;
	}

	private void showIncorrectLayerDialog(int dialogMessage) {
		// Yes leaves the user measuring, as its handler is empty; No deletes the backup and stops
		// the tool, discarding the measurement.
		Builder dialog = new AlertDialog.Builder(getMapComponent().getMapView().getContext());
		dialog.setTitle(R.string.gps_measurment_incorrect_layer_dialog_title);
		dialog.setIcon(R.drawable.ic_action_warning);
		dialog.setMessage(dialogMessage);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				fileBackup.deleteFile();
				stopCustomTool();
			}
		});
		dialog.create();
		dialog.show();

	}

	private void resetTool() {
		// Clears the current shape, selection, edit modes and modification state and starts a
		// blank attribute row, keeping layer, overlays and measuring method for the next feature.
		getMapComponent().clearMeasurementCache(true);
		getMapComponent().clearMemoryCache(true);
		getMapComponent().invalidateMapView();
		selectedCoordIndex = null;
		downTouchPoint = null;
		removeAllPoints();
		setEditVerticesMode(false);
		setEditObjectMode(false);
		if (modificationTool != null) {
			modificationTool.clear();
			modificationTool = null;
			resizeArea = null;
			resizeShape = null;
		}
		tempAttributes = loadAttributes(false);
	}

	private void continueMeasurementDialog() {
		// Runs after a new feature was saved: the tool resets, and a fresh uuid and backup file
		// are started, so the next save carries a different uuid.
		if (!this.isRecycled()) {
			resetTool();
			this.uuid = UUID.randomUUID().toString();
			this.fileBackup = new LayerMeasurementToolFileBackup(getBackupFile());
			fileBackup.initFile(uuid, measuredLayer.layerName);
			this.tempAttributes = loadAttributes(false);
			fileBackup.updateAttributes(tempAttributes);
		}
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint filterPaint) {
		// While a screen placement is in progress, draws a full-width and full-height crosshair
		// through the current touch point before the base class draws.
		if (downTouchPoint != null) {
			// lines crossing in current touch point
			canvas.drawLine(0f, currentTouchPoint.y, canvas.getWidth() - 1, currentTouchPoint.y, currentCrossPaint);
			canvas.drawLine(currentTouchPoint.x, 0f, currentTouchPoint.x, canvas.getHeight() - 1, currentCrossPaint);
		}
		super.drawOnMapView(canvas, filterPaint);
	}

	@Override
	protected void recycleTool() {
		// Runs after the base recycle: cancelTool finishes a still-executing tool, which already
		// removes and nulls the overlays through finishTool, and the checks below recycle whatever
		// overlays are left.
		super.recycleTool();
		cancelTool();
		if (measurePointLayer != null) {
			measurePointLayer.recycle();
			measurePointLayer = null;
		}
		if (measurePolygonLayer != null) {
			measurePolygonLayer.recycle();
			measurePolygonLayer = null;
		}
		if (measureLineLayer != null) {
			measureLineLayer.recycle();
			measureLineLayer = null;
		}
		if (betweenPointsLayer != null) {
			betweenPointsLayer.recycle();
			betweenPointsLayer = null;
		}
		if (measuredCoordinates != null) {
			measuredCoordinates.clear();
		}
		selectedCoordIndex = null;
		measuredStylePolygon = null;
		measuredStyleLine = null;
		measuredStylePoint = null;
		selectedStylePoint = null;
		downTouchPoint = null;
	}

	private void updateGemetryInBackupFile() {
		// Writes the current shape to the backup in PL1992 and in the same multi form used for
		// saving; when the overlay yields no geometry the backup keeps its previous shape.
		Geometry geometry = null;
		MapReferenceSystem mapRefSys = getMapComponent().getMapViewSettings().getMapReferenceSystem();
		switch (operationMode) {
			case MEASURE_POLYGON:
				geometry = measurePolygonLayer.getLastGeometry();
				break;
			case MEASURE_LINE:
				geometry = measureLineLayer.getLastGeometry();
				break;
			case MEASURE_POINT:
				geometry = measurePointLayer.getLastGeometry();
				break;
		}
		if (geometry != null) {
			geometry = prepareGeometryToSave(geometry, mapRefSys.getSRID());
			geometry.setSRID(SpatialReferenceSystem.PL1992.srid);
			fileBackup.updateGeometry(geometry);
		}
	}

	private void addMeasureCoord(MapPoint realPoint) {
		// Appends a vertex and refreshes each dependent view: overlays, panels, toolbar,
		// modification extent, map and backup. In point mode the point layer keeps only its newest
		// row, so the drawn feature is a single point.
		hapticNotify(HapticFeedback.NotificationEvents.NEW_MEASURE_POINT);

		final Coordinate coord = new Coordinate(realPoint.x, realPoint.y);
		measuredCoordinates.add(coord);
		if (operationMode == OperationMode.MEASURE_POINT && measurePointLayer.getRowsCount() > 0) {
			measurePointLayer.remove(0);
		}
		measurePointLayer.addGeometry(geometryFactory.createPoint(coord));
		updateLayers();
		refreshPanels();
		updateToolbarButtons();

		if (modificationTool != null) {
			modificationTool.recalcExtent();
		}
		if (!isRecycled()) {
			invalidateMapView();
		}

		updateGemetryInBackupFile();
	}

	private void updateLayers() {
		// Rebuilds the derived overlays from measuredCoordinates in a fixed order: midpoints, the
		// open line, the polygon in polygon mode, the last-point marker, and finally the panels.
		updateBetweenPointsLayer();
		if (operationMode == OperationMode.MEASURE_POLYGON) {
			updateLineLayer();
			updatePolygonLayer();
		} else if (operationMode == OperationMode.MEASURE_LINE) {
			updateLineLayer();
		}
		updateLastPointLayer();
		refreshPanels();

	}

	private void updateLastPointLayer() {
		// Marks the last vertex unless it is the selected one. For example, with four vertices,
		// selecting index 3 shows no marker while selecting index 1 marks index 3. It does nothing
		// in point mode, where this layer is null.
		if (lastPointLayer != null) {
			lastPointLayer.clear();
			if (selectedCoordIndex == null || selectedCoordIndex != null
					&& selectedCoordIndex != measuredCoordinates.size() - 1) {
				if (measuredCoordinates != null && measuredCoordinates.size() > 0) {
					lastPointLayer.addGeometry(geometryFactory.createPoint(measuredCoordinates
							.get(measuredCoordinates.size() - 1)));
				}
			}
		}
	}

	private void replaceMeasureCoord(MapPoint realPoint) {
		// Replaces the selected vertex with an incoming GPS or rangefinder point in vertex edit
		// mode; selectedCoordIndex must be non-null, as unboxing null in the set call throws. In
		// point mode the single point row is swapped instead of being updated by index.
		final Coordinate coord = new Coordinate(realPoint.x, realPoint.y);
		measuredCoordinates.set(selectedCoordIndex, coord);
		if (operationMode == OperationMode.MEASURE_POINT) {
			if (measurePointLayer.getRowsCount() > 0) {
				measurePointLayer.remove(0);
			}
			measurePointLayer.addGeometry(geometryFactory.createPoint(coord));
		} else {
			measurePointLayer.setGeometry(selectedCoordIndex, geometryFactory.createPoint(coord));
		}
		updateLayers();
		if (modificationTool != null) {
			modificationTool.recalcExtent();
		}
		if (!isRecycled()) {
			invalidateMapView();
		}
		updateGemetryInBackupFile();
	}

	private void removeMeasureCoord(int coordIndex) {
		// Removes the same index from the list and the point layer to keep them aligned, then
		// refreshes overlays, toolbar, extent and backup.
		measuredCoordinates.remove(coordIndex);
		if (measurePointLayer.getRowsCount() > 0) {
			measurePointLayer.remove(coordIndex);
		}
		updateLayers();
		updateToolbarButtons();

		if (modificationTool != null) {
			modificationTool.recalcExtent();
		}
		if (!isRecycled()) {
			invalidateMapView();
		}
		updateGemetryInBackupFile();
	}

	private void removeLastCoord() {
		// Drops the final vertex, or shows a toast when there is none; the backup is rewritten in
		// either case.
		if (!isMeasurePointsLayerEmpty()) {
			int lastPointIndex = measuredCoordinates.size() - 1;
			measuredCoordinates.remove(lastPointIndex);
			measurePointLayer.remove(lastPointIndex);
			updateLayers();
			updateToolbarButtons();

			if (modificationTool != null) {
				modificationTool.recalcExtent();
			}
			if (!isRecycled()) {
				invalidateMapView();
			}
		} else {
			Toast.makeText(getMapComponent().getAppContext(), R.string.gps_measurment_remove_geometry_no_geometry,
					Toast.LENGTH_LONG).show();
		}
		updateGemetryInBackupFile();
	}

	private void updateBetweenPointsLayer() {
		// Places one midpoint per edge, so midpoint i lies between vertices i and i + 1, and
		// polygons get one more for the closing edge. For example, a triangle A, B, C yields
		// midpoints AB, BC and CA at indices 0, 1 and 2, and activateOptionalPoint relies on this
		// numbering. Fewer than two vertices leave the layer empty.
		if (betweenPointsLayer != null) {
			if (measuredCoordinates.size() < 2) {
				betweenPointsLayer.clear();
			} else {
				betweenPointsLayer.clear();
				Coordinate lastCoord = null;
				for (Coordinate coord : measuredCoordinates) {
					if (lastCoord == null) {
						lastCoord = coord;
					} else {
						Point averagedPoint = JtsGeometryHelper
								.getAverageFromCoords(new Coordinate[]{lastCoord, coord});
						betweenPointsLayer.addGeometry(averagedPoint);
						lastCoord = coord;
					}
				}
				if (operationMode.equals(OperationMode.MEASURE_POLYGON)) {
					Point averagedPoint = JtsGeometryHelper.getAverageFromCoords(new Coordinate[]{
							measuredCoordinates.get(0),
							measuredCoordinates.get(measuredCoordinates.size() - 1)});
					betweenPointsLayer.addGeometry(averagedPoint);
				}
			}
		}
	}

	private void updateLineLayer() {
		// Keeps the line as the single row 0, replaced on each change; fewer than two vertices
		// clear it. In polygon mode this is the outline without its closing edge.
		if (measuredCoordinates.size() < 2) {
			measureLineLayer.clear();
		} else {
			LineString newLine = geometryFactory.createLineString(measuredCoordinates
					.toArray(new Coordinate[measuredCoordinates.size()]));
			if (measureLineLayer.getRowsCount() == 0) {
				measureLineLayer.addGeometry(newLine);
			} else {
				measureLineLayer.setGeometry(0, newLine);
			}
		}
	}

	private void updatePolygonLayer() {

		// toArray into an array one longer than the list leaves a free last slot, which receives
		// the first coordinate to close the ring; A, B, C becomes A, B, C, A. Fewer than three
		// vertices clear the layer, as a JTS ring needs at least four coordinates.
		if (measuredCoordinates.size() < 3) {
			measurePolygonLayer.clear();
		} else {
			Coordinate[] ringCoords = measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size() + 1]);
			ringCoords[ringCoords.length - 1] = ringCoords[0];
			LinearRing newRing = geometryFactory.createLinearRing(ringCoords);
			com.vividsolutions.jts.geom.Polygon newPolygon = geometryFactory.createPolygon(newRing, null);
			if (measurePolygonLayer.getRowsCount() == 0) {
				measurePolygonLayer.addGeometry(newPolygon);
			} else {
				measurePolygonLayer.setGeometry(0, newPolygon);
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Handles only single-pointer events. Down and up return false so the map view still
		// receives them, and moves are consumed only when the current tool mode uses them;
		// two-pointer events are always reported as handled.
		boolean handled = false;
		if (!isRecycled()) {
			if (event.getPointerCount() == 1) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						onOnePointerUp(event.getX(), event.getY());
						break;
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						onOnePointerDown(event.getX(), event.getY());
						break;
					case MotionEvent.ACTION_MOVE:
						if (ToolMode.BASEPOINT_SCREEN.equals(toolMode)) {
							setMagnifierTouchPoint();
							handled = onBasePointMove(event.getX(), event.getY());
						} else if (ToolMode.POINT_SCREEN.equals(toolMode)) {
							setMagnifierTouchPoint();
							handled = onOnePointerMove(event.getX(), event.getY());
						} else if (ToolMode.MOVE_OBJECT.equals(toolMode)) {
							handled = modificationTool.onMove(event.getX(), event.getY());
						} else if (ToolMode.ROTATE_OBJECT.equals(toolMode)) {
							handled = modificationTool.onRotate(event.getX(), event.getY());
						} else if (ToolMode.RESIZE.equals(toolMode)) {
							handled = modificationTool.onResize(event.getX(), event.getY());
						}
						break;
				}
			} else if (event.getPointerCount() == 2) {
				handled = true;

			}
		}
		return handled;
	}

	private void setTouchDownCoords(float x, float y) {
		// Records the crosshair position only in the two screen-placement modes; both points get
		// the same value, and downTouchPoint acts as the flag that a placement is in progress.
		if (ToolMode.POINT_SCREEN.equals(toolMode) || ToolMode.BASEPOINT_SCREEN.equals(toolMode)) {
			downTouchPoint = new PointF(x, y);
			currentTouchPoint = new PointF(x, y);
		}
	}

	private void resetTouchDownCoords() {
		// Hides the crosshair and repaints unless the tool is recycled.
		downTouchPoint = null;
		currentTouchPoint = null;
		if (!this.isRecycled()) {
			invalidateMapView();
		}
	}

	private void onOnePointerUp(float xScreen, float yScreen) {
		// Ends a gesture: screen base-point placement is one-shot and returns to NONE; in
		// screen-point mode outside vertex edit the just-added vertex is unselected, so the next
		// tap appends again; move, rotate and resize gestures end and return to NONE.
		resetTouchDownCoords();
		if (ToolMode.BASEPOINT_SCREEN.equals(toolMode)) {
			rangefinderMeasurementTool.removeBasepointSelection();
		}
		if (ToolMode.BASEPOINT_SCREEN.equals(toolMode)) {
			setToolMode(ToolMode.NONE);
		}
		if (ToolMode.POINT_SCREEN.equals(toolMode) && !editVertexMode) {
			removeSelection();
			updateLastPointLayer();
		}
		if (ToolMode.ROTATE_OBJECT.equals(toolMode) || ToolMode.MOVE_OBJECT.equals(toolMode)
				|| ToolMode.RESIZE.equals(toolMode)) {
			modificationTool.resetTouchPoint();
			this.setToolMode(ToolMode.NONE);
		}
	}

	private boolean onBasePointMove(float xScreen, float yScreen) {
		// Drags the rangefinder base point with the finger while showing the crosshair.
		boolean moved;
		setTouchDownCoords(xScreen, yScreen);
		if (ToolMode.BASEPOINT_SCREEN.equals(toolMode)) {
			rangefinderMeasurementTool.moveBasePoint(xScreen, yScreen);
			invalidateMapView();
			moved = true;
		} else {
			moved = false;
		}
		return moved;
	}

	private boolean onOnePointerMove(float xScreen, float yScreen) {
		// Outside vertex edit, dragging moves the last vertex, which onOnePointerDown has just
		// appended; in vertex edit it moves the selected vertex. For example, a tap adds vertex n
		// and the same drag slides vertex n until the finger lifts. Any other case only repaints
		// and reports the move as not handled.
		boolean moved = true;
		if (ToolMode.POINT_SCREEN.equals(toolMode) && !editVertexMode) {
			setTouchDownCoords(xScreen, yScreen);
			moveCoordTo(xScreen, yScreen, true);
		} else if (ToolMode.POINT_SCREEN.equals(toolMode) && editVertexMode && selectedCoordIndex != null) {
			setTouchDownCoords(xScreen, yScreen);
			moveCoordTo(xScreen, yScreen, false);
		} else {
			invalidateMapView();
			moved = false;
		}
		return moved;
	}

	private void addPointFromScreen(MapPoint realPoint) {
		// Adds a vertex only while screen-point mode is active.
		if (toolMode == ToolMode.POINT_SCREEN) {
			addMeasureCoord(realPoint);
			refreshPanels();
		}
	}

	private void onOnePointerDown(float xScreen, float yScreen) {
		// Converts the touch to map coordinates and resolves it in priority order: base-point
		// placement; in object edit, a hit on the move, rotate or resize handle; in vertex edit,
		// the nearest vertex within the search radius, then the nearest midpoint, which becomes a
		// new vertex. A hit is selected; a miss clears the selection and, in screen-point mode
		// outside vertex edit, appends a vertex and selects it so a following drag moves it.
		MapPoint realPoint = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(xScreen, yScreen);

		if (ToolMode.BASEPOINT_SCREEN.equals(toolMode)) {
			rangefinderMeasurementTool.setBasePoint(realPoint);
			addMapToolbarItems(getMapView(true));
		} else {
			Integer foundIndex = null;
			if (editObjectMode) {
				if (modificationTool != null && modificationTool.isMovePoint(xScreen, yScreen)) {
					setToolMode(ToolMode.MOVE_OBJECT);
				} else if (modificationTool != null && modificationTool.isRoatatePoint(xScreen, yScreen)) {
					setToolMode(ToolMode.ROTATE_OBJECT);
				} else if (modificationTool != null && modificationTool.isResizePoint(xScreen, yScreen)) {
					setToolMode(ToolMode.RESIZE);
				}
			}
			if (editVertexMode) {
				// The pixel search radius is turned into a map distance at the current scale
				// before searching.
				foundIndex = measurePointLayer.findNearestGeometryIndexInRange(realPoint.x,
						realPoint.y, getMapComponent().getMapViewSettings().mapOffsetFromScreenOffset(
								dipSearchScreenRadius));
				if (foundIndex == null && betweenPointsLayer != null) {
					foundIndex = betweenPointsLayer.findNearestGeometryIndexInRange(realPoint.x, realPoint.y,
							getMapComponent().getMapViewSettings().mapOffsetFromScreenOffset(
									dipSearchScreenRadius));
					if (foundIndex != null) {
						foundIndex = activateOptionalPoint(foundIndex);
					}
				}
			}
			if (foundIndex != null) {
				setSelectedCoordIndex(foundIndex);
				setMagnifierTouchPoint();
			} else {
				removeSelection();
				if (ToolMode.POINT_SCREEN.equals(toolMode) && !editVertexMode) {
					addPointFromScreen(realPoint);
					setSelectedCoordIndex(measurePointLayer.getRowsCount() - 1);
					setMagnifierTouchPoint();
					invalidateMap();
				}
			}
			updateLastPointLayer();
			invalidateMap();
		}
	}

	private int activateOptionalPoint(Integer index) {
		// Promotes midpoint index to a real vertex at index + 1, between its two neighbours, and
		// returns that index. For example, with A, B, C and midpoint 1 between B and C, the list
		// becomes A, B, M, C and 2 is returned. The point object from the midpoint layer is reused
		// for the new row.
		removeSelection();
		Point selectedPoint = betweenPointsLayer.getGeometry(index);
		Coordinate coord = new Coordinate(selectedPoint.getX(), selectedPoint.getY());
		measuredCoordinates.add(index + 1, coord);
		measurePointLayer.addGeometryAtIndex(index + 1, selectedPoint);
		updateLayers();
		if (!isRecycled()) {
			invalidateMapView();
		}
		return index + 1;
	}

	private void setSelectedCoordIndex(Integer index) {
		// Clears the old selection, then marks the given row so it draws with the point layer's
		// selection style; a null index leaves nothing selected, and the toolbar is refreshed in
		// both cases.
		removeSelection();
		if (NumberUtils.equals(selectedCoordIndex, index)) {
			updateToolbarButtons();
		} else {
			if (selectedCoordIndex != null) {
				measurePointLayer.setRowSelected(selectedCoordIndex, false);
				if (ToolMode.POINT_SCREEN.equals(toolMode)) {
					setMagnifierTouchPoint();
				}
			}
			selectedCoordIndex = index;
			if (selectedCoordIndex != null) {
				measurePointLayer.setRowSelected(selectedCoordIndex, true);
			}
			updateToolbarButtons();
			invalidateMap();
		}
	}

	private void moveCoordTo(float xScreen, float yScreen, boolean isLast) {
		// Moves one vertex to the touch: index 0 in point mode, the last vertex when isLast is
		// set, otherwise the selected one. Nothing happens when there is no target or no vertex.
		if ((isLast || selectedCoordIndex != null) && !isMeasurePointsLayerEmpty()) {
			MapPoint realPoint = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(xScreen, yScreen);
			Coordinate coord = new Coordinate(realPoint.x, realPoint.y);
			int i = operationMode == OperationMode.MEASURE_POINT ? 0 : (isLast ? (measuredCoordinates.size() - 1)
					: selectedCoordIndex);
			measuredCoordinates.set(i, coord);
			measurePointLayer.setGeometry(i, geometryFactory.createPoint(coord));
			updateLayers();
			if (modificationTool != null) {
				modificationTool.recalcExtent();
			}
			invalidateMapView();
			updateGemetryInBackupFile();
		}
	}

	private void removeSelection() {
		// Unmarks the selected row and clears the index; in screen-point mode the magnifier
		// returns to the map centre.
		if (selectedCoordIndex != null && measurePointLayer.isRowSelected(selectedCoordIndex)) {
			measurePointLayer.setRowSelected(selectedCoordIndex, false);
		}
		selectedCoordIndex = null;
		if (ToolMode.POINT_SCREEN.equals(toolMode)) {
			setMagnifierCenter();
		}
		updateToolbarButtons();
		invalidateMap();
	}

	private void initObjectMovement() {
		// Creates the modification helper once for a line or polygon of at least two vertices,
		// passing the shared coordinate list, the point layer and any pending circle or rectangle
		// shape and area; vertex edit is left so only one edit mode is on.
		if (operationMode.equals(OperationMode.MEASURE_LINE) || operationMode.equals(OperationMode.MEASURE_POLYGON)) {
			if (measurePointLayer != null && measurePointLayer.getRowsCount() >= 2) {
				if (modificationTool == null) {
					modificationTool = new LayerMeasurementToolObjectModification(this, measuredCoordinates,
							measurePointLayer, metrics, resizeShape, resizeArea);
				}
				if (editVertexMode) {
					stopEditVertices();
				}
			}
		}
	}

	private boolean isMeasurePointsLayerEmpty() {
		// A missing point layer counts as empty, as before a layer is picked.
		return measurePointLayer == null || measurePointLayer.getRowsCount() == 0;
	}

	private void startEditVertices() {
		// Switches into vertex edit: resets the tool mode, leaves object edit, shows the midpoints
		// and rebuilds the toolbar, whose icons differ in vertex edit.
		stopEditVertices();
		resetToolSettings();
		setEditVerticesMode(true);
		stopEditObject();
		if (betweenPointsLayer != null) {
			betweenPointsLayer.setVisible(true);
		}
		addMapToolbarItems(getMapView(false));
		updateToolbarButtons();
	}

	private void stopEditVertices() {
		// Does nothing unless vertex edit is on; otherwise clears the selection, hides the
		// midpoints and rebuilds the toolbar with normal icons.
		if (editVertexMode) {
			setEditVerticesMode(false);
			removeSelection();
			resetToolSettings();
			setMagnifierCenter();
			if (betweenPointsLayer != null) {
				betweenPointsLayer.setVisible(false);
			}
			addMapToolbarItems(getMapView(false));
			updateToolbarButtons();
		}
	}

	private void startEditObject() {
		// Starts object edit after creating the modification helper; vertex edit is switched off.
		initObjectMovement();
		invalidateMap();
		setEditObjectMode(true);
		stopEditVertices();
		resetToolSettings();
		updateToolbarButtons();
	}

	private void stopEditObject() {
		// Drops the modification helper and its area and returns to plain measuring; does nothing
		// outside object edit.
		if (editObjectMode) {
			if (modificationTool != null) {
				modificationTool.clear();
				modificationTool = null;
				resizeArea = null;
			}
			resetToolSettings();
			setEditObjectMode(false);
			updateToolbarButtons();
		}
	}

	private void resetToolSettings() {
		// Hides the crosshair and hands the switch to NONE to the UI thread through
		// setToolModeOnUiThread.
		resetTouchDownCoords();
		setToolModeOnUiThread(ToolMode.NONE);
		if (!this.isRecycled()) {
			invalidateMapView();
		}
	}

	@Override
	public boolean addMapToolbarItems(MapView mapView) {
		// Rebuilds the whole toolbar from the current method, modes and rangefinder state, except
		// while a delete prompt for an edited feature is pending. Buttons from
		// createImageButtonForMapToolbar are grouped into multi-buttons, those from
		// addImageButtonToMapToolbar stand alone, and setPickedMultiButton restores which member a
		// group shows. The final updateToolbarButtons sets visibility, enabled and selected
		// states.
		synchronized (toolbarLockObject) {
			if (!ToolMode.REMOVE_GEOMETRY.equals(toolMode) || editedLayerName == null || pk_uid == null) {
				clearToolbar();
				ImageButtonOnAnyClickListener buttonOnAnyClickListener = new ImageButtonOnAnyClickListener();

				gpsMeasurementMethod = createImageButtonForMapToolbar(mapView,
						R.drawable.measurement_method_button_selector, R.drawable.layer_measurement_gps_method_ext, true,
						buttonOnAnyClickListener, null);
				gpsMeasurementMethod.setSelected(true);
				rangefinderMeasurementMethod = createImageButtonForMapToolbar(mapView,
						R.drawable.measurement_method_button_selector,
						R.drawable.layer_measurement_rangefinder_method_ext, true, buttonOnAnyClickListener, null);
				rangefinderMeasurementMethod.setSelected(true);
				manualMeasurementMethod = createImageButtonForMapToolbar(mapView,
						R.drawable.measurement_method_button_selector, R.drawable.layer_measurement_manual_method_ext,
						true, buttonOnAnyClickListener, null);
				manualMeasurementMethod.setSelected(true);
				addMultiImageButtonToMapToolbar(mapView, R.drawable.measurement_method_button_selector, new ImageButton[]{
						gpsMeasurementMethod, rangefinderMeasurementMethod, manualMeasurementMethod
				}, false, new Integer[]{
						R.drawable.layer_measurement_gps_method, R.drawable.layer_measurement_rangefinder_method,
						R.drawable.layer_measurement_manual_method}, true, false, false);

				// The method group shows the manual or rangefinder entry when that method is
				// active.
				if (MeasureMethod.MANUAL.equals(measureMethod)) {
					setPickedMultiButton(1, manualMeasurementMethod.getId() - 1, gpsMeasurementMethod,
							manualMeasurementMethod);
				} else if (MeasureMethod.RANGEFINDER.equals(measureMethod)) {
					setPickedMultiButton(1, rangefinderMeasurementMethod.getId() - 1, gpsMeasurementMethod,
							rangefinderMeasurementMethod);
				}
				editModeButton = addImageButtonToMapToolbar(mapView, null, R.drawable.common_pencil, true,
						buttonOnAnyClickListener, null);
				editModeButton.setVisibility(View.VISIBLE);

				basepointSingleGps = createImageButtonForMapToolbar(mapView, null,
						R.drawable.layer_measurement_gps_base_point_ext, false, buttonOnAnyClickListener, null);
				basepointScreen = createImageButtonForMapToolbar(mapView, null,
						R.drawable.layer_measurement_from_screen_base_point_ext, false, buttonOnAnyClickListener, null);
				basepointAveragedGps = createImageButtonForMapToolbar(mapView, null,
						R.drawable.layer_measurement_gps_averaged_base_point_ext, false, buttonOnAnyClickListener, null);
				basepointRangefinder = createImageButtonForMapToolbar(mapView, null,
						R.drawable.layer_measurement_rangefinder_base_point_ext, false, buttonOnAnyClickListener, null);

				// The rangefinder base-point option joins the group only when a rangefinder is
				// connected and a valid base point exists.
				if (rangefinderMeasurementTool != null
						&& rangefinderMeasurementTool.isBasePointValid()
						&& rangefinderMeasurementTool.getRangefindersState().equals(MeasurementToolState.CONNECTED)) {
					addMultiImageButtonToMapToolbar(mapView, null, new ImageButton[]{
							basepointSingleGps, basepointScreen, basepointAveragedGps,
							basepointRangefinder}, true,
							new Integer[]{
									R.drawable.layer_measurement_gps_base_point,
									R.drawable.layer_measurement_from_screen_base_point,
									R.drawable.layer_measurement_gps_averaged_base_point,
									R.drawable.layer_measurement_rangefinder_base_point}, false, true, true);
				} else {
					addMultiImageButtonToMapToolbar(mapView, null,
							new ImageButton[]{basepointSingleGps, basepointScreen, basepointAveragedGps}, true,
							new Integer[]{
									R.drawable.layer_measurement_gps_base_point,
									R.drawable.layer_measurement_from_screen_base_point,
									R.drawable.layer_measurement_gps_averaged_base_point}, false, true, true);
				}

				if (ToolMode.BASEPOINT_SCREEN.equals(toolMode)) {
					setPickedMultiButton(1, basepointScreen.getId() - 1, basepointSingleGps, basepointScreen);
				} else if (ToolMode.BASEPOINT_AVERAGED_GPS.equals(toolMode)) {
					setPickedMultiButton(1, basepointAveragedGps.getId() - 1, basepointSingleGps,
							basepointAveragedGps);
				} else if (ToolMode.BASEPOINT_RANGEFINDER.equals(toolMode)) {
					setPickedMultiButton(1, basepointRangefinder.getId() - 1, basepointSingleGps,
							basepointRangefinder);
				}

				rangefinderPoint = addImageButtonToMapToolbar(mapView, null,
						editVertexMode ? R.drawable.layer_measurement_rangefinder_single_point_edit
								: R.drawable.layer_measurement_rangefinder_single_point, false, buttonOnAnyClickListener,
						null);
				insertCircleButton = createImageButtonForMapToolbar(mapView, null,
						R.drawable.layer_measurement_from_screen_circ_ext, false, buttonOnAnyClickListener, null);
				insertRectButton = createImageButtonForMapToolbar(mapView, null,
						R.drawable.layer_measurement_from_screen_rect_ext, false, buttonOnAnyClickListener, null);

				addMultiImageButtonToMapToolbar(mapView, null, new ImageButton[]{
						insertCircleButton, insertRectButton}, true, new Integer[]{R.drawable.layer_measurement_from_screen_circ,
								R.drawable.layer_measurement_from_screen_rect}, false, true, true);

				// For lines and polygons screen points share a group with object edit, which the
				// group shows while object edit is on; point mode gets a standalone screen-point
				// button.
				if (!OperationMode.MEASURE_POINT.equals(operationMode)) {
					pointFromScreen = createImageButtonForMapToolbar(mapView, null,
							editVertexMode ? R.drawable.layer_measurement_from_screen_single_point_edit_ext
									: R.drawable.layer_measurement_from_screen_single_point_ext, false,
							buttonOnAnyClickListener, null);
					editGeometryModeButton = createImageButtonForMapToolbar(mapView, null,
							R.drawable.layer_measurement_from_screen_geometry_ext, false, buttonOnAnyClickListener,
							null);

					addMultiImageButtonToMapToolbar(mapView, null, new ImageButton[]{
							pointFromScreen, editGeometryModeButton}, true, new Integer[]{
							editVertexMode ? R.drawable.layer_measurement_from_screen_single_point_edit
									: R.drawable.layer_measurement_from_screen_single_point,
							R.drawable.layer_measurement_from_screen_geometry}, false, true, true);

					if (editObjectMode) {
						setPickedMultiButton(1, editGeometryModeButton.getId() - 1, pointFromScreen,
								editGeometryModeButton);
					}
				} else {
					pointFromScreen = addImageButtonToMapToolbar(
							mapView,
							null,
							editVertexMode ? R.drawable.layer_measurement_from_screen_single_point_edit
									: R.drawable.layer_measurement_from_screen_single_point, false,
							buttonOnAnyClickListener, null);
				}
				gpsSinglePoint = createImageButtonForMapToolbar(mapView, null,
						editVertexMode ? R.drawable.layer_measurement_gps_single_point_edit_ext
								: R.drawable.layer_measurement_gps_single_point_ext, false, buttonOnAnyClickListener,
						null);

				gpsAveraged = createImageButtonForMapToolbar(mapView, null,
						editVertexMode ? R.drawable.layer_measurement_gps_averaged_point_edit_ext
								: R.drawable.layer_measurement_gps_averaged_point_ext, false, buttonOnAnyClickListener,
						null);
				gpsInterval = createImageButtonForMapToolbar(mapView, null,
						editVertexMode ? R.drawable.layer_measurement_gps_continuous_points_edit_ext
								: R.drawable.layer_measurement_gps_continuous_points_ext, false, buttonOnAnyClickListener,
						null);

				prepareGpsMultiButtonForMeasurement(mapView);
				removeLastPoint = addImageButtonToMapToolbar(mapView, null,
						R.drawable.layer_measurement_remove_last_point, true, buttonOnAnyClickListener,
						buttonOnAnyClickListener);
				removeLastPoint.setVisibility(View.VISIBLE);
				pointRemove = addImageButtonToMapToolbar(mapView, null, R.drawable.layer_measurement_remove_point, true,
						buttonOnAnyClickListener, buttonOnAnyClickListener);
				pointRemove.setVisibility(View.GONE);
				measurmentStop = addImageButtonToMapToolbar(mapView, null, R.drawable.layer_measurement_apply, true,
						buttonOnAnyClickListener, null);
				updateToolbarButtons();

				// Before a layer is picked only the GPS buttons are shown.
				if (operationMode == null) {
					changeVisibilityOfRangefinderButtons(false);
					changeVisibilityOfManualButtons(false);
					changeVisibilityOfGpsButtons(true);
				}
			}
		}
		return true;
	}

	private void prepareGpsMultiButtonForMeasurement(MapView mapView) {

		// The continuous GPS option is offered only for lines and polygons outside vertex edit;
		// the group then shows whichever GPS mode is active.
		if (!OperationMode.MEASURE_POINT.equals(operationMode) && !editVertexMode) {
			addMultiImageButtonToMapToolbar(mapView, null, new ImageButton[]{
					gpsSinglePoint, gpsAveraged, gpsInterval}, true, new Integer[]{
					editVertexMode ? R.drawable.layer_measurement_gps_single_point_edit
							: R.drawable.layer_measurement_gps_single_point,
					editVertexMode ? R.drawable.layer_measurement_gps_averaged_point_edit
							: R.drawable.layer_measurement_gps_averaged_point,
					editVertexMode ? R.drawable.layer_measurement_gps_continuous_points_edit
							: R.drawable.layer_measurement_gps_continuous_points}, false, true, true);
		} else {
			addMultiImageButtonToMapToolbar(mapView, null, new ImageButton[]{
					gpsSinglePoint, gpsAveraged}, true, new Integer[]{
					editVertexMode ? R.drawable.layer_measurement_gps_single_point_edit
							: R.drawable.layer_measurement_gps_single_point,
					editVertexMode ? R.drawable.layer_measurement_gps_averaged_point_edit
							: R.drawable.layer_measurement_gps_averaged_point}, false, true, true);
		}
		if (ToolMode.GPS_POINT_AVERAGED.equals(toolMode)) {
			setPickedMultiButton(1, gpsAveraged.getId() - 1, gpsSinglePoint, gpsAveraged);
		} else if (ToolMode.GPS_POINT_INTERVAL.equals(toolMode) && !editVertexMode) {
			setPickedMultiButton(1, gpsInterval.getId() - 1, gpsSinglePoint, gpsInterval);
		}
	}

	private void setEditVerticesMode(boolean edit) {
		// Both mode setters refresh the toolbar, since button states follow these flags.
		editVertexMode = edit;
		updateToolbarButtons();
	}

	private void updateEditVertexMode() {
		// Leaves vertex edit once the last vertex has been removed.
		if (isMeasurePointsLayerEmpty()) {
			stopEditVertices();
		}
	}

	private void setEditObjectMode(boolean edit) {
		editObjectMode = edit;
		updateToolbarButtons();
	}

	private void stopTool() {
		// Handles the apply button. For an edited feature with too few vertices it offers to
		// delete the stored feature instead of saving; for a new measurement with too few vertices
		// it shows the incorrect-layer dialog; otherwise it saves.
		setToolMode(ToolMode.NONE);
		if (editedGeometry != null) {
			if (!isMeasurementLayerCorrect(true)) {
				showRemoveGeometryDialog(R.string.gps_measurment_remove_incorrect_geometry_warning, true);
			} else {
				saveMeasuredLayer();
			}
		} else {
			if (isMeasurementLayerCorrect(false)) {
				saveMeasuredLayer();
			}
		}
	}

	private void cancelGpsPointRequest() {
		// With no GPS helper, as in manual mode, there is no request to stop.
		if (gpsMeasurementTool != null) {
			gpsMeasurementTool.cancelRequest();
		}
	}

	private void setButtonsVisibility() {
		// Shows the buttons of the current method and hides the others; within a method, vertex
		// edit swaps remove-last for remove-selected, and point mode hides remove-last and
		// continuous GPS. Circle and rectangle insertion appear only in manual method for polygons
		// outside vertex edit, and the edit-vertices button is hidden in point mode.
		if (measureMethod != null && measureMethod.equals(MeasureMethod.GPS)) {
			editModeButton.setVisibility(View.VISIBLE);
			gpsAveraged.setVisibility(View.VISIBLE);
			gpsSinglePoint.setVisibility(View.VISIBLE);
			editGeometryModeButton.setVisibility(View.GONE);

			if (editVertexMode) {
				gpsInterval.setVisibility(View.GONE);
				pointRemove.setVisibility(View.VISIBLE);
				removeLastPoint.setVisibility(View.GONE);
			} else {
				gpsInterval.setVisibility(OperationMode.MEASURE_POINT.equals(operationMode)
						? View.GONE : View.VISIBLE);
				pointRemove.setVisibility(View.GONE);
				removeLastPoint.setVisibility(OperationMode.MEASURE_POINT.equals(operationMode)
						? View.GONE : View.VISIBLE);
			}
			changeVisibilityOfManualButtons(false);
			changeVisibilityOfRangefinderButtons(false);
		} else if (measureMethod != null && measureMethod.equals(MeasureMethod.RANGEFINDER)) {
			rangefinderPoint.setVisibility(View.VISIBLE);
			basepointSingleGps.setVisibility(View.VISIBLE);
			basepointAveragedGps.setVisibility(View.VISIBLE);
			basepointRangefinder.setVisibility(View.VISIBLE);
			basepointScreen.setVisibility(View.VISIBLE);
			editGeometryModeButton.setVisibility(View.GONE);

			if (OperationMode.MEASURE_POINT.equals(operationMode)) {
				removeLastPoint.setVisibility(View.GONE);
			} else {
				if (editVertexMode) {
					if (operationMode != null && !operationMode.equals(OperationMode.MEASURE_POINT)) {
						pointRemove.setVisibility(View.VISIBLE);
						removeLastPoint.setVisibility(View.GONE);
					}
				} else {
					if (operationMode != null && !operationMode.equals(OperationMode.MEASURE_POINT)) {
						pointRemove.setVisibility(View.GONE);
						removeLastPoint.setVisibility(View.VISIBLE);
					}
				}
			}
			changeVisibilityOfGpsButtons(false);
			changeVisibilityOfManualButtons(false);
		} else if (measureMethod != null && measureMethod.equals(MeasureMethod.MANUAL)) {
			pointFromScreen.setVisibility(View.VISIBLE);
			editGeometryModeButton.setVisibility(View.VISIBLE);
			if (editVertexMode || operationMode != OperationMode.MEASURE_POLYGON) {
				insertCircleButton.setVisibility(View.GONE);
				insertRectButton.setVisibility(View.GONE);
			} else {
				insertCircleButton.setVisibility(View.VISIBLE);
				insertRectButton.setVisibility(View.VISIBLE);
			}
			pointRemove.setVisibility(editVertexMode ? View.VISIBLE : View.GONE);
			if (OperationMode.MEASURE_POINT.equals(operationMode)) {
				removeLastPoint.setVisibility(View.GONE);
			} else {
				removeLastPoint.setVisibility(editVertexMode ? View.GONE : View.VISIBLE);
			}
			changeVisibilityOfGpsButtons(false);
			changeVisibilityOfRangefinderButtons(false);
		}
		// Removing the only point of an edited point feature is not offered.
		if (OperationMode.MEASURE_POINT.equals(operationMode) && pk_uid != null) {
			pointRemove.setVisibility(View.GONE);
		}
		editModeButton.setVisibility(operationMode == OperationMode.MEASURE_POINT ? View.GONE : View.VISIBLE);
	}


	/**
	 * Each of these three helpers sets one button group to VISIBLE or GONE as a whole.
	 */
	private void changeVisibilityOfGpsButtons(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		gpsAveraged.setVisibility(visibility);
		gpsSinglePoint.setVisibility(visibility);
		gpsInterval.setVisibility(visibility);
	}

	private void changeVisibilityOfManualButtons(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		pointFromScreen.setVisibility(visibility);
		insertCircleButton.setVisibility(visibility);
		insertRectButton.setVisibility(visibility);
	}

	private void changeVisibilityOfRangefinderButtons(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		rangefinderPoint.setVisibility(visibility);
		basepointSingleGps.setVisibility(visibility);
		basepointAveragedGps.setVisibility(visibility);
		basepointRangefinder.setVisibility(visibility);
		basepointScreen.setVisibility(visibility);
	}

	private void updateToolbarButtons() {
		// Refreshes visibility, then enabled states, then drops an active mode whose button ended
		// up hidden or disabled, and finally marks the active mode's button as selected.
		// validateToolMode may call setToolMode(NONE), which runs this method once more; NONE is
		// not revalidated, so it stops there. All buttons must already exist.
		setButtonsVisibility();
		setButtonsEnabled();
		validateToolMode();
		editModeButton.setSelected(editVertexMode);
		editGeometryModeButton.setSelected(editObjectMode);
		rangefinderPoint.setSelected(ToolMode.RANGEFINDER_POINT.equals(toolMode));
		pointFromScreen.setSelected(ToolMode.POINT_SCREEN.equals(toolMode));
		insertCircleButton.setSelected(ToolMode.INSERT_CIRCLE.equals(toolMode));
		insertRectButton.setSelected(ToolMode.INSERT_RECTANGLE.equals(toolMode));
		gpsSinglePoint.setSelected(ToolMode.GPS_POINT_MANUALLY.equals(toolMode));
		gpsAveraged.setSelected(ToolMode.GPS_POINT_AVERAGED.equals(toolMode));
		gpsInterval.setSelected(ToolMode.GPS_POINT_INTERVAL.equals(toolMode));

		basepointSingleGps.setSelected(ToolMode.BASEPOINT_SINGE_GPS.equals(toolMode));
		basepointAveragedGps.setSelected(ToolMode.BASEPOINT_AVERAGED_GPS.equals(toolMode));
		basepointRangefinder.setSelected(ToolMode.BASEPOINT_RANGEFINDER.equals(toolMode));
		basepointScreen.setSelected(ToolMode.BASEPOINT_SCREEN.equals(toolMode));
	}

	private boolean isLocalizationEnabled() {
		// False when there is no GPS helper, e.g. in manual mode.
		return gpsMeasurementTool != null ? gpsMeasurementTool.isLocalizationEnabled() : false;
	}

	private void setButtonsEnabled() {
		// Rangefinder buttons
		basepointScreen.setEnabled(true);
		removeLastPoint.setEnabled(true);

		if (rangefinderMeasurementTool != null
				&& rangefinderMeasurementTool.getRangefindersState().equals(MeasurementToolState.CONNECTED)
				&& rangefinderMeasurementTool.isBasePointValid()) {
			basepointRangefinder.setEnabled(true);
			rangefinderPoint.setEnabled(true);
			if (isMeasurePointsLayerEmpty()) {
				rangefinderPoint.setEnabled(!editVertexMode);
			} else {
				if (editVertexMode && selectedCoordIndex == null) {
					rangefinderPoint.setEnabled(false);
				} else {
					rangefinderPoint.setEnabled(true);
				}
			}
		} else {
			// While a rangefinder mode is active without a connected device and valid base point,
			// these buttons keep their current enabled state.
			if (ToolMode.BASEPOINT_RANGEFINDER == toolMode || ToolMode.RANGEFINDER_POINT == toolMode) {
			} else {
				rangefinderPoint.setEnabled(false);
				basepointRangefinder.setEnabled(false);

			}
		}

		// GPS buttons
		gpsInterval.setEnabled(isLocalizationEnabled());
		basepointAveragedGps.setEnabled(true);
		basepointSingleGps.setEnabled(true);
		if (!editVertexMode || editVertexMode && selectedCoordIndex != null) {
			gpsAveraged.setEnabled(isLocalizationEnabled());
			gpsSinglePoint.setEnabled(isLocalizationEnabled());
		} else if (editVertexMode && selectedCoordIndex == null) {
			gpsAveraged.setEnabled(false);
			gpsSinglePoint.setEnabled(false);
		}

		// Manual buttons
		if (isMeasurePointsLayerEmpty()) {
			pointFromScreen.setEnabled(!editVertexMode);
			pointRemove.setEnabled(false);
			insertCircleButton.setEnabled(true);
			insertRectButton.setEnabled(true);
		} else {
			pointFromScreen.setEnabled(true);
			pointRemove.setEnabled(true);
			insertCircleButton.setEnabled(false);
			insertRectButton.setEnabled(false);
		}
		if (editObjectMode) {
			removeLastPoint.setEnabled(false);
			gpsInterval.setEnabled(false);
			gpsAveraged.setEnabled(false);
			gpsSinglePoint.setEnabled(false);
			basepointAveragedGps.setEnabled(false);
			basepointSingleGps.setEnabled(false);
			rangefinderPoint.setEnabled(false);
			basepointRangefinder.setEnabled(false);
			basepointScreen.setEnabled(false);
			pointFromScreen.setEnabled(false);
			insertRectButton.setEnabled(false);
			insertCircleButton.setEnabled(false);
		}
		editModeButton.setEnabled(isMeasurePointsLayerEmpty() ? false : true);
	}

	private void validateToolMode() {
		// Falls back to NONE when the button of the active mode is disabled or hidden. For
		// example, in vertex edit with no selection the single GPS button is disabled, so
		// GPS_POINT_MANUALLY is dropped. Modes without their own button, such as MOVE_OBJECT, are
		// left alone.
		switch (toolMode) {
			case BASEPOINT_AVERAGED_GPS:
				if (!basepointAveragedGps.isEnabled() || basepointAveragedGps.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
			case POINT_SCREEN:
				if (!pointFromScreen.isEnabled() || pointFromScreen.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
			case INSERT_CIRCLE:
				if (!insertCircleButton.isEnabled() || insertCircleButton.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
			case INSERT_RECTANGLE:
				if (!insertRectButton.isEnabled() || insertRectButton.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
			case GPS_POINT_MANUALLY:
				if (!gpsSinglePoint.isEnabled() || gpsSinglePoint.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
			case GPS_POINT_INTERVAL:
				if (!gpsInterval.isEnabled() || gpsInterval.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
			case GPS_POINT_AVERAGED:
				if (!gpsAveraged.isEnabled() || gpsAveraged.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
			case BASEPOINT_SINGE_GPS:
				if (!basepointSingleGps.isEnabled() || basepointSingleGps.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
			case BASEPOINT_SCREEN:
				if (!basepointScreen.isEnabled() || basepointScreen.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
			case BASEPOINT_RANGEFINDER:
				if (!basepointRangefinder.isEnabled() || basepointRangefinder.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
			case RANGEFINDER_POINT:
				if (!rangefinderPoint.isEnabled() || rangefinderPoint.getVisibility() == View.GONE) {
					setToolMode(ToolMode.NONE);
				}
				break;
		}
	}

	/**
	 * Dispatches clicks by comparing the view with the button fields, which addMapToolbarItems
	 * replaces on every rebuild; a long click on either remove button asks to clear all points.
	 */
	private class ImageButtonOnAnyClickListener implements View.OnClickListener, OnLongClickListener {

		@Override
		public void onClick(View v) {
			if (v == gpsMeasurementMethod) {
				changeModeToGps();
			} else if (v == manualMeasurementMethod) {
				changeModeToManual();
			} else if (v == rangefinderMeasurementMethod) {
				changeModeToRangefinder();
			} else if (v == pointFromScreen) {
				onClickPointFromScreen();
			} else if (v == gpsSinglePoint) {
				onClickSinglePointFromGps();
			} else if (v == gpsInterval) {
				onClickIntervalPoints();
			} else if (v == gpsAveraged) {
				onClickAveragedPoint();
			} else if (v == pointRemove) {
				onClickRemove(false);
			} else if (v == measurmentStop) {
				onStop();
			} else if (v == editModeButton) {
				onEditVertices();
			} else if (v == basepointScreen) {
				onBasePointScreen();
			} else if (v == basepointRangefinder) {
				onBasePointRangefinder();
			} else if (v == basepointSingleGps) {
				onBasePointSingleGps();
			} else if (v == basepointAveragedGps) {
				onBasePointAveragedGps();
			} else if (v == rangefinderPoint) {
				onRangefinderPoint();
			} else if (v == insertCircleButton) {
				onInsertCircleButton();
			} else if (v == insertRectButton) {
				onInsertRectButton();
			} else if (v == editGeometryModeButton) {
				onEditObject();
			} else if (v == removeLastPoint) {
				removeLastCoord();
			}
		}

		@Override
		public boolean onLongClick(View v) {
			boolean consumed = true;

			if (v == pointRemove || v == removeLastPoint) {
				onClickRemove(true);
			} else {
				consumed = false;
			}
			return consumed;
		}
	}

	private void onEditObject() {
		if (editObjectMode) {
			stopEditObject();
		} else {
			startEditObject();
		}
	}

	private void changeModeToGps() {
		// The method buttons all go through setMeasureMethod.
		setMeasureMethod(MeasureMethod.GPS);
	}

	private void changeModeToManual() {
		setMeasureMethod(MeasureMethod.MANUAL);
	}

	private void changeModeToRangefinder() {
		setMeasureMethod(MeasureMethod.RANGEFINDER);
	}

	private void onInsertCircleButton() {
		polySizeDialog(GeometryShape.CIRCLE);
	}

	private void onInsertRectButton() {
		polySizeDialog(GeometryShape.RECTANGLE);
	}

	private void polySizeDialog(GeometryShape shape) {
		// Remembers the requested shape; the dialog reports the area through onNewPolygonArea,
		// which builds the shape.
		resizeShape = shape;
		InsertPolygonAreaDialog dialog = new InsertPolygonAreaDialog();
		dialog.show(MapComponent.getInstance().getMapView().getSupportFragmentManager(), InsertPolygonAreaDialog.TAG);
	}

	private void onStop() {
		stopTool();
	}

	private void onRangefinderPoint() {
		// Toggles rangefinder point mode; each reading then arrives in onNewSinglePoint.
		if (ToolMode.RANGEFINDER_POINT.equals(toolMode)) {
			setToolMode(ToolMode.NONE);
		} else {
			setToolMode(ToolMode.RANGEFINDER_POINT);
		}
	}

	private void onBasePointScreen() {
		// Toggles placing the base point by touch; placement is one-shot and ends on finger up.
		if (ToolMode.BASEPOINT_SCREEN.equals(toolMode)) {
			setToolMode(ToolMode.NONE);
		} else {
			setToolMode(ToolMode.BASEPOINT_SCREEN);
		}
	}

	private void onBasePointRangefinder() {
		if (ToolMode.BASEPOINT_RANGEFINDER.equals(toolMode)) {
			setToolMode(ToolMode.NONE);
		} else {
			setToolMode(ToolMode.BASEPOINT_RANGEFINDER);

		}
	}

	private void onBasePointSingleGps() {
		// Toggles a single GPS base-point request; setButtonsVisibility shows these buttons only
		// for the rangefinder method, where setMeasureMethod also creates the GPS helper used
		// here.
		if (ToolMode.BASEPOINT_SINGE_GPS.equals(toolMode)) {
			setToolMode(ToolMode.NONE);
			cancelGpsPointRequest();
		} else {
			setToolMode(ToolMode.BASEPOINT_SINGE_GPS);
			gpsMeasurementTool.requestSingleGpsPoint();
		}
	}

	private void onBasePointAveragedGps() {
		// Same toggle as the single-fix base point, but requesting an averaged fix.
		if (ToolMode.BASEPOINT_AVERAGED_GPS.equals(toolMode)) {
			setToolMode(ToolMode.NONE);
			cancelGpsPointRequest();
		} else {
			setToolMode(ToolMode.BASEPOINT_AVERAGED_GPS);
			gpsMeasurementTool.requestAveragedGpsPoint();
		}
	}

	private void onClickRemove(boolean isLongClick) {
		// A short click removes the selected vertex; its index is saved first because
		// removeSelection clears selectedCoordIndex. A long click asks before clearing everything,
		// and an empty layer just shows a toast.
		if (isMeasurePointsLayerEmpty()) {
			Toast.makeText(getMapComponent().getAppContext(), R.string.gps_measurment_remove_geometry_no_geometry,
					Toast.LENGTH_LONG).show();
		} else {
			if (isLongClick) {
				showRemoveAllPointsDialog();
			} else {
				if (selectedCoordIndex != null) {
					int x = selectedCoordIndex;
					removeSelection();
					removeMeasureCoord(x);
					updateEditVertexMode();
				}
			}
		}
	}

	private void onEditVertices() {
		if (editVertexMode) {
			stopEditVertices();
		} else {
			startEditVertices();
		}
	}

	private void onClickAveragedPoint() {
		// Starts an averaged GPS fix, or cancels one already running. In vertex edit the tool
		// settings are not reset before starting and the fix replaces the selected vertex;
		// otherwise settings are reset and the fix is appended.
		if (editVertexMode && !ToolMode.GPS_POINT_AVERAGED.equals(toolMode)) {
			setToolMode(ToolMode.GPS_POINT_AVERAGED);
			gpsMeasurementTool.requestAveragedGpsPoint();
		} else if (ToolMode.GPS_POINT_AVERAGED.equals(toolMode)) {
			setToolMode(ToolMode.NONE);
			cancelGpsPointRequest();
		} else {
			resetToolSettings();
			setToolMode(ToolMode.GPS_POINT_AVERAGED);
			gpsMeasurementTool.requestAveragedGpsPoint();
		}
	}

	private void onClickIntervalPoints() {
		// Toggles continuous GPS collection; each fix is appended until the mode is switched off.
		if (ToolMode.GPS_POINT_INTERVAL.equals(toolMode)) {
			setToolMode(ToolMode.NONE);
			cancelGpsPointRequest();
		} else {
			resetToolSettings();
			setToolMode(ToolMode.GPS_POINT_INTERVAL);
			gpsMeasurementTool.requestIntervalGpsPoints();
		}
	}

	private void onClickSinglePointFromGps() {
		// Same toggle as the averaged point, for a single GPS fix.
		if (editVertexMode && !ToolMode.GPS_POINT_MANUALLY.equals(toolMode)) {
			setToolMode(ToolMode.GPS_POINT_MANUALLY);
			gpsMeasurementTool.requestSingleGpsPoint();
		} else if (ToolMode.GPS_POINT_MANUALLY.equals(toolMode)) {
			setToolMode(ToolMode.NONE);
			cancelGpsPointRequest();
		} else {
			resetToolSettings();
			setToolMode(ToolMode.GPS_POINT_MANUALLY);
			gpsMeasurementTool.requestSingleGpsPoint();
		}
	}

	private void onClickPointFromScreen() {
		// Toggles adding vertices by tapping the map.
		if (ToolMode.POINT_SCREEN.equals(toolMode)) {
			setToolMode(ToolMode.NONE);
		} else {
			setToolMode(ToolMode.POINT_SCREEN);
		}
	}

	private void removeGeometry() {
		// Deletes the edited feature: multimedia attribute values hold file names separated by
		// ';', and each named file is deleted from the multimedia directory before the geometry is
		// removed by layer and uuid and the tool finishes.
		List<AttributeTableItem> items = AMLDatabase.getInstance().getAttributeTableItems(editedLayerName, uuid, 0);
		ArrayList<String> multimediaItems = new ArrayList<String>();
		for (AttributeTableItem item : items) {
			for (int i = 0; i < item.getTypes().size(); i++) {
				if (AttributeTypes.isMultimediaAttribute(item.getTypes().get(i))) {
					multimediaItems.addAll(StringUtils.splitStringByChar(item.getValues().get(i), ';'));
				}
			}
		}
		File multimediaDir = new File(ContextFileHelper.getRootDir(this.getMapComponent().getAppContext(), true),
				this.getString(R.string.multimedia_dir));
		for (String file : multimediaItems) {
			new File(multimediaDir, file).delete();
		}
		AMLDatabase.getInstance().removeMeasuredGeometry(editedLayerName, uuid);
		finish();
	}

	private void removeAllPoints() {
		// Clears each overlay that exists in the current mode and the coordinate list, then
		// refreshes overlays and toolbar, resets the tool mode and leaves vertex edit.
		if (operationMode != OperationMode.MEASURE_POINT) {
			measureLineLayer.clear();
		}
		if (operationMode == OperationMode.MEASURE_POLYGON) {
			measurePolygonLayer.clear();
		}
		measurePointLayer.clear();
		if (operationMode != OperationMode.MEASURE_POINT) {
			betweenPointsLayer.clear();
		}
		measuredCoordinates.clear();
		updateLayers();
		updateToolbarButtons();
		resetToolSettings();
		updateEditVertexMode();
	}

	private void showRemoveGeometryDialog(int messageResId, boolean addNeutral) {
		// Yes deletes the edited feature, the neutral No finishes without saving, and when
		// addNeutral is true a Cancel button that only closes the dialog is added.
		Context context = getMapView(false).getContext();
		Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setTitle(context.getString(R.string.dialog_title_warning));
		builder.setMessage(messageResId);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				removeGeometry();
			}
		});

		if (addNeutral) {
			builder.setNegativeButton(R.string.cancel, null);
		}

		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create();
		builder.show();
	}

	private void showRemoveAllPointsDialog() {
		// Confirmation for clearing all vertices; No only closes the dialog.
		Context context = getMapView(false).getContext();
		Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setTitle(context.getString(R.string.dialog_title_warning));
		builder.setMessage(R.string.gps_measurment_remove_all_points_warning);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				removeAllPoints();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	private boolean isMagnifierVisible() {
		// True only when the magnifier is in VISIBLE mode; a missing map view throws.
		MapView mapView = getMapComponent().getMapView();
		if (mapView == null) {
			throw new IllegalStateException("Map view cannot be a null reference.");
		}
		MapViewMagnifier magnifier = mapView.getMagnifier();
		return magnifier.getVisibilityMode().equals(MapViewMagnifier.VisibilityMode.VISIBLE);
	}

	private void setMagnifierCenter() {
		// Points the magnifier at the map centre only when it is already shown; it never shows it.
		if (isMagnifierVisible()) {
			MapView mapView = getMapComponent().getMapView();
			if (mapView == null) {
				throw new IllegalStateException("Map view cannot be a null reference.");
			}
			MapViewMagnifier magnifier = mapView.getMagnifier();
			if (!magnifier.getPreviewSource().equals(MapViewMagnifier.PreviewSource.MAP_CENTER)) {
				magnifier.setPreviewSource(MapViewMagnifier.PreviewSource.MAP_CENTER);
			}
		}
	}

	/**
	 * Makes sure map magnifier is shown and its preview source is set to
	 * {@link MapViewMagnifier.PreviewSource#TOUCH_POINT}.
	 */
	private void setMagnifierTouchPoint() {
		MapView mapView = getMapComponent().getMapView();
		if (mapView == null) {
			throw new IllegalStateException("Map view cannot be a null reference.");
		}
		if (!isMagnifierVisible()) {
			showMapMagnifier(mapView);
		}
		MapViewMagnifier magnifier = mapView.getMagnifier();
		if (!magnifier.getPreviewSource().equals(MapViewMagnifier.PreviewSource.TOUCH_POINT)) {
			magnifier.setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
		}
	}

	private void setToolModeOnUiThread(final ToolMode toolMode) {
		// Posts setToolMode to the UI thread through the map view, carrying the mode as the
		// runnable's parameter.
		MapView mapView = getMapComponent().getMapView();
		if (mapView == null) {
			throw new IllegalStateException("Map view cannot be a null reference.");
		}
		mapView.runOnUiThread(new RunnableWithParam<ToolMode>(toolMode) {
			@Override
			public void run() {
				setToolMode(this.getParam());
			}
		});
	}

	private void setToolMode(ToolMode mode) {
		// Switches the mode and keeps dependents in step: tells the rangefinder helper, cancels
		// pending GPS requests on NONE, refreshes the toolbar, and points the magnifier at the
		// touch in screen modes or at the map centre otherwise.
		toolMode = mode;
		if (rangefinderMeasurementTool != null) {
			rangefinderMeasurementTool.setToolMode(mode);
		}
		if (ToolMode.NONE.equals(mode)) {
			cancelGpsPointRequest();
		}
		updateToolbarButtons();
		if (ToolMode.BASEPOINT_SCREEN.equals(toolMode) || ToolMode.POINT_SCREEN.equals(toolMode)) {
			setMagnifierTouchPoint();
		} else {
			setMagnifierCenter();
		}
	}

	private float calculateDipValue(DisplayMetrics metrics, float value) {
		// Converts dp to pixels with the display density, e.g. 1.75 dp at density 3.0 gives 5.25
		// px; without metrics the dp value is returned unchanged.
		return metrics != null ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics) : value;
	}

	@Override
	protected void onMapSchemaChange(MapSchema mapSchema) {
		// On a new schema the factory takes the new SRID and the coordinate list is rebuilt from
		// the point layer, then the overlays and the helpers' factories follow.
		if (mapSchema != null) {
			resetTouchDownCoords();
			updateGeoFactoryWithMapSchema(mapSchema);
			updateMeasureCoordsFromPointLayer();
			updateLayers();
			if (rangefinderMeasurementTool != null) {
				rangefinderMeasurementTool.updateGeoFactoryWithMapSchema(mapSchema);
			}
			if (modificationTool != null) {
				modificationTool.updateGeoFactoryWithMapSchema(mapSchema);
			}
		}
	}

	private void updateMeasureCoordsFromPointLayer() {
		// Refills the list in place, keeping the object that the panels and the modification
		// helper were given; a null point layer leaves it empty.
		measuredCoordinates.clear();
		if (measurePointLayer != null) {
			for (MemoryMapLayerRow<Point, Object> row : measurePointLayer.getRows()) {
				measuredCoordinates.add(row.geometry.getCoordinate());
			}
		}
	}

	@Override
	public void onNewSinglePoint(MapPoint mapPoint) {
		// Routes an incoming point by tool mode: base-point modes set the rangefinder base point
		// and end; single and averaged GPS add a vertex, or replace the selected one in vertex
		// edit, and end; continuous GPS keeps appending; rangefinder points add or replace while
		// the mode stays on. Other modes only repaint.
		switch (toolMode) {
			case BASEPOINT_AVERAGED_GPS:
			case BASEPOINT_SINGE_GPS:
				if (rangefinderMeasurementTool != null) {
					rangefinderMeasurementTool.setBasePoint(mapPoint);
					addMapToolbarItems(getMapView(true));
				}
				setToolMode(ToolMode.NONE);
				break;
			case GPS_POINT_MANUALLY:
			case GPS_POINT_AVERAGED:
				if (editVertexMode) {
					replaceMeasureCoord(mapPoint);
				} else {
					addMeasureCoord(mapPoint);
				}
				setToolMode(ToolMode.NONE);
				break;
			case GPS_POINT_INTERVAL:
				addMeasureCoord(mapPoint);
				break;
			case RANGEFINDER_POINT:
				if (editVertexMode) {
					replaceMeasureCoord(mapPoint);
				} else {
					addMeasureCoord(mapPoint);
				}
				break;
		}
		invalidateMap();
	}

	@Override
	public void invalidateMap() {
		// Refreshes the panels, then repaints unless the tool is recycled.
		refreshPanels();
		if (!isRecycled()) {
			invalidateMapView();
		}
	}

	@Override
	public void onMeasurementToolStateChange(MeasurementToolState state) {

		// Toolbar refresh is skipped while a rangefinder mode is waiting. Connected resets the
		// mode and rebuilds the toolbar, which adds the rangefinder base-point option when a valid
		// base point exists, unless a rangefinder action is running; disconnected does the same
		// unless the rangefinder method is selected; failure to connect always resets; not
		// configured shows a dialog.
		if (ToolMode.BASEPOINT_RANGEFINDER != toolMode && ToolMode.RANGEFINDER_POINT != toolMode) {
			updateToolbarButtons();
		}

		switch (state) {
			case CONNECTED:
				if (!(ToolMode.BASEPOINT_RANGEFINDER == toolMode || ToolMode.RANGEFINDER_POINT == toolMode)) {
					setToolMode(ToolMode.NONE);
					addMapToolbarItems(getMapView(true));
				}
				break;
			case DISCONNECTED:
				if (!(MeasureMethod.RANGEFINDER == measureMethod)) {
					setToolMode(ToolMode.NONE);
					addMapToolbarItems(getMapView(true));
				}
				break;
			case CAN_NOT_CONNECT:
				setToolMode(ToolMode.NONE);
				addMapToolbarItems(getMapView(true));
				break;
			case NOT_CONFIGURED:
				showNotConfiguredDialog();
				break;
		}
	}

	private void hapticNotify(NotificationEvents event) {
		// Ignored before hapticFeedback exists or for a null event.
		if (hapticFeedback != null && event != null) {
			hapticFeedback.notify(event);
		}
	}

	private void refreshPanels() {
		// The averaged-fix counter is included only while an averaged GPS point or base point is
		// being collected; the notification text and the panels are refreshed on every call.
		if (measurementPanels != null) {
			String gpsPoints = null;
			if (gpsMeasurementTool != null
					&& (ToolMode.GPS_POINT_AVERAGED.equals(toolMode) || ToolMode.BASEPOINT_AVERAGED_GPS.equals(toolMode))) {
				gpsPoints = gpsMeasurementTool.getAveragedPointsCounterString(measurementPanels
						.preparePointsCounterString());
			}
			showNotyfication(measurementPanels.prepareNotificationPointsString(gpsPoints));
			measurementPanels.refreshPanels(operationMode, selectedCoordIndex, currentTouchPoint, gpsPoints);
		}

	}

	private void showNotConfiguredDialog() {
		Builder dialog = new AlertDialog.Builder(getMapComponent().getMapView().getContext());
		dialog.setTitle(R.string.rangefinder_device);
		dialog.setIcon(R.drawable.ic_action_warning);
		dialog.setMessage(R.string.rangefinder_not_configured);
		dialog.setNeutralButton(R.string.ok, null);
		AlertDialog notConfiguredDialog = dialog.create();
		// Closing the dialog switches to the manual method and shows manual in the method group.
		notConfiguredDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				setMeasureMethod(MeasureMethod.MANUAL);
				setPickedMultiButton(1,
						manualMeasurementMethod.getId() - 1,
						rangefinderMeasurementMethod, manualMeasurementMethod);
			}
		});
		notConfiguredDialog.show();
	}

	// interfaces methods

	@Override
	public void onPickMeasurementLayers(MetaLayer layer) {
		// Sets up a freshly picked layer: GPS method, mode and overlays, visible layer and panels.
		// An existing uuid, from editing or recovery, is kept, and a backup file is created only
		// when none exists yet. An unsupported layer type stops here, as determineTypeOfLayer has
		// already finished the tool.
		this.setMeasureMethod(MeasureMethod.GPS);
		measuredLayer = layer;
		OperationMode mode = determineTypeOfLayer(layer);
		if (mode == null) {
			return;
		}
		setOperationMode(mode);
		setMeasuredLayerVisible(measuredLayer);

		measurementPanels = new LayerMeasurementToolPanels(measurePointLayer, measurePolygonLayer, measureLineLayer,
				measuredCoordinates);

		setMagnifierCenter();

		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}
		tempAttributes = loadAttributes(false);
		if (fileBackup == null) {
			fileBackup = new LayerMeasurementToolFileBackup(getBackupFile());
			fileBackup.initFile(uuid, measuredLayer.layerName);
			fileBackup.updateAttributes(tempAttributes);
		}
	}

	private AttributeTableItem loadAttributes(boolean loadValues) {
		// Builds an attribute row from the layer's visible attributes in layer order, blank or
		// filled from the edited feature. Values come from dataValues starting at index 1, and the
		// index advances only for visible attributes: with visible attributes A and B, A takes
		// dataValues[1] and B dataValues[2]. loadValues true requires editedGeometry.
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<AttributeTypes> types = new ArrayList<AttributeTypes>();

		int index = 1;
		for (MetaAttribute metaAttribute : measuredLayer.getAttributes()) {
			if (metaAttribute.visible) {
				columns.add(metaAttribute.attrName);
				values.add(loadValues ? editedGeometry.dataValues[index] : "");
				types.add(metaAttribute.attrType);
				index++;
			}
		}
		return new AttributeTableItem(measuredLayer.layerName, 0L, columns, values, types);
	}

	@Override
	public void dismissDialog() {
		// Dialog dismissal finishes the tool.
		finish();
	}

	private String getString(int resId) {
		return MapComponent.getInstance().getAppContext().getString(resId);
	}

	@Override
	public void onTransformObject() {
		// The modification helper has already changed the shared coordinates; rebuild the
		// overlays, repaint and back up the new shape.
		updateLayers();
		invalidateMap();
		updateGemetryInBackupFile();
	}

	private void zoomToMeasurement(Geometry geometry, Float x, Float y) {
		// Fits the map to the geometry's extent, or to the modification helper's extent when
		// geometry is null. The zoom step is the fitting scale index minus the current one; for
		// example, a fitting index of 12 at index 9 zooms by 3. No zoom happens when the fitting
		// index is not positive, and a null x or y becomes 0.
		int desiredScale;
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent != null && (modificationTool != null || geometry != null)) {
			MapExtent extent;
			if (geometry == null) {
				extent = modificationTool.getGeometryExtent(mapComponent);
			} else {
				extent = JtsGeometryHelper.getMapExtent(geometry);
			}
			desiredScale = mapComponent.getMapViewSettings().getScaleIndexForExtent(extent);
			int scaleOffset = desiredScale - mapComponent.getMapViewSettings().getScaleIndex();
			if (desiredScale > 0) {
				mapComponent.zoomToAnimation(x != null ? x : 0f, y != null ? y : 0f, scaleOffset);
			}
		}
	}

	@Override
	public void onNewPolygonArea(Double area) {
		// Builds the circle or rectangle of the given area, appends its coordinates as vertices
		// and point rows, and starts object edit so it can be moved and resized. startEditObject
		// runs before resizeShape is cleared, so the new modification helper still receives the
		// shape and area.
		this.resizeArea = area;
		if (resizeShape != null) {
			com.vividsolutions.jts.geom.Polygon poly = LayerMeasurementToolObjectModification.generateGeometry(
					resizeShape, resizeArea);
			for (Coordinate coord : poly.getCoordinates()) {
				measuredCoordinates.add(coord);
				Point point = JtsGeometryHelper.createPoint(coord.x, coord.y);
				point.setSRID(MapComponent.getInstance().getMapSchema().getMapSrid());
				this.measurePointLayer.addGeometry(point);
			}
			startEditObject();
			updateLayers();
			zoomToMeasurement(null, null, null);
			if (poly != null) {
				fileBackup.updateGeometry(poly);
			}
			resizeShape = null;
		}
	}

	@Override
	public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the save activity's reply to request 123 with RESULT_OK. Result 0 deletes the
		// backup, then prepares the next measurement after a new feature or stops after an edit; 1
		// deletes the backup and stops; 2 takes updated attributes, when present, and writes them
		// to the backup while measuring continues. Other values and other results are ignored.
		if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			switch (bundle.getInt("extraSaveResult")) {
				case 0:
					fileBackup.deleteFile();
					if (this.editedGeometry == null) {
						Toast.makeText(MapComponent.getInstance().getAppContext(),
								R.string.gps_measurment_measurement_saved, Toast.LENGTH_LONG).show();
						continueMeasurementDialog();
					} else {
						stopCustomTool();
					}
					break;
				case 1:
					fileBackup.deleteFile();
					stopCustomTool();
					break;
				case 2:
					if (bundle.containsKey("extraAttributes")) {
						tempAttributes = (AttributeTableItem) bundle.getParcelable("extraAttributes");
					}
					fileBackup.updateAttributes(tempAttributes);
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks before discarding the measurement.
		confirmCancelDialog();
	}

	private void confirmCancelDialog() {
		// Yes deletes the backup and stops the tool; No keeps measuring.
		Builder dialog = new AlertDialog.Builder(MapComponent.getInstance().getMapView().getContext());
		dialog.setTitle(R.string.gps_measurment_save_layer_cancel_confirm_title);
		dialog.setIcon(R.drawable.ic_action_warning);
		dialog.setMessage(R.string.gps_measurment_save_layer_cancel_confirm_message);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				fileBackup.deleteFile();
				stopCustomTool();
			}
		});
		dialog.setNegativeButton(R.string.no, null);
		dialog.create();
		dialog.show();
	}
}
