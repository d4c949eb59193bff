package pl.com.norveno.android.apps.mlaslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.com.norveno.android.apps.mlaslite.activities.MLasLiteAboutActivity;
import pl.com.norveno.android.apps.mlaslite.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlas.dialogs.CrashReportDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.view.ActionBarHelper;

/**
 * The launcher activity on a device with a card, as the application wires it.
 */
@RunWith(AppStart.Device.class)
public class StartTest {

	private MLasLiteMainActivity start() {
		MLasLiteMainActivity main = Robolectric.buildActivity(MLasLiteMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * First start: the map picker over the map and, unregistered, the licence screen over both; the
	 * map's toolbars begin below the action bar that overlays the map.
	 */
	@Test
	public void firstStartShowsMapPickerAndLicenceScreen() {
		MLasLiteMainActivity main = start();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MapPickerFragment.TAG));
		int actionBarHeight = ActionBarHelper.getActionBarHeight(main);
		assertTrue(actionBarHeight > 0);
		assertTrue(main.findViewById(R.id.map_view_toolbar).getTop() >= actionBarHeight);
		assertTrue(main.findViewById(R.id.map_view_map_toolbar).getTop() >= actionBarHeight);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppLicenseActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Settings → offline mode: the choice comes back to the main screen, reaches the map and is kept for the next start. */
	@Test
	public void offlineModeFromSettingsReachesTheMap() throws Exception {
		MLasLiteMainActivity main = start();
		boolean offline = MapComponent.getInstance().isOfflineMode();
		main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.map_menu_settings)));
		Intent toSettings = shadowOf(main).peekNextStartedActivityForResult().intent;
		ActivityController<SettingsActivity> settings = AppStart.openSettings(main, toSettings);
		ListView list = (ListView) settings.get().findViewById(R.id.settings_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// measurement settings → GPS interval: a number too large keeps the stored interval
		int interval = AppProperties.getInstance().getMeasurementToolGpsIntervalTime();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == 10) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 10);
			}
		}
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		AlertDialog intervalDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) intervalDialog.findViewById(R.id.numberPicker_picked_number)).setText("99999999999");
		intervalDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(interval, AppProperties.getInstance().getMeasurementToolGpsIntervalTime());
		settings.get().onBackPressed();
		shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(!offline, MapComponent.getInstance().isOfflineMode());
		assertEquals(!offline, AppProperties.getInstance().getOfflineMode());
		// the next process makes its map from the stored properties
		Field map = MapComponent.class.getDeclaredField("instance");
		map.setAccessible(true);
		map.set(null, null);
		MapComponent.initInstance(RuntimeEnvironment.getApplication());
		assertEquals(!offline, MapComponent.getInstance().isOfflineMode());
	}

	/** Menu → change of map: from the OSM map to the WMS map at about the same ground scale. */
	@Test
	public void changeOfMapKeepsTheGroundScale() throws Exception {
		MLasLiteMainActivity main = AppStart.startWithMap(0);
		MapComponent map = MapComponent.getInstance();
		map.setScaleIndex(12);
		double metresPerPixel = 1 / map.getMapViewSettings().screenOffsetFromMeterOffset(1);
		main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.map_menu_mapChange)));
		shadowOf(Looper.getMainLooper()).idle();
		AppStart.pickMap(main, 1);
		assertEquals(2180, (int) map.getMapSchema().getMapSrid());
		double ratio = 1 / map.getMapViewSettings().screenOffsetFromMeterOffset(1) / metresPerPixel;
		assertTrue(String.valueOf(ratio), ratio > 0.66 && ratio < 1.5);
	}

	/** Menu → exit asks first; OK closes the main screen. */
	@Test
	public void exitIsConfirmed() {
		MLasLiteMainActivity main = start();
		main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.map_menu_applicationExit)));
		assertFalse(main.isFinishing());
		AlertDialog confirm = null;
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && main.getString(R.string.application_close).equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
				confirm = (AlertDialog) shown;
			}
		}
		assertNotNull(confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	/** The action bar's home icon opens About, with the version after its prefix. */
	@Test
	public void homeIconShowsAboutWithTheVersion() {
		MLasLiteMainActivity main = start();
		main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(android.R.id.home)));
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(MLasLiteAboutActivity.class.getName(), about.getComponent().getClassName());
		MLasLiteAboutActivity shown = Robolectric.buildActivity(MLasLiteAboutActivity.class, about).setup().get();
		assertEquals("Wersja: 1.0", ((TextView) shown.findViewById(R.id.app_about_app_version)).getText().toString());
	}

	/** A crash of the last run left its log: the next start offers the crash report. */
	@Test
	public void crashLogOfLastRunOffersTheReport() throws Exception {
		File logs = new File(new File(AppProperties.getInstance().getDbPath()).getParent(), "logs");
		logs.mkdirs();
		new FileOutputStream(new File(logs, "ExceptionLog-2026-01-01 10-00-00.mlasLog")).close();
		MLasLiteMainActivity main = start();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(CrashReportDialog.TAG));
	}
}
