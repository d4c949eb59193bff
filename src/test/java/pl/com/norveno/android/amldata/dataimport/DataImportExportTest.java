/*
 * Runs the data import and the measurement export end to end under Robolectric, against real
 * spatialite databases in the emulated external files folder. Each test starts from the singletons
 * built in startApplication, and dropSingletons removes them again by reflection. The import test
 * builds shapefiles and a SILP.db in a folder and drives AMLDatabaseImportTask through importFrom,
 * which pumps the main looper until the finish callback arrives. It then checks rows with select.
 * The export test fills the measurement layer, runs ExportMeasurement and reads the zip attached
 * to the share chooser.
 */
package pl.com.norveno.android.amldata.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.common.io.ByteStreams;

import dorvoza.AttributeMaxLength;
import dorvoza.Database;
import dorvoza.Stmt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AMLDatabaseSchemaComponentFactory;
import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementExportItem;
import pl.com.norveno.android.libs.mlasextension.amldataimport.ShpFileImportExtendedTask;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(RobolectricTestRunner.class)
public class DataImportExportTest {

	/**
	 * One point in SRS 2180, used both to insert the measurements and, through ST_Equals, to find
	 * them again after the import.
	 */
	private static final String POINT_WKT = "POINT(500100 400100)";
	private Application app;

