/*
 * Drives the forest address search of the main screen end to end on the app's device test runner.
 * The test writes a forest range polygon into les_pol, opens the search dialog once its range
 * spinner is filled, and confirms it. It then polls the main looper until the map selection
 * appears, checks the zoom, centre and toolbar state, and removes the selection. A second search
 * is held in a captured AsyncTask executor and the dialog is cancelled; only then is the search
 * run, and it must leave the selection empty.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.MapLoaderTest;
import pl.com.norveno.android.apps.mlaslite.AppStart;
import pl.com.norveno.android.apps.mlaslite.activities.MLasLiteMainActivity;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasLiteAddressForestSearchToolbarItem;
import pl.com.norveno.android.libs.mlasextension.toolbar.MlasLiteRemoveSelectionToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(AppStart.Device.class)
public class AddressSearchTest {

	/**
	 * The forest range found by its address becomes the selection, shown whole on the
	 * map; the toolbar then offers the selection tools, whose "remove" takes it away again.
	 */
	@Test
	public void forestRangeFoundByAddressIsSelectedShownAndRemoved() throws Exception {
		MLasLiteMainActivity main = AppStart.startWithMap(1);
		AMLDatabase db = AMLDatabase.getInstance();
		// The row is written with the database in read-write mode, and the database is reopened
		// read-only before the UI reads it.
		db.openDb(AMLDatabase.OPEN_MODE_READWRITE);
		// The polygon is a rectangle 2000 wide and 1000 high, from 500000,400000 to 502000,401000
		// in SRID 2180.
		MapLoaderTest.insert(db, "INSERT INTO les_pol (guid, adr_les, nzw_les, id_adres, Geometry) VALUES (?, '12-05-1-01', ?, 7, GeomFromText(?, 2180))",
				"Borki", "MULTIPOLYGON(((500000 400000, 502000 400000, 502000 401000, 500000 401000, 500000 400000)))");
		db.openDb(AMLDatabase.OPEN_MODE_READONLY);
		View selectionTools = main.findViewById(R.id.toolbar_open_close_selection_tools);
		// With no selection yet, the selection tools toggle is hidden.
		assertEquals(View.GONE, selectionTools.getVisibility());

		DialogFragment search = openSearch(main);
		((AlertDialog) search.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MapComponent map = MapComponent.getInstance();
		// The search runs off the main thread, so up to 200 idle rounds, about 4 s of sleeping,
		// wait for the selection to be set.
		for (int i = 0; i < 200 && map.getSelectionLayerManager().isSelectionEmpty(); i++) {
			idle();
		}
		// One more round lets main-looper work queued after the selection run before the checks.
		idle();
		// the largest scale at which the whole selection is seen
		MapExtent selection = map.getSelectionLayerManager().getSelectionExtent();
		// The width is 502000 − 500000 = 2000.
		assertEquals(2000, selection.getWidth(), 1e-6);
		assertEquals(map.getMapViewSettings().getScaleIndexForExtent(selection), map.getScaleIndex());
		// The centre x is (500000 + 502000) / 2 = 501000.
		assertEquals(selection.getCenter().x, map.getMapCenter().x, 1e-6);
		assertEquals(View.VISIBLE, selectionTools.getVisibility());

		// This opens the selection tools so their remove item can be clicked.
		selectionTools.performClick();
		AppStart.clickToolbarItem(main, MlasLiteRemoveSelectionToolbarItem.class);
		idle();
		assertTrue(map.getSelectionLayerManager().isSelectionEmpty());
		assertEquals(View.GONE, selectionTools.getVisibility());

		// a search the user closes before it ends leaves the map as it is
		search = openSearch(main);
		List<Runnable> searches = new ArrayList<Runnable>();
		// From here on, AsyncTask work is kept in the list instead of being run, so the search can
		// be held back until the dialog is closed.
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		((AlertDialog) search.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		search.getDialog().cancel();
		idle();
		// The confirm click queued exactly one task.
		assertEquals(1, searches.size());
		// The search runs only after the cancel, so its result arrives for a dialog that is
		// already gone.
		searches.get(0).run();
		idle();
		assertTrue(map.getSelectionLayerManager().isSelectionEmpty());
	}

	/** The forest tools' address search, opened once its forest ranges are loaded. */
	private static DialogFragment openSearch(MLasLiteMainActivity main) throws InterruptedException {
		// The address search item sits among the forest tools, so those are opened first.
		main.findViewById(R.id.toolbar_open_close_forest_tools).performClick();
		AppStart.clickToolbarItem(main, MLasLiteAddressForestSearchToolbarItem.class);
		DialogFragment search = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG);
		Spinner ranges = (Spinner) search.getDialog().findViewById(R.id.adress_forest_search_forestRangeValue);
		// The spinner is filled asynchronously; the loop stops at the first selected item or after
		// 200 rounds, and the dialog is returned either way.
		for (int i = 0; i < 200 && ranges.getSelectedItem() == null; i++) {
			idle();
		}
		return search;
	}

	/**
	 * Sleeping gives background threads time to post their results, and idling the paused main
	 * looper runs what they posted.
	 */
	private static void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
