package pl.com.norveno.android.apps.mlaslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;

import licenceserver.RefusingLicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.apps.mlaslite.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.mapview.MapComponent;
import tileserver.PlainTileServer;

/**
 * The app's start on this host (README's start command; left out of the test run): a device with a
 * card and an ANDROID_ID creates the manifest's application and opens the launcher activity, with
 * the licence server and tile server stand-ins listening. On the first start the user takes the
 * first map of the map picker; when the map has drawn, the window is written to target/start.png
 * and the open activities are printed.
 */
@RunWith(AppStart.Device.class)
public class AppStart {

	private static final int WIDTH = 480, HEIGHT = 800;

	/** Plays the device before the application is created: a card mounted, an ANDROID_ID. */
	public static class Device extends RobolectricTestRunner {
		public Device(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
			sandbox.bootstrappedClass(AppStart.class).getMethod("device").invoke(null);
			super.beforeTest(sandbox, method, bootstrappedMethod);
			sandbox.bootstrappedClass(NewAppProcess.class).getMethod("applicationCreated").invoke(null);
		}
	}

	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5a1e07c3d2b94f68");
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		URL licenceUrl = new URL(app.getString(pl.com.norveno.android.libs.applicenseclient.R.string.applicenseclient_service_url));
		RefusingLicenceServer licenceServer = new RefusingLicenceServer(licenceUrl.getPort(), licenceUrl.getPath());
		PlainTileServer tileServer = new PlainTileServer(8090);
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity main = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			View window = main.getWindow().getDecorView();
			lay(window);
			idle(2000);
			if (((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(MapPickerFragment.TAG) != null) {
				System.out.println("start: the map picker is shown; the first map is taken");
				pickMap((FragmentActivity) main, 0);
			}
			// the window is drawn as the device's screen would draw it: the map asks for its tiles
			Bitmap shot = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			for (int i = 0, drawnAfterTiles = 0; i < 300 && drawnAfterTiles < 20; i++) {
				lay(window);
				window.draw(new Canvas(shot));
				idle(100);
				if (MapComponent.getInstance().getMapSchema() != null && tileServer.getServedCount() > 0) {
					drawnAfterTiles++;
				}
			}
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("start: map " + (MapComponent.getInstance().getMapSchema() == null ? "not loaded"
					: MapComponent.getInstance().getMapSchema().getMapID() + " drawn") + ", " + tileServer.getServedCount()
					+ " tiles served; window written to target/start.png");
			System.out.println("start: open activity " + main.getClass().getName());
			for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("start: opened over it " + started.getComponent().getClassName());
			}
			AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("start: dialog shown " + shadowOf(dialog).getTitle());
			}
		} finally {
			tileServer.stop();
			licenceServer.stop();
		}
	}

	/** The launcher opened as the user opens it, the map at a position of the map picker taken. */
	public static MLasLiteMainActivity startWithMap(int position) throws InterruptedException {
		MLasLiteMainActivity main = Robolectric.buildActivity(MLasLiteMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		pickMap(main, position);
		return main;
	}

	/** The settings screen opened by the intent, with the SILP download service it binds to, as the device runs it. */
	public static ActivityController<SettingsActivity> openSettings(Activity main, Intent toSettings) {
		android.app.Service silp = Robolectric.buildService(SilpDownloadService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(main, SilpDownloadService.class), silp.onBind(new Intent(main, SilpDownloadService.class)));
		return Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();
	}

	/** The user taps a tool of the opened toolbar section. */
	public static void clickToolbarItem(Activity main, Class<?> item) {
		GridView grid = (GridView) main.findViewById(R.id.toolbar_grid_view);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (item.isInstance(grid.getAdapter().getItem(i))) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user takes a map of the shown map picker; returns once the main screen shows it. */
	public static void pickMap(FragmentActivity main, int position) throws InterruptedException {
		DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(MapPickerFragment.TAG);
		ListView maps = (ListView) picker.getDialog().findViewById(R.id.listView1);
		Object shown = MapComponent.getInstance().getMapSchema();
		maps.performItemClick(maps.getAdapter().getView(position, null, maps), position, 0);
		for (int i = 0; i < 500 && MapComponent.getInstance().getMapSchema() == shown; i++) {
			idle(20);
		}
		idle(20);
	}

	private static void lay(View window) {
		window.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, WIDTH, HEIGHT);
	}

	private static void idle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
