/*
 * Drives a SILP project download against a local SilpForestServer under Robolectric. The forestry
 * list is fetched with the right password and with a wrong one, then an order goes to
 * SilpDownloadService and the test waits for its broadcast. The broadcast's DownloadedProjectUri
 * must equal the project that AppProperties records, and it must name a zip that holds only
 * SILP.db. stopServer stops the server and nulls the MetaDatabase and AppProperties singletons
 * after the test.
 */
package pl.com.norveno.android.amldata.silp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.commons.AppPreferences;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import silpserver.SilpForestServer;

@RunWith(RobolectricTestRunner.class)
public class SilpDownloadTest {

	/**
	 * Created inside the test, and stopServer expects it to be set.
	 */
	private SilpForestServer server;

	@After
	public void stopServer() throws Exception {
		server.stop();
		// GpsComponentFactory is not reset here, so the next initInstance call is made on whatever
		// it holds.
		for (Class<?> cls : new Class<?>[] {MetaDatabase.class, AppProperties.class}) {
			Field f = cls.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * The forestries of the account's database are listed, a project of one of them is ordered
	 * from the forest-data server and downloaded into Download/mLas, then announced.
	 */
	@Test
	public void downloadsProjectOfChosenForestry() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences.getSharedPreferences(app).edit().putInt("gpsSource", 0).commit();
		// Each singleton is created only when absent, because another test in the same JVM may
		// have left one.
		if (AppProperties.getInstance() == null) {
			AppProperties.initInstance(app);
		}
		GpsComponentFactory.initInstance(app);
		AppProperties.getInstance().initProperties(app);
		if (MetaDatabase.getInstance() == null) {
			MetaDatabase.initInstance(app);
		}
		// the notification opens the app's launcher activity
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = app.getPackageName();
		launcher.activityInfo.name = "Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
		File forestry = new File(app.getCacheDir(), "forestry");
		forestry.mkdirs();
		FileOutputStream silpDb = new FileOutputStream(new File(forestry, "SILP.db"));
		// a real project is large: the download refuses anything under 16000 bytes
		byte[] data = new byte[20000];
		// A seed of 1 gives the same bytes on every run, and 20000 bytes clears the limit noted
		// above.
		new java.util.Random(1).nextBytes(data);
		silpDb.write(data);
		silpDb.close();
		// Port 0 lets the server bind any free port, which getPort returns for the configuration.
		server = new SilpForestServer(0, "jan", "tajne", "n1205prod");
		// Two forestries give the list its 2 items. Only 12-05-1 serves the folder holding
		// SILP.db, and that is the one ordered below.
		server.addForestry("12-05-1", "Borki", forestry);
		server.addForestry("12-05-2", "Lipa", app.getFilesDir());
		SilpConfiguration config = new SilpConfiguration("http://127.0.0.1/silp", server.getPort(), "jan", 12, 5);
		config.setPass("tajne");

		// as SilpAreaTab loads the list
		SilpForestryItem[] items = new MLasForestryService().getForestryArray(config.getAddress(), config.getPort(),
				config.getLogin(), config.getPass(), config.getDbName());
		assertEquals(2, items.length);
		// a database name of the settings goes as it is
		assertEquals("n1205prod", new SilpConfiguration("http://127.0.0.1", 1, "jan", "n1205prod").getDbName());
		// A wrong password returns null rather than an empty array.
		assertNull(new MLasForestryService().getForestryArray(config.getAddress(), config.getPort(), "jan", "zle",
				config.getDbName()));

		// as SilpImportActivity.generatePack hands the order to the service
		SilpDownloadService service = Robolectric.buildService(SilpDownloadService.class).create().get();
		SilpImportConfig order = new SilpImportConfig(new String[] {"", "newVersion"}, 2024, 2025);
		order.setSilpConfig(config);
		order.setForestries(new String[] {"12-05-1"});
		// addTask returns before the download ends. The loop idles the main looper for at most 500
		// rounds of 20 ms, about 10 seconds, until a broadcast is recorded.
		service.addTask(order);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			broadcasts = shadowOf(app).getBroadcastIntents();
		}
		// If no broadcast arrived in time, get(0) throws IndexOutOfBoundsException and the test
		// fails.
		String project = broadcasts.get(0).getStringExtra("DownloadedProjectUri");
		assertEquals(project, AppProperties.getInstance().getSilpLastImportedProject());
		List<String> names = new ArrayList<String>();
		// The extra is opened directly as a file path, so the downloaded project is a zip on local
		// storage.
		ZipFile zip = new ZipFile(project);
		for (ZipEntry entry : Collections.list(zip.entries())) {
			names.add(entry.getName());
		}
		zip.close();
		assertEquals("[SILP.db]", names.toString());
	}
}
