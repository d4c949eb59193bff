/*
 * Runs the map start-up path without an activity. Singletons are initialised in start-up order,
 * and loadMap builds a MapSchema and runs a MapLoader thread to completion. The test then checks
 * the schema, the parsed SLD rules, and spatial queries against rows written straight into the
 * layer tables. A second load, of map 2, takes its extent from those rows.
 */
package pl.com.norveno.android.amldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.commons.AppPreferences;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapschema.MapSchemaLoader;
import pl.com.norveno.android.mapschema.MapServer;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.StyleSet;
import pl.com.norveno.android.sld.TextSymbolizer;

@RunWith(RobolectricTestRunner.class)
public class MapLoaderTest {

	/**
	 * First start on a device with a card: the map loads over an empty data database; then a
	 * feature written to the layer tables is found through the spatial index and gives the extent
	 * of the next map load.
	 */
	@Test
	public void loadsMapStylesAndFindsFeatures() throws Exception {
		// A mounted card matches a device with external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// as MLasApplication starts (no GPS component is in the build: a GPS source is already chosen)
		AppPreferences.getSharedPreferences(app).edit().putInt("gpsSource", 0).commit();
		// Singletons are created only when absent, so a run after another test that set them up
		// does not create them twice.
		if (AppProperties.getInstance() == null) {
			AppProperties.initInstance(app);
		}
		GpsComponentFactory.initInstance(app);
		if (AMLDatabaseSchemaComponentFactory.getInstance() == null) {
			AMLDatabaseSchemaComponentFactory.registerInstance(AMLDatabaseSchemaComponentFactory.DEFAULT_INSTANCE);
		}
		// Properties are loaded before both databases are set up; the assertions below check the
		// paths they give.
		AppProperties.getInstance().initProperties(app);
		MetaDatabase.initInstance(app);
		AMLDatabase.initInstance(app);

		MapLoader.OnLoadFinishArgs loaded = loadMap(app, 1);
		assertTrue(new File(AppProperties.getInstance().getMetaDbPath()).isFile());
		assertTrue(new File(AppProperties.getInstance().getDbPath()).isFile());
		// With no features stored yet, the load reports no extent.
		assertNull(loaded.mapExtent);
		// as MLasMainActivity when the load finishes: the startup help is offered for an empty database
		assertEquals(AMLDatabase.OPEN_MODE_READONLY, AMLDatabase.getInstance().getOpenMode());
		assertTrue(AMLDatabase.getInstance().isDbEmpty());
		MapSchema schema = loaded.mapSchema;
		assertEquals(3857, (int) schema.getMapSrid());
		List<String> serverTypes = new ArrayList<String>();
		for (MapServer server : schema.getServerList()) {
			serverTypes.add(server.getMapServerType());
		}
		assertEquals("[OSM, RWS, RWS_MEASURE]", serverTypes.toString());
		assertEquals(3, schema.getMeasuredLayers().size());
		// The vector layers and the three measured layers add up to 30.
		assertEquals(30, schema.getAllVectorLayers().size() + schema.getMeasuredLayers().size());
		// Every styled layer must resolve to at least one rule, and its first rule must have at
		// least one symbolizer.
		for (MapLayer layer : schema.getAllLayers(true)) {
			if (layer.getStyle() != null) {
				List<Rule> rules = StyleSet.getInstance().getRulesOfStyle(layer.getStyle());
				assertFalse(layer.getName(), rules.isEmpty());
				assertFalse(layer.getName(), rules.get(0).getSymbolizers().isEmpty());
			}
		}
		assertTrue(StyleSet.getInstance().getAMLPoints().contains("pomiar_pkt"));
		List<Rule> subareaRules = StyleSet.getInstance().getRulesOfStyle("wydz_pol");
		// getRuleFilterExpression adds one more pair of parentheses around the filter's text,
		// hence the double pair.
		assertEquals("((trim(map_spec)=trim('SO')))", subareaRules.get(0).getRuleFilterExpression());
		assertNull(subareaRules.get(3).getRuleFilterExpression());
		// Rule 3 has no filter, and its maximum scale is exclusive: 49999 fits, 50000 does not.
		assertTrue(subareaRules.get(3).checkIfScaleFits(49999));
		assertFalse(subareaRules.get(3).checkIfScaleFits(50000));
		Rule rangeRule = StyleSet.getInstance().getRulesOfStyle("les_pol").get(0);
		assertTrue(rangeRule.isLabelSymbolizer());
		// The second symbolizer of the first les_pol rule labels from column nzw_les; the query
		// below uses the same LabelContent.
		LabelContent rangeLabel = ((TextSymbolizer) rangeRule.getSymbolizers().get(1)).getLabelContent();
		assertEquals("[nzw_les]", rangeLabel.getLabelColumns().toString());

		AMLDatabase db = AMLDatabase.getInstance();
		// Writes need read-write mode. The database goes back to read-only before the queries, as
		// it is after a load.
		db.openDb(AMLDatabase.OPEN_MODE_READWRITE);
		insert(db, "INSERT INTO les_pol (guid, nzw_les, Geometry) VALUES (?, ?, GeomFromText(?, 2180))",
				"Borki", "MULTIPOLYGON(((500000 400000, 502000 400000, 502000 401000, 500000 401000, 500000 400000)))");
		insert(db, "INSERT INTO wydz_pol (guid, map_spec, Geometry) VALUES (?, ?, GeomFromText(?, 2180))",
				"SO", "MULTIPOLYGON(((500100 400100, 500300 400100, 500300 400300, 500100 400300, 500100 400100)))");
		db.openDb(AMLDatabase.OPEN_MODE_READONLY);

		// The query box 501500..501600 by 400500..400600 lies inside the 2000 by 1000 polygon, so
		// the polygon is found with its label and an area of 2000000.
		List<GeometryWithLabelRow> ranges = db.getGeometriesOfLayers(2180, new MapExtent(501500, 400500, 501600, 400600),
				rangeLabel, "les_pol", StyleSet.getInstance().getWhereConditionsForObjectIdentification("les_pol", 10000), false, true);
		assertEquals(1, ranges.size());
		assertEquals("Borki", ranges.get(0).labelText);
		assertEquals(2000000, ranges.get(0).geometry.getArea(), 0.1);
		// the pine rule and the outline rule both draw the subarea
		List<GeometryWithLabelRow> subareas = db.getGeometriesOfLayers(2180, new MapExtent(500200, 400200, 500250, 400250),
				new LabelContent(), "wydz_pol", StyleSet.getInstance().getWhereConditionsForObjectIdentification("wydz_pol", 10000), false, true);
		// The box 500200..500250 lies inside the 200 by 200 square at 500100..500300. Two wydz_pol
		// rules match it, giving two rows whose style indices add up to 3.
		assertEquals(2, subareas.size());
		assertEquals(3, subareas.get(0).styleIndex + subareas.get(1).styleIndex);
		// This box starts at 500400, past the square's edge at 500300, so nothing is found.
		assertEquals(0, db.getGeometriesOfLayers(2180, new MapExtent(500400, 400400, 500500, 400500), new LabelContent(),
				"wydz_pol", StyleSet.getInstance().getWhereConditionsForObjectIdentification("wydz_pol", 10000), false, true).size());

		// The next load's extent starts at the polygon's left edge, 500000, and reaches its top
		// edge, 401000.
		MapExtent extent = loadMap(app, 2).mapExtent;
		assertEquals(500000, extent.getMinX(), 0.001);
		assertEquals(401000, extent.getMaxY(), 0.001);
	}

