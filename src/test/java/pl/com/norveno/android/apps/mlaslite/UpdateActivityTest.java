/*
 * Runs the update screen's "check now" against a local server that serves a temporary update XML,
 * then checks the dialog the app shows. The click only queues an UpdateCheck service start, so the
 * test runs that service by hand on the test thread and idles the main looper so its posted UI
 * work is done. AppProperties is a shared singleton: the test makes one only if none exists, and
 * in that case clears it afterwards.
 */
package pl.com.norveno.android.apps.mlaslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.apps.mlaslite.activities.UpdateActivity;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlasextension.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlasextension.updates.ApkVersion;
import pl.com.norveno.android.libs.mlasextension.updates.UpdateCheck;
import updateserver.UpdateFileServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	/**
	 * "Check now" against the published update file: a newer build of this app (same version and
	 * code) is announced with the update dialog pointing at its download page.
	 */
	@Test
	public void checkNowShowsUpdateDialogForNewerBuild() throws Exception {
		// True when no other test has created the singleton yet; only a singleton made here is
		// cleared in the finally block.
		boolean ownProperties = AppProperties.getInstance() == null;
		if (ownProperties) {
			AppProperties.initInstance(RuntimeEnvironment.getApplication());
		}
		// Two entries: another app code with version_code 9, and this app's code with version_code
		// 2; the checks below expect version 2 with the lite address, so the higher code of the
		// other app is not the one offered.
		File xml = File.createTempFile("update", ".xml");
		Files.write(xml.toPath(), ("<mlasinzynier>"
				+ "<apk><version_code>9</version_code><app_version>1</app_version><app_code>OTHER</app_code>"
				+ "<address>http://127.0.0.1/other</address></apk>"
				+ "<apk><version_code>2</version_code><app_version>1</app_version><app_code>MLASLITE</app_code>"
				+ "<notes>x</notes><address>http://127.0.0.1/lite</address></apk></mlasinzynier>")
				.getBytes(StandardCharsets.UTF_8));
		// The server is stopped in the finally block even when an assertion fails, so the port is
		// free again.
		UpdateFileServer server = new UpdateFileServer(18472, "/mlas/update.xml", xml);
		try {
			ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
			UpdateActivity activity = controller.get();
			activity.findViewById(R.id.update_layout_check_now).performClick();
			// Robolectric records the service start but runs nothing; the recorded intent is run
			// below.
			Intent started = shadowOf(activity).getNextStartedService();
			assertEquals(UpdateCheck.class.getName(), started.getComponent().getClassName());
			// handleIntent runs the service's work on this thread, so the file is fetched and
			// parsed before the next line.
			Robolectric.buildIntentService(UpdateCheck.class, started).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();

			ApplicationUpdateAvailableDialog dialog = (ApplicationUpdateAvailableDialog) activity
					.getSupportFragmentManager().findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
			assertNotNull(dialog);
			// The dialog's arguments carry the offered ApkVersion under ApkVersion.TAG.
			ApkVersion offered = dialog.getArguments().getParcelable(ApkVersion.TAG);
			assertEquals(2, offered.versionCode);
			assertEquals("http://127.0.0.1/lite", offered.apkUrl);
			assertTrue(AppProperties.getInstance().getNewVersionAvailable());
		} finally {
			server.stop();
			xml.delete();
			if (ownProperties) {
				// the singleton keeps this test's application: later tests start their own
				Field instance = AppProperties.class.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
		}
	}
}
