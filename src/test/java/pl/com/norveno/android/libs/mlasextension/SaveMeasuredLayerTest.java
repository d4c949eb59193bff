/*
 * Tests SaveMeasuredLayer and AttributeTableActivity on their own, building by hand the singletons
 * they read. setUp reports external storage as mounted, stores GPS source 0, swaps out the
 * singletons other tests may have left and keeps them, then creates AppProperties, MetaDatabase
 * and AMLDatabase and opens the database read-only; tearDown closes it and puts the kept
 * singletons back. savePoint builds the intent the layer measurement tool would send, with a fixed
 * uuid and WKT point, and presses Save; the attribute table test also loads a map schema and
 * starts the map component before opening the table.
 */
package pl.com.norveno.android.libs.mlasextension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AMLDatabaseSchemaComponentFactory;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.amldata.MapLoader;
import pl.com.norveno.android.amldata.MetaAttribute;
import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.amldata.MetaLayer;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.libs.mlas.commons.AppPreferences;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlasextension.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SaveMeasuredLayer;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapschema.MapSchemaLoader;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

@RunWith(RobolectricTestRunner.class)
public class SaveMeasuredLayerTest {

	/**
	 * The layer measurement tool hands a measured point with its attributes to the save screen;
	 * Save writes the point and the attributes into the measurement layer's table.
	 */
	private Application app;
	/**
	 * Singletons found before setUp, held here and restored in tearDown; null when none existed.
	 */
	private Object properties;
	private Object meta;
	private Object aml;
	private Object map;
	private Object memory;
	private Object bitmaps;

	@Before
	public void setUp() throws Exception {
		// Set before any database or property singleton is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// commit writes the preference synchronously, so it is in place before the singletons
		// below are built.
		AppPreferences.getSharedPreferences(app).edit().putInt("gpsSource", 0).commit();
		// these tests' own singletons; those of other tests are put back at the end
		properties = swap(AppProperties.class, "instance", null);
		meta = swap(MetaDatabase.class, "instance", null);
		aml = swap(AMLDatabase.class, "mInstance", null);
		map = swap(MapComponent.class, "instance", null);
		memory = swap(DeviceMemoryClass.class, "instance", null);
		bitmaps = swap(BitmapLruCache.class, "instance", null);
		AppProperties.initInstance(app);
		// This factory is not swapped: one registered earlier is reused, otherwise the default is
		// registered.
		if (AMLDatabaseSchemaComponentFactory.getInstance() == null) {
			AMLDatabaseSchemaComponentFactory.registerInstance(AMLDatabaseSchemaComponentFactory.DEFAULT_INSTANCE);
		}
		AppProperties.getInstance().initProperties(app);
		MetaDatabase.initInstance(app);
		AMLDatabase.initInstance(app);
		// Both tests read and write through this database; setUp leaves it open read-only.
		AMLDatabase.getInstance().createDbIfNotExist(1);
		AMLDatabase.getInstance().openDb(AMLDatabase.OPEN_MODE_READONLY);
	}

	@After
	public void tearDown() throws Exception {
		// Closed before the singletons are restored, so this test's database is not left open
		// behind them.
		AMLDatabase.getInstance().closeDb();
		swap(AppProperties.class, "instance", properties);
		swap(MetaDatabase.class, "instance", meta);
		swap(AMLDatabase.class, "mInstance", aml);
		swap(MapComponent.class, "instance", map);
		swap(DeviceMemoryClass.class, "instance", memory);
		swap(BitmapLruCache.class, "instance", bitmaps);
	}

	@Test
	public void savesMeasuredPointWithAttributes() throws Exception {
		Activity activity = savePoint("szkoda", false);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Save result 0 in the returned intent; the default of -1 would show the extra missing.
		assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("extraSaveResult", -1));
		Stmt stmt = AMLDatabase.getInstance().prepare(
				"SELECT rodzaj, opis, AsText(Geometry), ST_SRID(Geometry) FROM pomiar_pkt WHERE guid = ?");
		stmt.bind(1, "3f2a9c1e-0000-4000-8000-000000000001");
		assertEquals(true, stmt.step());
		assertEquals("szkoda", stmt.column_string(0));
		assertEquals("złom", stmt.column_string(1));
		// The point passed as "POINT (500100 400200)" is stored with SRID 2180 and read back as
		// "POINT(500100 400200)".
		assertEquals("POINT(500100 400200)", stmt.column_string(2));
		assertEquals(2180, stmt.column_int(3));
		stmt.close();