	/** As MLasMainActivity.loadMapConfiguration: the chosen map's schema and styles. */
	public static MapLoader.OnLoadFinishArgs loadMap(Application app, int mapId) throws Exception {
		// as MLasMainActivity.loadMapConfiguration
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		MapSchema schema = new MapSchema();
		assertTrue(new MapSchemaLoader(schema).loadSchema(mapId, versionCode));
		AppProperties.getInstance().setAppPath(app.getFilesDir().getAbsolutePath());
		// A one-element array lets the anonymous listener hand its result out.
		final MapLoader.OnLoadFinishArgs[] result = new MapLoader.OnLoadFinishArgs[1];
		MapLoader loader = new MapLoader(schema, new MapLoader.OnLoadFinishListener() {
			@Override
			public void onLoadFinish(MapLoader.OnLoadFinishArgs args) {
				result[0] = args;
			}
		}, app.getResources().getDisplayMetrics(), 0, versionCode);
		// join waits for the loader thread, so the result is read only after the listener has run;
		// assertNotNull checks that it was called.
		loader.start();
		loader.join();
		assertNotNull(result[0]);
		return result[0];
	}

	/**
	 * Binds a fresh UUID as guid, then the attribute value, then the WKT, matching the order of
	 * the three placeholders in the SQL. The result of step is not checked.
	 */
	public static void insert(AMLDatabase db, String sql, String value, String wkt) throws Exception {
		Stmt stmt = db.prepare(sql);
		stmt.bind(1, java.util.UUID.randomUUID().toString());
		stmt.bind(2, value);
		stmt.bind(3, wkt);
		stmt.step();
		stmt.close();
	}
}
