package pl.com.norveno.android.libs.mlasextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AMLDatabaseSchemaComponentFactory;
import pl.com.norveno.android.amldata.MapLoader;
import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.libs.mlas.commons.AppPreferences;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.mapschema.MapSchemaLoader;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.tileproviders.AMLDatabaseCache;
import pl.com.norveno.android.tileproviders.BitmapLruCache;
import pl.com.norveno.android.tileproviders.OSMDatabaseCache;

/**
 * Object identification on the map screen, set up as MapViewTest does (the components as
 * MLasApplication starts them, a MapView in a Sherlock activity, the map loaded from the meta
 * database, no tile background).
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectIdentificationToolTest {

	private static final int SIZE = 512;

	private MapView mapView;
	private SherlockFragmentActivity activity;
	private MapComponent mapComponent;

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences.getSharedPreferences(app).edit().putInt("gpsSource", 0).commit();
		if (AppProperties.getInstance() == null) {
			AppProperties.initInstance(app);
		}
		GpsComponentFactory.initInstance(app);
		// as MLasExtensionManager.registerExtensions
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal(true));
		if (AMLDatabaseSchemaComponentFactory.getInstance() == null) {
			AMLDatabaseSchemaComponentFactory.registerInstance(AMLDatabaseSchemaComponentFactory.DEFAULT_INSTANCE);
		}
		if (ToolbarItemListFactory.getInstance() == null) {
			ToolbarItemListFactory.registerInstance(new ToolbarItemListFactory() {
				@Override
				public List<ToolbarItem> getMapToolbarItems(ToolbarViewSection section) {
					return new ArrayList<ToolbarItem>();
				}

				@Override
				public List<ToolbarItem> getContextToolbarItems() {
					return new ArrayList<ToolbarItem>();
				}
			});
		}
		SRSTransformation.registerFileFinderIfNeeded(app);
		// as MLasApplication.initializeComponents
		DeviceMemoryClass.initInstance(app);
		AppProperties.getInstance().initProperties(app);
		BitmapLruCache.initInstance(app);
		MetaDatabase.initInstance(app);
		AMLDatabase.initInstance(app);
		MapComponent.initInstance(app);
		mapComponent = MapComponent.getInstance();
		mapComponent.startComponent(app);

		activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		mapView = new MapView(activity, null);
		activity.setContentView(mapView);
		mapView.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, SIZE, SIZE);
		mapView.lateInitialization();
	}

	@After
	public void tearDown() throws Exception {
		if (mapView != null) {
			mapView.recycle();
		}
		if (mapComponent != null && mapComponent.isStartedComponent()) {
			mapComponent.stopComponent();
		}
		if (mapComponent != null) {
			mapComponent.cancelTasksFromQueue();
		}
		AMLDatabaseCache.closeDbInstance();
		OSMDatabaseCache.closeDbInstance();
		if (AMLDatabase.getInstance() != null) {
			AMLDatabase.getInstance().closeDb();
		}
		resetSingletons();
	}

	/** The singletons hold the application of one test: each test starts them anew. */
	private static void resetSingletons() throws Exception {
		Object[][] fields = { { MetaDatabase.class, "instance" }, { AMLDatabase.class, "mInstance" },
				{ MapComponent.class, "instance" }, { BitmapLruCache.class, "instance" },
				{ DeviceMemoryClass.class, "instance" } };
		for (Object[] f : fields) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * J11: a tap on a subarea of the map opens the identification dialog holding that subarea
	 * with its attributes.
	 */
	@Test
	public void tapOnSubareaShowsItsAttributes() throws Exception {
		loadMap(2);
		AMLDatabase db = AMLDatabase.getInstance();
		db.openDb(AMLDatabase.OPEN_MODE_READWRITE);
		insert(db, "INSERT INTO wydz_pol (guid, map_spec, Geometry) VALUES (?, ?, GeomFromText(?, 2180))", "SO",
				"MULTIPOLYGON(((500300 400300, 500700 400300, 500700 400700, 500300 400700, 500300 400300)))");
		db.openDb(AMLDatabase.OPEN_MODE_READONLY);
		loadMap(2);
		mapComponent.setMapExtent(new MapExtent(500000, 400000, 501000, 401000), false);

		ObjectIdentificationTool tool = new ObjectIdentificationTool(true);
		assertTrue(mapComponent.getToolExecutor().executeCustomTool(tool));
		PointF tap = mapComponent.getMapViewSettings().screenCoordsFromMapCoords(500500, 400500);
		tool.showScreenPositionInfo(tap.x, tap.y);
		Fragment dialog = null;
		for (int i = 0; i < 300 && dialog == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		}
		assertTrue(dialog instanceof IdentifiedObjectsInfoDialog);
		ExpandableListView list = (ExpandableListView) dialog.getView().findViewById(R.id.identification_ExpandableList);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
	}

	private void loadMap(int mapId) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		MapSchema schema = new MapSchema();
		assertTrue(new MapSchemaLoader(schema).loadSchema(mapId, versionCode));
		AppProperties.getInstance().setAppPath(app.getFilesDir().getAbsolutePath());
		final MapLoader.OnLoadFinishArgs[] result = new MapLoader.OnLoadFinishArgs[1];
		MapLoader loader = new MapLoader(schema, new MapLoader.OnLoadFinishListener() {
			@Override
			public void onLoadFinish(MapLoader.OnLoadFinishArgs args) {
				result[0] = args;
			}
		}, app.getResources().getDisplayMetrics(), 0, versionCode);
		loader.start();
		loader.join();
		mapView.setMapSchema(result[0].mapSchema, result[0].mapExtent);
		assertTrue(mapView.isInitialized());
	}

	private static void insert(AMLDatabase db, String sql, String value, String wkt) throws Exception {
		Stmt stmt = db.prepare(sql);
		stmt.bind(1, java.util.UUID.randomUUID().toString());
		stmt.bind(2, value);
		stmt.bind(3, wkt);
		stmt.step();
		stmt.close();
	}
}