		// "Zmień" from identification: the edited point stays one object
		savePoint("wiatrołom", true);
		stmt = AMLDatabase.getInstance().prepare("SELECT count(*), group_concat(rodzaj) FROM pomiar_pkt WHERE guid = ?");
		stmt.bind(1, "3f2a9c1e-0000-4000-8000-000000000001");
		stmt.step();
		assertEquals(1, stmt.column_int(0));
		assertEquals("wiatrołom", stmt.column_string(1));
		stmt.close();
	}

	/**
	 * The layers picker opens the attribute table of a measurement layer; "show on map" on a row
	 * returns that object's PK_UID to the main screen.
	 */
	@Test
	public void attributeTableReturnsRowToShowOnMap() throws Exception {
		// Gives the measurement table one row to show.
		savePoint("obiekt", false);
		// as MLasMainActivity.loadMapConfiguration
		MapSchema schema = new MapSchema();
		new MapSchemaLoader(schema).loadSchema(2, 1);
		AppProperties.getInstance().setAppPath(app.getFilesDir().getAbsolutePath());
		// A one-element array lets the anonymous listener hand the result out; join waits for the
		// loader's thread to end before loaded[0] is read.
		final MapLoader.OnLoadFinishArgs[] loaded = new MapLoader.OnLoadFinishArgs[1];
		MapLoader loader = new MapLoader(schema, new MapLoader.OnLoadFinishListener() {
			@Override
			public void onLoadFinish(MapLoader.OnLoadFinishArgs args) {
				loaded[0] = args;
			}
		}, app.getResources().getDisplayMetrics(), 0, 1);
		loader.start();
		loader.join();
		SRSTransformation.registerFileFinderIfNeeded(app);
		// as MLasApplication.initializeComponents
		DeviceMemoryClass.initInstance(app);
		BitmapLruCache.initInstance(app);
		GpsComponentFactory.initInstance(app);
		// as MLasExtensionManager registers the GPS sources
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal(false));
		// Created after the memory, bitmap cache and GPS singletons it follows in
		// MLasApplication's order.
		MapComponent.initInstance(app);
		MapComponent.getInstance().setMapSchema(loaded[0].mapSchema, loaded[0].mapExtent);

		Intent intent = new Intent(app, AttributeTableActivity.class);
		intent.putExtra(AttributeTableActivity.ATTRIBUTE_TABLE_NAME, "pomiar_pkt");
		intent.putExtra(AttributeTableActivity.ATTRIBUTE_TABLE_TITLE, "Pomiary punktowe");
		Activity table = Robolectric.buildActivity(AttributeTableActivity.class, intent).setup().get();
		ListView grid = (ListView) table.findViewById(R.id.forestinfo_table);
		// The table fills asynchronously: polls up to 200 times at 20 ms until the adapter holds
		// at least two items.
		for (int i = 0; i < 200 && grid.getAdapter().getCount() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("obiekt", ((AttributeTableItem) grid.getAdapter().getItem(0)).getValues().get(0));
		grid.performItemClick(null, 0, 0);
		// The first choice of the row's dialog is "show on map", which sets the activity's result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		assertEquals(Activity.RESULT_OK, shadowOf(table).getResultCode());
		// PK_UID 1: the saved point is the table's only row in this test's new database.
		assertEquals(1L, shadowOf(table).getResultIntent().getLongExtra(AttributeTableActivity.COLUMN_ID_KEY, -1));
	}

	/**
	 * Builds parallel lists of column names, values and types from the layer's visible attributes,
	 * in meta order: rodzaj gets kind, opis gets "złom", every other visible column an empty
	 * string.
	 */
	private Activity savePoint(String kind, boolean edit) throws Exception {
		// as LayerMeasurementTool.loadAttributes and saveMeasuredLayer
		MetaLayer layer = MetaDatabase.getInstance().getMetaLayer("pomiar_pkt");
		List<String> columns = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		List<AttributeTypes> types = new ArrayList<AttributeTypes>();
		for (MetaAttribute attribute : layer.getAttributes()) {
			if (attribute.visible) {
				columns.add(attribute.attrName);
				values.add(attribute.attrName.equals("rodzaj") ? kind : attribute.attrName.equals("opis") ? "złom" : "");
				types.add(attribute.attrType);
			}
		}
		Intent intent = new Intent(app, SaveMeasuredLayer.class);
		intent.putExtra("EditMode", edit);
		intent.putExtra("extraAttributes", new AttributeTableItem("pomiar_pkt", 0L, columns, values, types));
		intent.putExtra("extraLayerName", layer);
		// A fixed uuid, so a save in edit mode targets the same row as the first save.
		intent.putExtra("extraUuid", "3f2a9c1e-0000-4000-8000-000000000001");
		intent.putExtra("extraWkt", "POINT (500100 400200)");
		Activity activity = Robolectric.buildActivity(SaveMeasuredLayer.class, intent).setup().get();
		activity.findViewById(R.id.save_measured_layer_save).performClick();
		return activity;
	}

	/**
	 * Sets a static field by reflection and returns its previous value, so the same call both
	 * clears a singleton and restores it.
	 */
	private static Object swap(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}
}
