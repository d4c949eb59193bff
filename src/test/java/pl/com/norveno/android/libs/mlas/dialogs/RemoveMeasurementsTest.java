/*
 * Checks removal of measurement objects from the settings screen on the app's device test runner.
 * A point is written into pomiar_pkt with a photo name, and that photo file is created in the
 * multimedia folder. AsyncTask work goes into a list that runTasks drains by hand, so the test
 * decides when background steps run. The test walks from Settings to the Data dialog and its last
 * entry, clears every enabled layer and confirms. It then recreates the settings activity before
 * the removal runs; afterwards the table must be empty, the photo gone, and no progress dialog
 * left.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.MapLoaderTest;
import pl.com.norveno.android.apps.mlaslite.AppStart;
import pl.com.norveno.android.apps.mlaslite.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;

@RunWith(AppStart.Device.class)
public class RemoveMeasurementsTest {

	/**
	 * These are background runnables captured from AsyncTask, which runTasks runs in order of
	 * arrival.
	 */
	private final List<Runnable> tasks = new ArrayList<Runnable>();

	/** Runs the queued background work, then what it hands to the main looper. */
	private void runTasks() {
		// Emptiness is checked again after each idle, so tasks queued by the main-looper step are
		// run in the same call.
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Settings → Data → remove measurements clears the point layer and deletes the photo that only
	 * its object used, also when the settings screen is made again while the removal runs.
	 */
	@Test
	public void removesLayerObjectsAndTheirPhotos() throws Exception {
		MLasLiteMainActivity main = AppStart.startWithMap(1);
		AMLDatabase db = AMLDatabase.getInstance();
		db.openDb(AMLDatabase.OPEN_MODE_READWRITE);
		MapLoaderTest.insert(db, "INSERT INTO pomiar_pkt (guid, zdjecia, Geometry) VALUES (?, ?, GeomFromText(?, 2180))",
				"a.jpg", "POINT(500100 400100)");
		db.openDb(AMLDatabase.OPEN_MODE_READONLY);
		// The photo path is the external files dir, then the multimedia_dir string resource, then
		// the name stored in zdjecia.
		File photo = new File(new File(main.getExternalFilesDir(null), main.getString(R.string.multimedia_dir)), "a.jpg");
		photo.getParentFile().mkdirs();
		assertTrue(photo.createNewFile());

		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<SettingsActivity> settings = AppStart.openSettings(main, new Intent(main, SettingsActivity.class));
		ListView list = (ListView) settings.get().findViewById(R.id.settings_list);
		// Position 2 of the settings list opens the Data dialog.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		ListView data = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.data_dialog_list);
		// The remove measurements entry is the last row of the Data list.
		int last = data.getAdapter().getCount() - 1;
		data.performItemClick(data.getAdapter().getView(last, null, data), last, last);
		shadowOf(Looper.getMainLooper()).idle();
		// Queued background work runs here, before the remover dialog and its layer list are
		// looked up.
		runTasks();
		DialogFragment remover = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag(RemoveMeasurementsDialog.TAG);
		ListView layers = (ListView) shadowOf((AlertDialog) remover.getDialog()).getView();
		// Each layer row has its own clear button, and the loop presses every one that is enabled.
		for (int i = 0; i < layers.getAdapter().getCount(); i++) {
			View clear = layers.getAdapter().getView(i, null, layers).findViewById(R.id.clear_cache_button);
			if (clear.isEnabled()) {
				clear.performClick();
			}
		}
		// Confirming queues the removal in tasks but does not run it yet.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The settings activity is remade while the removal is still waiting in the list.
		settings.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The removal runs only now, against the recreated activity.
		runTasks();
		Stmt stmt = db.prepare("SELECT count(*) FROM pomiar_pkt");
		stmt.step();
		assertEquals(0, stmt.column_int(0));
		stmt.close();
		assertFalse(photo.exists());
		// The new activity must not keep the removal progress dialog once the work ends.
		assertNull(settings.get().getSupportFragmentManager().findFragmentByTag(RemovingObjectsProgressDialog.TAG));
	}
}
