/*
 * Builds a SQLite data database before each test and drives the forest info and search screens
 * against it. The tables come from the ORMLite models plus two selection tables made by raw SQL.
 * They are filled with the rows of three subareas, and both activities get the database path
 * through their intents. AsyncTasks run inline, so a test only needs to idle the main looper
 * before it reads the grids and texts. Search results are checked by reading the stored selection
 * back from the same file.
 */
package pl.com.norveno.android.libs.forestinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.*;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/** Forest info and its search on a data database holding the SILP rows of three subareas. */
@RunWith(RobolectricTestRunner.class)
public class ForestInfoTest {
	/**
	 * Set by createDataDb and used in three places: put into each intent, and reopened read-only
	 * by selection.
	 */
	private String mDbPath;

	@Before
	public void createDataDb() throws Exception {
		// AsyncTasks run in place; their results still go through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The file sits at the path the application gives for "data_db.sqlite".
		File file = RuntimeEnvironment.getApplication().getDatabasePath("data_db.sqlite");
		// SQLite cannot create the file while its directory is missing, so the directory is made
		// first.
		file.getParentFile().mkdirs();
		mDbPath = file.getPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		AndroidConnectionSource cs = new AndroidConnectionSource(db);
		for (Class<?> model : new Class<?>[] { FArodes.class, FSubarea.class, FArodCategory.class,
				FArodStandPec.class, FArodGoal.class, FArodStorey.class, FStoreySpecies.class, FArodCue.class,
				FArodSpecArea.class, FSpeciesSparea.class, FArodPhenomena.class, FParcel.class,
				FArodLandUse.class, FParcelLandUse.class, FLmpObject.class, FLmpLocObject.class, FSet.class,
				MliMeasures.class, MliMeasuresGoal.class, FObjectMeasures.class, FPlanActivity.class,
				FPlanMaterial.class, FPlanGoal.class, FPlanInfo.class, CWoodHead.class, CWoodPos.class,
				COrdHead.class, COrdPos.class, CQuittHead.class, CQuittPos.class }) {
			// Each model's table is made from its ORMLite annotations, so the columns match what
			// the activities' DAOs query.
			TableUtils.createTable(cs, model);
		}
		db.execSQL("CREATE TABLE mlas_selection (selection_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " referenced_table TEXT, referenced_column TEXT, selection_timestamp TEXT, description TEXT)");
		// The UNIQUE pair means an id can appear only once in a selection, so appending an id that
		// is already there cannot duplicate it.
		db.execSQL("CREATE TABLE mlas_selection_integer_item (selection_id INTEGER NOT NULL,"
				+ " referenced_id INTEGER NOT NULL, UNIQUE (selection_id, referenced_id))");
		// Each entry begins with the tail of an INSERT statement, followed by its values laid out
		// flat, one row after another; a null value is bound as SQL NULL.
		String[][] rows = {
				{ "f_arodes (arodes_int_num,order_key,adress_forest) VALUES (?,?,?)",
						"1", "1", "01-02-1-03-12    -a   -00", "2", "2", "01-02-1-03-12    -b   -00",
						"3", "3", "01-02-1-03-13    -a   -00" },
				{ "f_subarea (arodes_int_num,area_type_cd,silviculture_cd,soil_kind_cd) VALUES (?,?,?,?)",
						"1", "D", "GO", "RDw", "2", "D", "GZ", null, "3", "N", "GZ", null },
				{ "f_arod_storey (arodes_int_num,storey_cd,storey_rank_order) VALUES (?,?,?)",
						"1", "DRZEW", "1", "2", "DRZEW", "1", "2", "PODSZ", "2" },
				{ "f_storey_species (arodes_int_num,storey_cd,species_cd,species_rank_order) VALUES (?,?,?,?)",
						"1", "DRZEW", "SO", "1", "2", "DRZEW", "BK", "1" },
				{ "f_object_measures (plan_pos,object_ref,plan_year,measure_cd) VALUES (?,?,?,?)",
						"10", "1", "2014", "CW", "20", "2", "2014", "TW", "30", "3", "2014", "CW", "31", "3", "2015", "CW" },
				// plan 30 ends with an 'R' row of X/U, plan 31 holds only the 'M' row of X/U
				{ "f_plan_activity (plan_pos,int_num,activity_cd,unit_cd,tag_act_fl) VALUES (?,?,?,?,?)",
						"30", "1", "X", "U", "R", "31", "2", "X", "U", "M" },
				{ "c_wood_head (int_num,stock_nr,plan_pos,arodes_int_num,wood_dat) VALUES (?,?,?,?,?)",
						"1", "W1", "10", "1", "2014-05-01", "2", "W2", "20", "2", "2014-05-02" } };
		for (String[] table : rows) {
			// Counts the placeholders. For example, "... VALUES (?,?,?)" splits into four pieces,
			// giving n = 3. The trailing ")" keeps the last piece from being dropped, so a
			// statement must not end in "?".
			int n = table[0].split("\\?").length - 1;
			// Steps through the values n at a time. For f_arodes (9 values, n = 3), i takes 1, 4
			// and 7, so three rows are inserted; the value count must be a multiple of n.
			for (int i = 1; i < table.length; i += n) {
				db.execSQL("INSERT INTO " + table[0], Arrays.copyOfRange(table, i, i + n));
			}
		}
		// Closed here, so each activity opens the file itself from the path in its intent.
		db.close();
	}