	/** As MLasApplication starts; the singletons are dropped before and after each test. */
	@Before
	public void startApplication() throws Exception {
		// Set before anything touches external storage, because every folder the tests write sits
		// under getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// Also clears whatever an earlier test class left in the same JVM, so the initInstance
		// calls below build new objects.
		dropSingletons();
		AppProperties.initInstance(app);
		GpsComponentFactory.initInstance(app);
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal(true));
		// These factories are registered only when absent, because dropSingletons does not reset
		// them and a registration from an earlier test is kept.
		if (AMLDatabaseSchemaComponentFactory.getInstance() == null) {
			AMLDatabaseSchemaComponentFactory.registerInstance(AMLDatabaseSchemaComponentFactory.DEFAULT_INSTANCE);
		}
		if (ShpFileImportTaskFactory.getInstance() == null) {
			ShpFileImportTaskFactory.registerInstance(ShpFileImportExtendedTask.DEFAULT_FACTORY);
		}
		AppProperties.getInstance().initProperties(app);
		MetaDatabase.initInstance(app);
		AMLDatabase.initInstance(app);
		SRSTransformation.registerFileFinderIfNeeded(app);
		MapComponent.initInstance(app);
	}

	/**
	 * A folder with a forest range shapefile and a measurement shapefile (one row with a guid,
	 * one without), as an export writes them, is imported into a new data database; the same
	 * SILP data again as an update is refused, and the database stays as it was; so after an import
	 * that fails, and the next import runs.
	 */
	@Test
	public void importsShapefilesIntoNewDatabase() throws Exception {
		File dir = new File(app.getExternalFilesDir(null), "import");
		dir.mkdirs();
		// A scratch spatialite database that only exists to produce the shapefiles through
		// dumpShp.
		Database src = new Database();
		src.open(new File(dir, "src.sqlite").getPath(), 6);
		src.spatialite_create();
		src.exec("CREATE TABLE les_pol (PK_UID INTEGER PRIMARY KEY, adr_les TEXT, id_adres INTEGER, nzw_les TEXT);"
				+ "SELECT AddGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');"
				+ "CREATE TABLE pomiar_pkt (PK_UID INTEGER PRIMARY KEY, guid TEXT, opis TEXT, add_date TEXT, mod_date TEXT);"
				+ "SELECT AddGeometryColumn('pomiar_pkt', 'Geometry', 2180, 'POINT', 'XY');", null);
		// The ring closes on its first vertex. Its nzw_les value is what the first import is
		// checked by.
		insert(src, "INSERT INTO les_pol (nzw_les, Geometry) VALUES (?, GeomFromText(?, 2180))", "Borki",
				"MULTIPOLYGON(((500000 400000, 502000 400000, 502000 401000, 500000 400000)))");
		// Two measurements share one point: this one keeps guid g-1, and the next has an empty
		// guid.
		insert(src, "INSERT INTO pomiar_pkt (guid, opis, Geometry) VALUES ('g-1', ?, GeomFromText(?, 2180))", "dąb", POINT_WKT);
		insert(src, "INSERT INTO pomiar_pkt (guid, opis, Geometry) VALUES ('', ?, GeomFromText(?, 2180))", "buk", POINT_WKT);
		for (String table : new String[] {"les_pol", "pomiar_pkt"}) {
			// Each table is dumped under its own name in the folder, and a result of 0 fails the
			// test.
			assertTrue(src.dumpShp(table, "Geometry", new File(dir, table).getPath(), "CP1250", "NULL", new AttributeMaxLength[0]) != 0);
		}
		src.close();
		// SILP.db with the SILP tables of the data schema, one forest range and one subarea
		Database silp = new Database();
		silp.open(new File(dir, "SILP.db").getPath(), 6);
		// Reuses the SILP part of the app's own schema script, from the "-- SILP tables" marker to
		// the end. If the marker is missing, indexOf gives -1 and substring throws.
		String schema = new String(ByteStreams.toByteArray(app.getResources().openRawResource(R.raw.aml_database_create_db_schema)), "UTF-8");
		silp.exec(schema.substring(schema.indexOf("-- SILP tables")), null);
		// arodes_int_num 7 is looked up after the import to prove that this row was copied.
		insert(silp, "INSERT INTO f_arodes (arodes_int_num, adress_forest, order_key) VALUES (7, ?, ?)", "12-05-1-01-1-a", "1");
		insert(silp, "INSERT INTO f_forest_range (arodes_int_num, f_range_adress, forest_range_name) VALUES (3, ?, ?)", "12-05-1-01", "Borki");
		silp.close();

		assertEquals(AMLDatabaseImportResult.SUCCESS, importFrom(dir, AMLDatabaseImportMode.EMPTY_MODE));
		AMLDatabase db = AMLDatabase.getInstance();
		assertEquals("[Borki]", select(db, "SELECT nzw_les FROM les_pol").toString());
		assertEquals("[12-05-1-01-1-a]", select(db, "SELECT adress_forest FROM f_arodes WHERE arodes_int_num = 7").toString());
		// The CASE appends " g-1" only to the row whose guid is g-1. With ORDER BY 1 from select,
		// "[buk, dąb g-1]" shows that g-1 survived and that buk, inserted with an empty guid, now
		// has a non-empty one.
		assertEquals("[buk, dąb g-1]", select(db, "SELECT opis || CASE guid WHEN 'g-1' THEN ' g-1' ELSE '' END "
				+ "FROM pomiar_pkt WHERE length(guid) > 0 AND ST_Equals(Geometry, GeomFromText('" + POINT_WKT + "', 2180)) = 1").toString());

		// The same folder imported again in UPDATE_MODE meets SILP rows that are already present
		// and is refused.
		assertEquals(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_DUPLICATES_CHECK, importFrom(dir, AMLDatabaseImportMode.UPDATE_MODE));
		// After each refused import, both layers must still be registered in geometry_columns.
		String layers = "SELECT f_table_name FROM geometry_columns WHERE f_table_name IN ('les_pol', 'pomiar_pkt')";
		assertEquals("[les_pol, pomiar_pkt]", select(AMLDatabase.getInstance(), layers).toString());

		// a forest range shapefile of other fields fails; the layers stay, and the next import runs
		File wrong = new File(app.getExternalFilesDir(null), "wrong");
		wrong.mkdirs();
		src = new Database();
		src.open(new File(wrong, "src.sqlite").getPath(), 6);
		src.spatialite_create();
		// This les_pol carries the fields adres and nazwa instead of adr_les, id_adres and
		// nzw_les, and the folder holds no SILP.db.
		src.exec("CREATE TABLE les_pol (PK_UID INTEGER PRIMARY KEY, adres TEXT, nazwa TEXT);"
				+ "SELECT AddGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');", null);
		insert(src, "INSERT INTO les_pol (nazwa, Geometry) VALUES (?, GeomFromText(?, 2180))", "Olszyny",
				"MULTIPOLYGON(((500000 400000, 502000 400000, 502000 401000, 500000 400000)))");
		assertTrue(src.dumpShp("les_pol", "Geometry", new File(wrong, "les_pol").getPath(), "CP1250", "NULL", new AttributeMaxLength[0]) != 0);
		src.close();
		assertEquals(AMLDatabaseImportResult.FAILED_ON_GEOMETRY, importFrom(wrong, AMLDatabaseImportMode.UPDATE_MODE));
		assertEquals("[les_pol, pomiar_pkt]", select(AMLDatabase.getInstance(), layers).toString());
		// so does a SILP database without forest ranges, which the update cannot check
		File old = new File(app.getExternalFilesDir(null), "old");
		old.mkdirs();
		silp = new Database();
		silp.open(new File(old, "SILP.db").getPath(), 6);
		// A SILP.db with only f_arodes and no f_forest_range table.
		silp.exec("CREATE TABLE f_arodes (arodes_int_num INTEGER);", null);
		silp.close();
		assertEquals(AMLDatabaseImportResult.FAILED_ON_INITIALIZATION, importFrom(old, AMLDatabaseImportMode.UPDATE_MODE));
		assertEquals("[les_pol, pomiar_pkt]", select(AMLDatabase.getInstance(), layers).toString());
		// After the three failures, a new EMPTY_MODE import of the first folder still succeeds and
		// yields the Borki range again.
		assertEquals(AMLDatabaseImportResult.SUCCESS, importFrom(dir, AMLDatabaseImportMode.EMPTY_MODE));
		assertEquals("[Borki]", select(AMLDatabase.getInstance(), "SELECT nzw_les FROM les_pol").toString());
	}

	/**
	 * Starts one import and blocks until onImportFinish supplies the result. The one-element array
	 * lets the anonymous feedback write it. The loop idles the main looper every 20 ms so that
	 * posted work runs, and it has no timeout, so an import that never finishes hangs the test.
	 */
	private AMLDatabaseImportResult importFrom(File dir, AMLDatabaseImportMode mode) throws Exception {
		final AMLDatabaseImportResult[] result = new AMLDatabaseImportResult[1];
		new AMLDatabaseImportTask(app, new AMLDatabaseImportFeedback() {
			@Override
			public void onImportProgress(String info) {
			}

			@Override
			public void onImportFinish(AMLDatabaseImportResult importResult) {
				result[0] = importResult;
			}
		}, mode, 1).importData(dir.getPath());
		while (result[0] == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return result[0];
	}

	/** A measurement layer is exported into a zip of its shapefile, offered to be sent. */
	@Test
	public void exportsMeasurementLayerToZip() throws Exception {
		// Builds the data database, opens it read-write for the insert, and reopens it read-only
		// before the export.
		AMLDatabase db = AMLDatabase.getInstance();
		db.createDbIfNotExist(1);
		db.openDb(AMLDatabase.OPEN_MODE_READWRITE);
		insert(db, "INSERT INTO pomiar_pkt (guid, opis, Geometry) VALUES ('g-1', ?, GeomFromText(?, 2180))", "dąb", POINT_WKT);
		db.openDb(AMLDatabase.OPEN_MODE_READONLY);

		ActivityController<SherlockFragmentActivity> controller = Robolectric.buildActivity(SherlockFragmentActivity.class);
		// ActionBarSherlock activities need a Sherlock theme, and the theme must be set before
		// setup creates the activity.
		controller.get().setTheme(com.actionbarsherlock.R.style.Theme_Sherlock);
		SherlockFragmentActivity activity = controller.setup().get();
		// One item for the pomiar_pkt layer, with a maximum length of 255 for the opis attribute.
		List<MeasurementExportItem> items = Collections.singletonList(new MeasurementExportItem("pomiar_pkt", "", 1,
				new AttributeMaxLength[] {new AttributeMaxLength("opis", 255, 'C')}));
		new ExportMeasurement(activity, new File(app.getExternalFilesDir(null), "multimedia")).export(items, true);
		Intent chooser = null;
		// The export finishes in the background. The loop idles until the activity records a
		// started intent, the chooser, and has no timeout.
		while (chooser == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		// The chooser wraps the send intent in EXTRA_INTENT. That intent's EXTRA_STREAM URI is
		// opened as a local file path.
		Uri zip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		List<String> names = new ArrayList<String>();
		ZipFile zipFile = new ZipFile(zip.getPath());
		for (ZipEntry entry : Collections.list(zipFile.entries())) {
			names.add(entry.getName());
		}
		zipFile.close();
		Collections.sort(names);
		// containsAll allows entries besides the three shapefile parts. The names are sorted so
		// that the failure message lists them in order.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("pomiar_pkt.dbf", "pomiar_pkt.shp", "pomiar_pkt.shx")));
	}

	/**
	 * Also called at the start of startApplication. It closes the open data database before
	 * dropping it, then nulls the four static fields so that the next initInstance creates new
	 * objects.
	 */
	@After
	public void dropSingletons() throws Exception {
		if (AMLDatabase.getInstance() != null) {
			AMLDatabase.getInstance().closeDb();
		}
		reset(AMLDatabase.class, "mInstance");
		reset(MetaDatabase.class, "instance");
		reset(AppProperties.class, "instance");
		reset(MapComponent.class, "instance");
	}

	/**
	 * Nulls a private static field by name. If the field is renamed, getDeclaredField throws
	 * NoSuchFieldException and the test fails.
	 */
	private static void reset(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Binds exactly two text parameters, value and then wkt, so each statement passed here must
	 * have exactly two placeholders in that order.
	 */
	private static void insert(Database db, String sql, String value, String wkt) throws Exception {
		Stmt stmt = db.prepare(sql);
		stmt.bind(1, value);
		stmt.bind(2, wkt);
		stmt.step();
		stmt.close();
	}

	/**
	 * Appends ORDER BY 1, so the SQL must end where an ORDER BY may follow. Rows come back sorted
	 * on their first column, and each row is reduced to that column as text.
	 */
	private static List<String> select(Database db, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		Stmt stmt = db.prepare(sql + " ORDER BY 1");
		while (stmt.step()) {
			rows.add(stmt.column_string(0));
		}
		stmt.close();
		return rows;
	}
}
