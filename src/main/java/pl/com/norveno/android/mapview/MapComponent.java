package pl.com.norveno.android.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.drawing.AMLDrawContext;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.geo.AMLMap;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.OSMMap;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponentFactory;
import pl.com.norveno.android.mapview.components.MapViewComponentContainer;
import pl.com.norveno.android.mapview.drawings.MapViewDrawingContainer;
import pl.com.norveno.android.mapview.drawings.MapViewGotoPointDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewInfoDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewInfoPanelsContainer;
import pl.com.norveno.android.mapview.drawings.MapViewMagnifierDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewScaleDrawing;
import pl.com.norveno.android.mapview.maptools.DrawMapInBackgroundMode;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ZoomButtonScreenTool;
import pl.com.norveno.android.rangefinder.RangefinderComponent;
import pl.com.norveno.android.tileproviders.MainTileProvider;
import pl.com.norveno.android.tileproviders.TileProviderCallbackHandler;
import pl.com.norveno.android.tileproviders.UrlParser;

/**
 * The map of the application (one per process): the map schema with its reference system and view
 * port, the tile provider, the map buffer drawn by the {@link MapView}, and the components that work
 * on the map (tools, GPS, rangefinder, selection, temporary layers, overlays, go-to points).
 */
public class MapComponent extends StartableComponentBase {

	/** Levels of the PL-1992 (AML) map and of OSM maps, with the levels zoomed from the last one. */
	private static final int AML_LEVELS = 11;
	private static final int OSM_LEVELS = 18;
	private static final int VIRTUAL_LEVELS = 2;
	/** Scale index from which the scale bar is drawn. */
	private static final int MIN_LEVEL_TO_DRAW_SCALE_BAR = 0;
	/** Side of the extent shown by {@link #zoomToOneKilometerExtent(float, float)}, in metres. */
	private static final double ONE_KILOMETER = 1000.0;

	/**
	 * Null until initInstance runs, so getInstance returns null before then.
	 */
	private static MapComponent instance = null;

	public interface OnMapViewChangeListener {
		void onMapViewChange(MapView mapView);
	}

	public interface OnMapSchemaChangeListener {
		void onMapSchemaChange(MapSchema schema);
	}

	private final Context appContext;
	private MapView mapView;
	private MapSchema mapSchema;
	private MapViewSettings mapViewSettings;
	private MainTileProvider mainTileProvider;
	private boolean offlineMode;

	private final MapToolExecutor toolExecutor;
	private final GpsMapComponent gpsComponent;
	private final RangefinderComponent rangefinderComponent;
	private final SelectionLayerManager selectionLayerManager;
	private final TemporalMapLayerCollection temporalLayers;
	private final MapViewInfoPanelsContainer panelsContainer;
	private final MapViewComponentContainer mapViewComponents;
	private final MapViewDrawingContainer drawings;
	private final MapViewScaleDrawing scaleDrawing;

	private final ArrayList<OnMapViewChangeListener> mapViewListeners = new ArrayList<OnMapViewChangeListener>();
	private final ArrayList<OnMapSchemaChangeListener> mapSchemaListeners = new ArrayList<OnMapSchemaChangeListener>();

