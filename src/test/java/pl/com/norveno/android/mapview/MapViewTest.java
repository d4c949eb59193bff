package pl.com.norveno.android.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.MapLoader;
import pl.com.norveno.android.amldata.MapLoaderTest;
import pl.com.norveno.android.apps.mlaslite.AppStart;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToOneKmExtentToolbarItem;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.MeasureMapTool;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.view.ActionBarHelper;
import pl.com.norveno.android.tileproviders.AMLDatabaseCache;
import pl.com.norveno.android.tileproviders.OSMDatabaseCache;
import tileserver.PlainTileServer;

/**
 * The map screen as the app starts it: the components initialised as MLasApplication does, a
 * MapView in an activity, the map loaded as MLasMainActivity.loadMapConfiguration/onStyleLoadFinish
 * does, tiles from the tile-server stand-in.
 */
@RunWith(AppStart.Device.class)
public class MapViewTest {

	/**
	 * The view is forced to exactly SIZE × SIZE px, and every pixel probe and touch position in
	 * these tests depends on it.
	 */
	private static final int SIZE = 512;

	private PlainTileServer tileServer;
	private MapView mapView;
	private MapComponent mapComponent;

	@Before
	public void setUp() throws Exception {
		mapComponent = MapComponent.getInstance();
		mapView = showMapView(Robolectric.buildActivity(FragmentActivity.class).setup().get());
	}

	@After
	public void tearDown() throws Exception {
		if (tileServer != null) {
			tileServer.stop();
		}
		release(mapView);
	}