	private static void idle() {
		// Runs every queued main-looper task, including the AsyncTask results posted back to it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent infoIntent(int arodId) {
		// arodId is matched against arodes_int_num; 99 has no row, which the no-data test relies
		// on.
		return new Intent(RuntimeEnvironment.getApplication(), ForestInfoActivity.class)
				.putExtra("key_arod_id", arodId).putExtra("key_db_path", mDbPath)
				.putExtra("key_app_type", "LITE").putExtra("REQUESTED_ORIENTATION_KEY", -1);
	}

	/** The grid of the given page of the tab screen now shown. */
	private static TableGridView page(Activity a, int position) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.tabviewpager);
		// Reads the grid from the view of the fragment that the pager's adapter gives for the
		// position, so that page's view must already be created.
		return (TableGridView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView()
				.findViewById(R.id.forestinfo_lower_tab_table);
	}

	private static Object row(Activity a, int gridId) {
		TableGridView grid = (TableGridView) a.findViewById(gridId);
		// Fails unless the grid holds exactly one row; this lets callers cast the row to the model
		// they expect.
		assertEquals(1, grid.getAdapter().getCount());
		return grid.getItemAtPosition(0);
	}

	@Test
	public void forestInfoShowsInventoryPlanAndWoodStockOfOneSubarea() {
		ForestInfoActivity a = Robolectric.buildActivity(ForestInfoActivity.class, infoIntent(1)).setup().get();
		idle();
		// Subarea 1 is the only one with a soil kind, so "RDw" shows these fields come from its
		// own f_subarea row.
		assertEquals("D", ((TextView) a.findViewById(R.id.forestinfo_inventory_subarea_area_type)).getText().toString());
		assertEquals("RDw", ((TextView) a.findViewById(R.id.forestinfo_inventory_subarea_soil_kind)).getText().toString());
		assertEquals("DRZEW", ((FArodStorey) row(a, R.id.forestinfo_upper_table)).getStoreyCd());
		assertEquals("SO", ((FStoreySpecies) row(a, R.id.forestinfo_lower_table)).getSpeciesCd());

		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		// The drawer holds three screens: inventory at 0, plan at 1 and wood stock at 2.
		assertEquals(3, drawer.getCount());
		drawer.performItemClick(null, 1, 1);
		idle();
		// Subarea 1 has a single measure, plan_pos 10, so the plan table holds just that row.
		assertEquals(Long.valueOf(10), ((FObjectMeasures) row(a, R.id.forestinfo_plansystem_table)).getPlanPos());
		drawer.performItemClick(null, 2, 2);
		idle();
		// Wood stock W1 is joined through plan_pos 10 and arodes 1; W2 belongs to subarea 2.
		assertEquals("W1", ((CWoodHead) row(a, R.id.forestinfo_woodstock_table)).getStockNr());
	}

	/** With two plans selected, an 'M' row of one plan is not merged into the 'R' row of another. */
	@Test
	public void planActivitiesKeepEachPlanOwnRows() {
		// Subarea 3 has two measures, plan_pos 30 and 31, each with one X/U activity row: an 'R'
		// row for 30 and an 'M' row for 31.
		ForestInfoActivity a = Robolectric.buildActivity(ForestInfoActivity.class, infoIntent(3)).setup().get();
		idle();
		((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		idle();
		TableGridView plans = (TableGridView) a.findViewById(R.id.forestinfo_plansystem_table);
		assertEquals(2, plans.getAdapter().getCount());
		// Clicking both rows selects both plans for the activity page.
		plans.performItemClick(null, 0, 0);
		plans.performItemClick(null, 1, 1);
		// Advances the looper clock by 500 ms, so tasks posted with a delay also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Two rows mean the 'M' row of plan 31 stayed separate from the 'R' row of plan 30.
		assertEquals(2, page(a, 0).getAdapter().getCount());
	}

	@Test
	public void missingSubareaGivesNoDataMessage() {
		// Only create is run, because the activity finishes inside onCreate when no row is found.
		ForestInfoActivity a = Robolectric.buildActivity(ForestInfoActivity.class, infoIntent(99)).create().get();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.forestinfo_no_data), ShadowToast.getTextOfLatestToast());
	}

	/** Runs one subarea search with one criterion on one tab; returns the selection id handed back. */
	private long search(String mode, Long lastSelectionId, int tab, int fieldId, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForestInfoSearchActivity.class)
				.putExtra("key_db_path", mDbPath).putExtra("forest_info_search_type", "SEARCH_SUBAREA")
				.putExtra("forest_info_search_result", mode).putExtra("KEY_REQUESTED_ORIENTATION", -1);
		// Only APPEND and INTERSECT pass the id of the selection they change; NEW leaves the extra
		// out.
		if (lastSelectionId != null) {
			intent.putExtra("key_last_selection_id", lastSelectionId.longValue());
		}
		ActivityController<ForestInfoSearchActivity> c = Robolectric.buildActivity(ForestInfoSearchActivity.class, intent).setup();
		idle();
		Activity a = c.get();
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		idle();
		((EditText) a.findViewById(fieldId)).setText(value);
		assertTrue(shadowOf(a).clickMenuItem(R.id.forestinfo_search_btn));
		idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// -1 stands for a missing extra, which no stored selection id equals.
		long id = shadowOf(a).getResultIntent().getLongExtra("key_selection_result_search_id", -1);
		// The screen is taken through to destroy before the next search builds a new one.
		c.pause().stop().destroy();
		return id;
	}

	private List<Integer> selection(long id) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mDbPath, null, SQLiteDatabase.OPEN_READONLY);
		// ORDER BY 1 sorts the ids, so the tests can compare them with ordered lists.
		Cursor c = db.rawQuery("SELECT referenced_id FROM mlas_selection_integer_item WHERE selection_id=? ORDER BY 1",
				new String[] { String.valueOf(id) });
		List<Integer> ids = new ArrayList<Integer>();
		while (c.moveToNext()) {
			ids.add(c.getInt(0));
		}
		c.close();
		db.close();
		return ids;
	}

	@Test
	public void searchStoresNewSelectionThenAppendsAndIntersects() {
		long id = search("NEW", null, 0, R.id.forestinfo_search_subarea_area_type, "D");
		// Subareas 1 and 2 have area type D.
		assertEquals(Arrays.asList(1, 2), selection(id));
		// ">D" compares as text, so only subarea 3's "N" passes.
		assertEquals(Arrays.asList(3), selection(search("NEW", null, 0, R.id.forestinfo_search_subarea_area_type, ">D")));
		// an area that is not a number yet sets no condition
		assertEquals(Arrays.asList(1, 2, 3), selection(search("NEW", null, 0, R.id.forestinfo_search_subarea_sub_area, ".")));
		// APPEND returns the same id; N adds subarea 3, giving 1, 2, 3.
		assertEquals(id, search("APPEND", id, 0, R.id.forestinfo_search_subarea_area_type, "N"));
		assertEquals(Arrays.asList(1, 2, 3), selection(id));
		// the species tab also builds the storeys and cue tabs beside it
		assertEquals(id, search("INTERSECT", id, 3, R.id.forestinfo_search_species_species, "BK"));
		// Only subarea 2 has BK in a storey, so the intersection leaves just 2.
		assertEquals(Arrays.asList(2), selection(id));
	}
}