	/** The map as last drawn, moved and scaled with the view between tile refreshes. */
	private final Object bufferLock = new Object();
	private Bitmap mapBuffer;
	private Bitmap mapBufferSpare;
	private boolean mapBufferNeedsRefresh = true;
	private final Paint bufferPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** Tile provider messages: a new composite tile refreshes the buffer; queue changes show progress. */
	private final TileProviderCallbackHandler tileCallbackHandler = new TileProviderCallbackHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TileProviderCallbackHandler.What.TILE_UPDATED_IN_CACHE:
				// The flag is set first, so the redraw it asks for takes the new tile from the
				// cache.
				setMapBufferNeedsRefresh(true);
				invalidateMapView();
				break;
			case TileProviderCallbackHandler.What.NEW_TASK_ADDED:
				notifyProgress(true);
				break;
			case TileProviderCallbackHandler.What.LAST_TASK_REMOVED:
				notifyProgress(false);
				break;
			default:
				break;
			}
		}
	};

	public static MapComponent getInstance() {
		return instance;
	}

	/**
	 * Only the first call makes the component, and later contexts are ignored. Synchronized so two
	 * threads cannot make two components.
	 */
	public static synchronized void initInstance(Context appContext) {
		if (instance == null) {
			instance = new MapComponent(appContext);
		}
	}

	private MapComponent(Context appContext) {
		this.appContext = appContext;
		// The component is the singleton before its children are made: they call back into it.
		instance = this;
		offlineMode = AppProperties.getInstance() != null && AppProperties.getInstance().getOfflineMode();
		// a view port before any map is shown (PL-1992), replaced by the schema's
		mapViewSettings = new MapViewSettings(new AMLMap(AML_LEVELS, VIRTUAL_LEVELS));
		mapViewSettings.xdpi = appContext.getResources().getDisplayMetrics().xdpi;

		toolExecutor = new MapToolExecutor(this);
		gpsComponent = new GpsMapComponent(this);
		rangefinderComponent = new RangefinderComponent(appContext);
		addStartableComponent(toolExecutor);
		addStartableComponent(gpsComponent);
		addStartableComponent(rangefinderComponent);

		temporalLayers = new TemporalMapLayerCollection(this);
		selectionLayerManager = new SelectionLayerManager(this);
		panelsContainer = new MapViewInfoPanelsContainer(this);

		mapViewComponents = new MapViewComponentContainer();
		// Falls back to the default factory when none was set.
		GotoPointMapComponentFactory gotoFactory = GotoPointMapComponentFactory.getInstancel() != null
				? GotoPointMapComponentFactory.getInstancel() : GotoPointMapComponentFactory.DEFAULT_INSTANCE;
		GotoPointMapComponent gotoComponent = gotoFactory.create(this);
		mapViewComponents.addComponent(gotoComponent);

		// The container draws the last added first: panels and the magnifier end on top.
		drawings = new MapViewDrawingContainer();
		drawings.addOnTopDrawing(panelsContainer);
		drawings.addOnTopDrawing(new MapViewMagnifierDrawing(this));
		drawings.addOnTopDrawing(new MapViewInfoDrawing(this));
		scaleDrawing = new MapViewScaleDrawing(this);
		drawings.addOnTopDrawing(scaleDrawing);
		drawings.addOnTopDrawing(gpsComponent.getGspDrawing());
		drawings.addOnTopDrawing(new MapViewGotoPointDrawing(this, gotoComponent));
	}

	/* -------------------------------------------------------------------------------------------
	 * State
	 */

	/** True once a map schema is set. */
	public boolean isInitialized() {
		return mapSchema != null;
	}

	public Context getAppContext() {
		return appContext;
	}

	public MapView getMapView() {
		return mapView;
	}

	/** Called by the map view when it is created (the view) or recycled (null). */
	void setMapView(MapView newMapView) {
		// Handing in the same view again neither resizes nor notifies the listeners.
		if (mapView == newMapView) {
			return;
		}
		mapView = newMapView;
		if (mapView != null) {
			updateCanvasSize(mapView.getWidth(), mapView.getHeight());
		}
		// Iterates a copy, so a listener may unregister itself during the call.
		for (OnMapViewChangeListener l : new ArrayList<OnMapViewChangeListener>(mapViewListeners)) {
			l.onMapViewChange(mapView);
		}
	}

	public MapViewSettings getMapViewSettings() {
		return mapViewSettings;
	}

	public MapSchema getMapSchema() {
		return mapSchema;
	}

	/**
	 * Shows a map schema: its reference system (PL-1992 tiles of AML maps, Web Mercator tiles
	 * otherwise), the given extent (or the map's extent when null) and a new tile provider.
	 */
	public void setMapSchema(MapSchema schema, MapExtent extent) {
		MapReferenceSystem referenceSystem;
		int srid = schema.getMapSrid();
		if (srid == SpatialReferenceSystem.PL1992.srid) {
			referenceSystem = new AMLMap(AML_LEVELS, VIRTUAL_LEVELS);
		} else {
			referenceSystem = new OSMMap(SpatialReferenceSystem.findBySRID(srid), OSM_LEVELS, VIRTUAL_LEVELS);
		}
		MapViewSettings oldSettings = mapViewSettings;
		MapSchema oldSchema = mapSchema;
		// This is a new settings object rather than a change to the old one, because the old one
		// is still needed below for the ground scale.
		MapViewSettings settings = new MapViewSettings(referenceSystem);
		settings.xdpi = appContext.getResources().getDisplayMetrics().xdpi;
		// The view keeps its size across a schema change, so the canvas size carries over.
		settings.canvasWidth = oldSettings.canvasWidth;
		settings.canvasHeight = oldSettings.canvasHeight;
		mapSchema = schema;
		mapViewSettings = settings;
		// The extent is applied first, so a saved or carried scale below overrides the fitted one
		// while the centre stays from the extent.
		setMapExtent(extent != null ? extent : referenceSystem.getMapExtent(), true);
		// the view saved when the screen paused: its centre comes as the extent, its resolution here
		AppProperties properties = AppProperties.getInstance();
		// A saved scale of -1 means there is none. A scale saved for another reference system is
		// not used.
		if (properties != null && properties.getLastMapScale() != -1 && properties.getLastMapSrid() == srid) {
			settings.setScaleIndex(scaleIndexOfResolution(referenceSystem, properties.getLastMapScale()));
		} else if (oldSchema != null && oldSchema.getMapSrid() != srid) {
			// a change of map keeps the ground scale: the old view's metres per pixel in units of the new map
			settings.setScaleIndex(scaleIndexOfResolution(referenceSystem, settings.screenOffsetFromMeterOffset(1)
					* settings.getResolution() / oldSettings.screenOffsetFromMeterOffset(1)));
		}
		recreateMainTileProvider();

		for (OnMapSchemaChangeListener l : new ArrayList<OnMapSchemaChangeListener>(mapSchemaListeners)) {
			l.onMapSchemaChange(mapSchema);
		}
		if (mapView != null) {
			mapView.onMapSchemaChange(mapSchema);
		}
		invalidateMapView();
	}

	/**
	 * Returns the index whose resolution is nearest to the given one. On a tie the lower index
	 * wins, and the result is 0 when the maximum index is below 1.
	 */
	private static int scaleIndexOfResolution(MapReferenceSystem referenceSystem, double resolution) {
		int best = 0;
		for (int i = 1; i <= referenceSystem.getMaxScaleIndex(); i++) {
			if (Math.abs(referenceSystem.getScaleResolution(i) - resolution)
					< Math.abs(referenceSystem.getScaleResolution(best) - resolution)) {
				best = i;
			}
		}
		return best;
	}

	/** New canvas size of the view. */
	void updateCanvasSize(int width, int height) {
		// Sizes of zero or less (before layout) are ignored, and an unchanged size does not force
		// the buffer to be redrawn.
		if (width > 0 && height > 0
				&& (width != mapViewSettings.canvasWidth || height != mapViewSettings.canvasHeight)) {
			mapViewSettings.canvasWidth = width;
			mapViewSettings.canvasHeight = height;
			setMapBufferNeedsRefresh(true);
		}
	}

	/* -------------------------------------------------------------------------------------------
	 * View port
	 */

	public MapPoint getMapCenter() {
		return mapViewSettings.getMapCenter();
	}

	public void setMapCenter(MapPoint center) {
		mapViewSettings.setMapCenter(center);
		setMapBufferNeedsRefresh(true);
		invalidateMapView();
	}

	/** Centres the map on a point; false when it already is the centre. */
	public boolean centerMapTo(double x, double y) {
		MapPoint center = getMapCenter();
		// Doubles are compared exactly, so a centre that differs only by rounding counts as a
		// move. A null centre always moves.
		if (center != null && center.x == x && center.y == y) {
			return false;
		}
		setMapCenter(new MapPoint(x, y));
		return true;
	}

	public int getScaleIndex() {
		return mapViewSettings.getScaleIndex();
	}

	public void setScaleIndex(int scaleIndex) {
		mapViewSettings.setScaleIndex(scaleIndex);
		setMapBufferNeedsRefresh(true);
		invalidateMapView();
	}

	/**
	 * Shows an extent: its centre, at the largest scale at which it fits (or the current scale
	 * when fitScale is not set).
	 */
	public void setMapExtent(MapExtent extent, boolean fitScale) {
		// The scale is set before the centre, so the one refresh and redraw of setMapCenter covers
		// both.
		if (fitScale) {
			mapViewSettings.setScaleIndex(mapViewSettings.getScaleIndexForExtent(extent));
		}
		setMapCenter(extent.getCenter());
	}

	public void zoomToFullExtent() {
		setMapExtent(mapViewSettings.getMapReferenceSystem().getMapExtent(), true);
	}

	/** Shows a square kilometre on the ground around the map point under the screen point. */
	public void zoomToOneKilometerExtent(float screenX, float screenY) {
		MapPoint p = mapViewSettings.mapCoordsFromScreenCoords(screenX, screenY);
		mapViewSettings.setMapCenter(p);
		// Half the side in map units is 500 m times pixels per metre times map units per pixel.
		// With 0.5 px a metre and 2 units a pixel, half = 500 * 0.5 * 2 = 500.
		double half = ONE_KILOMETER / 2 * mapViewSettings.screenOffsetFromMeterOffset(1) * mapViewSettings.getResolution();
		setMapExtent(new MapExtent(p.x - half, p.y - half, p.x + half, p.y + half), true);
	}

	/**
	 * Centres the map on the point at a screen offset from the centre (none: 0, 0) and zooms by
	 * scaleOffset levels with the zoom animation.
	 */
	public void zoomToAnimation(float offsetX, float offsetY, int scaleOffset) {
		PointF centre = mapViewSettings.getScreenCenter();
		// The map point under the screen point becomes the centre before the zoom tool runs, so
		// the zoom is around it.
		setMapCenter(mapViewSettings.mapCoordsFromScreenCoords(centre.x + offsetX, centre.y + offsetY));
		toolExecutor.executeNavigationTool(new ZoomButtonScreenTool(scaleOffset));
	}

	public int getMinLevelToDrawScaleBar() {
		return MIN_LEVEL_TO_DRAW_SCALE_BAR;
	}

	public void setVisibilityOfScaleBar(boolean visible) {
		scaleDrawing.setEnabled(visible);
		invalidateMapView();
	}

	/* -------------------------------------------------------------------------------------------
	 * Layers and tiles
	 */

	public void setVisibleLayers(List<MapLayer> layers) {
		// Call only after a schema is set (isInitialized).
		mapSchema.setLayersVisible(layers);
		layersChanged();
	}

	public void setMeasureLayersVisible(List<MapLayer> layers) {
		mapSchema.setMeasureLayersVisible(layers);
		layersChanged();
	}

	public void setMeasureLayerVisible(String layerName) {
		// Tiles are remade only when the schema reports a change.
		if (mapSchema.setMeasuredLayerVisible(layerName)) {
			layersChanged();
		}
	}

	/** The visible layers changed: the tiles are made again. */
	private void layersChanged() {
		recreateMainTileProvider();
		invalidateMapView();
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}

	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
		if (mainTileProvider != null) {
			mainTileProvider.setOfflineMode(offlineMode);
		}
		// This also drops the providers' layer tiles, so the next draw fetches them under the new
		// mode.
		clearMemoryCache(true);
	}

	/** A new tile provider for the schema and view port (after a schema, layer or data change). */
	public void recreateMainTileProvider() {
		// The old provider is recycled even when no schema is set. Then no provider remains and
		// the buffer is not refreshed.
		if (mainTileProvider != null) {
			mainTileProvider.recycle();
			mainTileProvider = null;
		}
		if (mapSchema == null) {
			return;
		}
		// Cached tiles are keyed only by map type, zoom and tile numbers, so tiles of the old
		// schema or layers would otherwise be drawn again.
		clearBitmapCache();
		// At most two loader threads and a queue of 150 requests. When the queue is full the
		// oldest waiting request is dropped, so the latest view port's tiles come first.
		mainTileProvider = new MainTileProvider(1, 2, 1L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(150), new ThreadPoolExecutor.DiscardOldestPolicy(),
				mapSchema, mapViewSettings, tileCallbackHandler);
		mainTileProvider.setOfflineMode(offlineMode);
		setMapBufferNeedsRefresh(true);
	}

	private void clearBitmapCache() {
		pl.com.norveno.android.tileproviders.BitmapLruCache cache =
				pl.com.norveno.android.tileproviders.BitmapLruCache.getInstance();
		if (cache != null) {
			cache.clear();
		}
	}

	/** Drops the composed tiles (and with clearProviders the layer tiles) kept in memory. */
	public void clearMemoryCache(boolean clearProviders) {
		clearBitmapCache();
		if (clearProviders && mainTileProvider != null) {
			mainTileProvider.clearCacheInProviders();
		}
		setMapBufferNeedsRefresh(true);
		invalidateMapView();
	}

	/** Drops the measurement tiles (and with clearComposed the composed tiles) kept in memory. */
	public void clearMeasurementCache(boolean clearComposed) {
		if (mainTileProvider != null) {
			mainTileProvider.clearMeasurementCache();
		}
		if (clearComposed) {
			clearBitmapCache();
		}
		setMapBufferNeedsRefresh(true);
		invalidateMapView();
	}

	public void setMapBufferNeedsRefresh(boolean needsRefresh) {
		// The flag is set here from callbacks and tools, and is read and cleared in
		// refreshMapBuffer under the same lock.
		synchronized (bufferLock) {
			mapBufferNeedsRefresh = needsRefresh;
		}
	}

	public void cancelTasksFromQueue() {
		if (mainTileProvider != null) {
			mainTileProvider.cancelTasks();
		}
	}

	public void pauseTasksFromQueue() {
		if (mainTileProvider != null) {
			mainTileProvider.pauseQueue();
		}
	}

	public void resumeTasksFromQueue() {
		if (mainTileProvider != null) {
			mainTileProvider.resumeQueue();
		}
	}

	/* -------------------------------------------------------------------------------------------
	 * Map buffer
	 */

	/** Asks the map view to draw again; false without a view. */
	public boolean invalidateMapView() {
		// The field is read once into a local, since setMapView may null it between the check and
		// the call.
		MapView view = mapView;
		if (view == null) {
			return false;
		}
		view.invalidateView();
		return true;
	}

	/** Moves the view port by a screen offset; the buffer moves with it until the tiles come. */
	public void moveMapOnScreen(int dx, int dy) {
		MapPoint c = mapViewSettings.getMapCenter();
		double res = mapViewSettings.getResolution();
		// Screen y grows downward and map y upward, so dy is subtracted. With res 2 and a drag of
		// dx 10, dy 5, the centre moves by +20, -10 map units.
		mapViewSettings.setMapCenter(new MapPoint(c.x + dx * res, c.y - dy * res));
		Matrix m = new Matrix();
		// The old picture shifts the opposite way on screen and is shown until the tiles of the
		// new view port are drawn.
		m.setTranslate(-dx, -dy);
		drawBitmapOnMapBuffer(null, m);
	}

	/** Copies the map buffer into a bitmap of the canvas size. */
	public void copyMapIntoBitmap(Bitmap bitmap) {
		synchronized (bufferLock) {
			Canvas c = new Canvas(bitmap);
			c.drawColor(Color.WHITE);
			if (mapBuffer != null) {
				c.drawBitmap(mapBuffer, 0, 0, null);
			}
		}
	}

	/**
	 * Replaces the map buffer by a bitmap (the buffer itself when null) transformed by a matrix;
	 * the tiles of the new view port are then drawn over it.
	 */
	public void drawBitmapOnMapBuffer(Bitmap bitmap, Matrix matrix) {
		synchronized (bufferLock) {
			// There is nothing to move before the first draw makes the buffer.
			if (mapBuffer == null) {
				return;
			}
			// Two bitmaps of the canvas size take turns, so a move allocates only after a resize
			// and the buffer is never drawn onto itself.
			if (mapBufferSpare == null || mapBufferSpare.getWidth() != mapBuffer.getWidth()
					|| mapBufferSpare.getHeight() != mapBuffer.getHeight()) {
				mapBufferSpare = Bitmap.createBitmap(mapBuffer.getWidth(), mapBuffer.getHeight(), Bitmap.Config.ARGB_8888);
			}
			Canvas c = new Canvas(mapBufferSpare);
			// White fills the part the matrix leaves uncovered.
			c.drawColor(Color.WHITE);
			c.drawBitmap(bitmap != null ? bitmap : mapBuffer, matrix, bufferPaint);
			Bitmap old = mapBuffer;
			mapBuffer = mapBufferSpare;
			mapBufferSpare = old;
			// The moved picture is kept only until the next refresh draws the tiles over it.
			mapBufferNeedsRefresh = true;
		}
		invalidateMapView();
	}

	/** Draws a part of the map buffer (all of it when src is null) on a canvas. */
	public void drawMapBufferOnCanvas(Canvas canvas, Rect src, Rect dst, Paint paint) {
		synchronized (bufferLock) {
			if (mapBuffer != null) {
				canvas.drawBitmap(mapBuffer, src, dst != null ? dst
						: new Rect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight()), paint);
			}
		}
	}

	/**
	 * Draws the map on the view's canvas: the buffer (refreshed from the tile cache, missing tiles
	 * requested), the temporary layers, the executing tools and the overlays.
	 */
	void drawMap(Canvas canvas, Paint mapPaint) {
		// Before a schema is set, only a white canvas is drawn.
		if (!isInitialized()) {
			canvas.drawColor(Color.WHITE);
			return;
		}
		updateCanvasSize(canvas.getWidth(), canvas.getHeight());
		NavigationMapTool navigationTool = toolExecutor.getExecutingNavigationTool();
		// Without a navigation tool the map is fully drawn. A tool may skip the map (DO_NOT_DRAW)
		// or draw the buffer without asking for tiles.
		DrawMapInBackgroundMode mode = navigationTool != null
				? navigationTool.getDrawMapInBackgroundMode() : DrawMapInBackgroundMode.FULL_DRAW;
		canvas.drawColor(Color.WHITE);
		if (mode != DrawMapInBackgroundMode.DO_NOT_DRAW) {
			refreshMapBuffer(mode == DrawMapInBackgroundMode.FULL_DRAW);
			drawMapBufferOnCanvas(canvas, null, null, mapPaint);
			temporalLayers.draw(new AMLDrawOnCanvas(new AMLDrawContext(canvas,
					mapViewSettings.canvasWidth, mapViewSettings.canvasHeight, mapViewSettings.getMapExtent())));
		}
		if (navigationTool != null) {
			navigationTool.drawOnMapView(canvas, mapPaint);
		}
		if (toolExecutor.getExecutingCustomTool() != null) {
			toolExecutor.getExecutingCustomTool().drawOnMapView(canvas, mapPaint);
		}
		drawings.drawOnTop(canvas);
	}

	/** Draws the cached tiles of the view port into the buffer; requests the missing ones. */
	private void refreshMapBuffer(boolean requestTiles) {
		int width = mapViewSettings.canvasWidth;
		int height = mapViewSettings.canvasHeight;
		// The view is not laid out yet, so no buffer can be made.
		if (width <= 0 || height <= 0) {
			return;
		}
		ArrayList<String> missing = new ArrayList<String>();
		synchronized (bufferLock) {
			// A resize makes a new white buffer and forces the tiles to be drawn again. The spare
			// is dropped because its size no longer fits.
			if (mapBuffer == null || mapBuffer.getWidth() != width || mapBuffer.getHeight() != height) {
				mapBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mapBuffer.eraseColor(Color.WHITE);
				mapBufferSpare = null;
				mapBufferNeedsRefresh = true;
			}
			// Without a provider the flag stays set, so the buffer is drawn once a provider
			// exists.
			if (!mapBufferNeedsRefresh || mainTileProvider == null) {
				return;
			}
			// The flag is cleared before drawing. A tile that arrives meanwhile waits on the lock
			// and then sets the flag again for the next frame.
			mapBufferNeedsRefresh = false;
			Canvas c = new Canvas(mapBuffer);
			int zoom = mapViewSettings.getScaleIndex();
			MapExtent extent = mapViewSettings.getMapExtent();
			boolean upward = mapViewSettings.getMapReferenceSystem().getVerticalTilesAlignment();
			int x0 = mapViewSettings.tileXOfMapX(extent.getMinX(), zoom);
			int x1 = mapViewSettings.tileXOfMapX(extent.getMaxX(), zoom);
			int ya = mapViewSettings.tileYOfMapY(extent.getMinY(), zoom);
			int yb = mapViewSettings.tileYOfMapY(extent.getMaxY(), zoom);
			double tileMapSize = mapViewSettings.tileMapSize(zoom);
			MapExtent full = mapViewSettings.getMapReferenceSystem().getFullExtent();
			float tilePx = mapViewSettings.tileSize;
			for (int x = x0; x <= x1; x++) {
				// Which edge gives the smaller tile row depends on the alignment, so both ends are
				// ordered.
				for (int y = Math.min(ya, yb); y <= Math.max(ya, yb); y++) {
					double left = full.getMinX() + x * tileMapSize;
					// This is the top edge of the tile in map units. Counting upward from minY,
					// with size 1000 and y 2, the top is 0 + 3 * 1000 = 3000. Counting down from
					// maxY 10000, it is 10000 - 2 * 1000 = 8000.
					double top = upward ? full.getMinY() + (y + 1) * tileMapSize : full.getMaxY() - y * tileMapSize;
					PointF p = mapViewSettings.screenCoordsFromMapCoords(left, top);
					UrlParser url = new UrlParser("MAP", zoom, x, y);
					Bitmap tile = mainTileProvider.getTileFromBitmapCache(url);
					if (tile == null) {
						// The tile of type "MA" at the same place is drawn while the missing "MAP"
						// tile is requested.
						tile = mainTileProvider.getTileFromBitmapCache(url.changeMapType("MA"));
						missing.add(url.getUrlString());
					}
					// Recycled bitmaps are skipped, as Android throws on drawing one.
					if (tile != null && !tile.isRecycled()) {
						c.drawBitmap(tile, null, new android.graphics.RectF(p.x, p.y, p.x + tilePx, p.y + tilePx), bufferPaint);
					}
				}
			}
		}
		// Tiles are requested outside the lock, and only on a full draw.
		if (requestTiles && !missing.isEmpty()) {
			mainTileProvider.requestMissingTiles(missing.toArray(new String[missing.size()]));
		}
	}

	private void notifyProgress(boolean inProgress) {
		MapView view = mapView;
		if (view != null) {
			view.onMapProgressUpdate(inProgress);
		}
	}

	/* -------------------------------------------------------------------------------------------
	 * Components
	 */

	public MapToolExecutor getToolExecutor() {
		return toolExecutor;
	}

	public GpsMapComponent getGpsComponent() {
		return gpsComponent;
	}

	public RangefinderComponent getRangefinderComponent() {
		return rangefinderComponent;
	}

	public SelectionLayerManager getSelectionLayerManager() {
		return selectionLayerManager;
	}

	public TemporalMapLayerCollection getTemporalLayers() {
		return temporalLayers;
	}

	public MapViewInfoPanelsContainer getPanelsContainer() {
		return panelsContainer;
	}

	public MapViewComponentContainer getMapViewComponents() {
		return mapViewComponents;
	}

	public MapViewDrawingContainer getDrawings() {
		return drawings;
	}

	/* -------------------------------------------------------------------------------------------
	 * Listeners
	 */

	public void registerOnMapViewChangeListener(OnMapViewChangeListener listener) {
		// Adding a listener twice has no effect.
		if (!mapViewListeners.contains(listener)) {
			mapViewListeners.add(listener);
		}
	}

	public void unregisterOnMapViewChangeListener(OnMapViewChangeListener listener) {
		mapViewListeners.remove(listener);
	}

	public void registerOnMapSchemaChangeListener(OnMapSchemaChangeListener listener) {
		if (!mapSchemaListeners.contains(listener)) {
			mapSchemaListeners.add(listener);
		}
	}

	public void unregisterOnMapSchemaChangeListener(OnMapSchemaChangeListener listener) {
		mapSchemaListeners.remove(listener);
	}
}