	/**
	 * A MapView laid out in the activity, on the map components that the manifest's application
	 * has set up on this device (AppStart.Device), started as the main screen starts them.
	 */
	public static MapView showMapView(FragmentActivity activity) {
		MapComponent.getInstance().startComponent(RuntimeEnvironment.getApplication());
		MapView view = new MapView(activity, null);
		activity.setContentView(view);
		// The view is measured and laid out by hand, so its size is fixed before
		// lateInitialization runs.
		view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, SIZE, SIZE);
		view.lateInitialization();
		return view;
	}

	/** Stops what the map view and its map left running and closes their databases. */
	public static void release(MapView mapView) {
		// This runs from tearDown even after a failed setUp, so every step tolerates a null view
		// or an unstarted component.
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapView != null) {
			mapView.recycle();
		}
		if (mapComponent != null && mapComponent.isStartedComponent()) {
			mapComponent.stopComponent();
		}
		if (mapComponent != null) {
			mapComponent.cancelTasksFromQueue();
		}
		// The static database instances are closed so the next test opens them afresh.
		AMLDatabaseCache.closeDbInstance();
		OSMDatabaseCache.closeDbInstance();
		if (AMLDatabase.getInstance() != null) {
			AMLDatabase.getInstance().closeDb();
		}
	}


	/** The forest layers drawn with their style over the OSM background of the stand-in; the magnifier. */
	@Test
	public void drawsVectorLayersOverTileBackground() throws Exception {
		tileServer = startTileServer();
		// the first start makes the data database; a feature then gives the extent of the next load
		loadMap(mapView, 1);
		// The insert needs read-write mode; the database returns to read-only before the reload.
		AMLDatabase db = AMLDatabase.getInstance();
		db.openDb(AMLDatabase.OPEN_MODE_READWRITE);
		MapLoaderTest.insert(db, "INSERT INTO les_pol (guid, nzw_les, Geometry) VALUES (?, ?, GeomFromText(?, 2180))", "Borki",
				"MULTIPOLYGON(((500000 400000, 501000 400000, 501000 401000, 500000 401000, 500000 400000)))");
		MapLoaderTest.insert(db, "INSERT INTO wydz_pol (guid, map_spec, Geometry) VALUES (?, ?, GeomFromText(?, 2180))", "SO",
				"MULTIPOLYGON(((500300 400300, 500700 400300, 500700 400700, 500300 400700, 500300 400300)))");
		db.openDb(AMLDatabase.OPEN_MODE_READONLY);
		loadMap(mapView, 1);

		Bitmap shot = null;
		// This polls up to 300 shots 50 ms apart, about 15 s. It stops once the right edge shows
		// the background and the probe below the centre shows neither the background nor white,
		// i.e. the fill has been drawn.
		for (int i = 0; i < 300; i++) {
			shot = shot();
			if (isOsm(shot.getPixel(SIZE - 5, SIZE / 2)) && !isOsm(shot.getPixel(SIZE / 2, SIZE / 2 + 40))
					&& shot.getPixel(SIZE / 2, SIZE / 2 + 40) != Color.WHITE) {
				break;
			}
			Thread.sleep(50);
		}
		assertTrue(tileServer.getServedCount() > 0);
		assertTrue(isOsm(shot.getPixel(SIZE - 5, SIZE / 2)));
		// the pine subarea: its fill (#f7e98e, 60 %) over the background
		int centre = shot.getPixel(SIZE / 2, SIZE / 2 + 40);
		// The tolerance of 12 per channel absorbs rounding in the 60 % blend of the fill over the
		// background.
		assertEquals(0xe4, Color.red(centre), 12);
		assertEquals(0xe8, Color.green(centre), 12);
		assertEquals(0x9d, Color.blue(centre), 12);
		// the minimised magnifier's button, at the top left below the action bar, shows the magnifier,
		// its frame on the magnified image; it magnifies the centre of the map
		int bar = ActionBarHelper.getActionBarHeight(mapView.getContext());
		// The button sits at the top left just below the action bar, so its centre is at (button /
		// 2, bar + button / 2).
		int button = mapView.getResources().getDimensionPixelSize(pl.com.norveno.android.libs.mlas.R.dimen.map_button_size_small);
		tap(button / 2, bar + button / 2);
		MapViewMagnifier magnifier = mapView.getMagnifier();
		assertEquals(MapViewMagnifier.VisibilityMode.VISIBLE, magnifier.getVisibilityMode());
		// The frame is drawn on the magnified image, so the top of the map area equals the
		// magnifier's top plus the top of its inner rectangle.
		assertEquals(magnifier.getDrawingData().magnifierMapRect.top, magnifier.getTop() + magnifier.getDrawingData().magnifierRect.top);
		Rect magnified = magnifier.getDrawingData().mapCanvasRect;
		// The magnified area must be centred on the view centre, (256, 256), within 1 px.
		assertEquals(mapView.getWidth() / 2, magnified.centerX(), 1);
		assertEquals(mapView.getHeight() / 2, magnified.centerY(), 1);
	}

	/** The map follows a dragging finger; the zoom button scales it. */
	@Test
	public void dragAndZoomButtonMoveAndScaleTheMap() throws Exception {
		loadMap(mapView, 2);
		MapToolExecutor executor = mapComponent.getToolExecutor();
		MapPoint centre = mapComponent.getMapCenter();
		int scale = mapComponent.getScaleIndex();
		double resolution = mapComponent.getMapViewSettings().getResolution();

		// 100 px right and 50 px up, a move every 20 ms
		long down = SystemClock.uptimeMillis();
		touch(down, 0, MotionEvent.ACTION_DOWN, 100, 300);
		for (int i = 1; i <= 10; i++) {
			touch(down, 20 * i, MotionEvent.ACTION_MOVE, 100 + 10 * i, 300 - 5 * i);
		}
		// The map centre moves opposite to the finger. 100 px right and 50 px up gives x − 100 ×
		// resolution and y − 50 × resolution, within one pixel.
		MapPoint moved = mapComponent.getMapCenter();
		assertEquals(centre.x - 100 * resolution, moved.x, resolution);
		assertEquals(centre.y - 50 * resolution, moved.y, resolution);
		// The finger is released 20 ms after the last move, at its last position (200, 250), so no
		// further move is applied.
		touch(down, 220, MotionEvent.ACTION_UP, 200, 250);

		mapView.findViewById(pl.com.norveno.android.libs.mlas.R.id.map_view_zoom_in).performClick();
		waitForNavigation(executor);
		assertEquals(scale + 1, mapComponent.getScaleIndex());
		// One step of the scale index halves the resolution.
		assertEquals(resolution / 2, mapComponent.getMapViewSettings().getResolution(), 1e-9);
	}

	/** A long press opens the ring around the finger; its "1 km" shows a kilometre on the ground around the pressed point. */
	@Test
	public void ringZoomsToOneKilometreOnTheGround() throws Exception {
		loadMap(mapView, 1);
		long down = SystemClock.uptimeMillis();
		touch(down, 0, MotionEvent.ACTION_DOWN, 200, 300);
		// Advancing the looper clock by 1 s with the finger still down is what makes the press a
		// long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewGroup ring = (ViewGroup) mapView.findViewById(pl.com.norveno.android.libs.mlas.R.id.map_view_context_toolbar);
		assertEquals(View.VISIBLE, ring.getVisibility());
		// The release is at the pressed point, so the gesture is not taken as a drag.
		touch(down, 1000, MotionEvent.ACTION_UP, 200, 300);
		MapViewSettings settings = mapComponent.getMapViewSettings();
		MapPoint pressed = settings.mapCoordsFromScreenCoords(200, 300);
		View oneKm = null;
		for (View child : ring.getTouchables()) {
			if (child.getTag() instanceof ZoomToOneKmExtentToolbarItem) {
				oneKm = child;
			}
		}
		int[] at = new int[2], origin = new int[2];
		oneKm.getLocationInWindow(at);
		mapView.getLocationInWindow(origin);
		// This is the centre of the item in map view coordinates.
		float x = at[0] - origin[0] + oneKm.getWidth() / 2f, y = at[1] - origin[1] + oneKm.getHeight() / 2f;
		// The item must lie on the ring, within 64 dp plus one item width of the pressed point
		// (200, 300).
		assertTrue(x + "," + y, Math.hypot(x - 200, y - 300) < 64 * mapView.getResources().getDisplayMetrics().density + oneKm.getWidth());
		tap(x, y);
		assertEquals(pressed.x, mapComponent.getMapCenter().x, 1e-6);
		// the largest scale at which 1 km on the ground fits the view
		double shownMetres = Math.min(settings.canvasWidth, settings.canvasHeight) / settings.screenOffsetFromMeterOffset(1);
		// At 2 m/px the 512 px side shows 1024 m, which passes. At the next scale, 1 m/px, it
		// would show 512 m, so the check fails if the zoom is not the largest scale that still
		// fits 1 km.
		assertTrue(shownMetres + " m", shownMetres >= 1000 && shownMetres / 2 < 1000);
	}

	/** A line tapped on the Web Mercator map under the magnifier is measured in metres on the ground. */
	@Test
	public void measuresLineLengthInMetres() throws Exception {
		loadMap(mapView, 1);
		MeasureMapTool tool = new MeasureMapTool(MeasureMapTool.OperationMode.MEASURE_LINE);
		assertTrue(mapComponent.getToolExecutor().executeCustomTool(tool));
		// the tool shows the magnifier, following the finger
		assertEquals(MapViewMagnifier.VisibilityMode.VISIBLE, mapView.getMagnifier().getVisibilityMode());
		// The two taps are 250 px apart along y = 300.
		for (int x : new int[] {50, 300}) {
			long down = SystemClock.uptimeMillis();
			touch(down, 0, MotionEvent.ACTION_DOWN, x, 300);
			touch(down, 50, MotionEvent.ACTION_UP, x, 300);
		}

		final List<String> texts = new ArrayList<String>();
		// Every text drawn is recorded, so the measurement label can be read without touching the
		// view's internals.
		Canvas canvas = new Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		};
		mapView.draw(canvas);
		// 250 px of Web Mercator map are cos(latitude) as long on the ground
		MapViewSettings settings = mapComponent.getMapViewSettings();
		MapPoint a = settings.mapCoordsFromScreenCoords(50, 300);
		// Web Mercator stretches lengths by 1 / cos(latitude). For example, at 60° cos is 0.5, so
		// 250 px at 1 m/px is 125 m on the ground.
		double latitude = new SRSTransformation(3857, 4326).transform(a).y;
		double metres = 250 * settings.getResolution() * Math.cos(Math.toRadians(latitude));
		String format = RuntimeEnvironment.getApplication().getString(
				pl.com.norveno.android.libs.mlas.R.string.measuremaptool_measureinfo_length_format);
		// The label is the part of the format before "%s", then "number unit" separated by a
		// space. A "km" value is scaled by 1000.
		String prefix = format.substring(0, format.indexOf("%s"));
		Double shown = null;
		for (String text : texts) {
			if (text.startsWith(prefix)) {
				String[] value = text.substring(prefix.length()).split(" ");
				shown = Double.parseDouble(value[0]) * (value[1].equals("km") ? 1000 : 1);
			}
		}
		assertNotNull(texts.toString(), shown);
		// The 0.5 % tolerance covers rounding of the shown value.
		assertEquals(metres, shown, metres * 0.005);
	}

	private void touch(long downTime, long after, int action, float x, float y) {
		// The event time is downTime + after, so the gesture's timing is set by the test rather
		// than by the clock.
		MotionEvent event = MotionEvent.obtain(downTime, downTime + after, action, x, y, 0);
		mapView.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(down, 0, MotionEvent.ACTION_DOWN, x, y);
		touch(down, 50, MotionEvent.ACTION_UP, x, y);
		// Idling lets click handlers posted by the tap run before the test checks their result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForNavigation(MapToolExecutor executor) throws InterruptedException {
		// the tools animate by the clock of the paused looper: it goes on as the test waits
		for (int i = 0; i < 200 && executor.getExecutingNavigationTool() != null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// This fails if a navigation tool is still running after about 4 s.
		assertEquals(null, executor.getExecutingNavigationTool());
	}

	/** The stand-in on the port of the meta database; other builds of the machine may hold it a while. */
	private static PlainTileServer startTileServer() throws Exception {
		// This retries binding to port 8090 every 200 ms and rethrows after 300 retries, about 60
		// s.
		for (int i = 0;; i++) {
			try {
				return new PlainTileServer(8090);
			} catch (java.net.BindException e) {
				if (i == 300) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	private static boolean isOsm(int pixel) {
		// Alpha is masked off, so only the RGB value is compared.
		return (pixel & 0xFFFFFF) == PlainTileServer.OSM_COLOR;
	}

	private Bitmap shot() {
		// Queued work runs before drawing so the shot shows its result.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** As MLasMainActivity.loadMapConfiguration and onStyleLoadFinish. */
	public static void loadMap(MapView mapView, int mapId) throws Exception {
		MapLoader.OnLoadFinishArgs result = MapLoaderTest.loadMap(RuntimeEnvironment.getApplication(), mapId);
		mapView.setMapSchema(result.mapSchema, result.mapExtent);
		assertTrue(mapView.isInitialized());
	}

}
