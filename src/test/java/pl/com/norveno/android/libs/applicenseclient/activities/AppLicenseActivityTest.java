/*
 * Exercises the licence registration screen against a RefusingLicenceServer that listens on the
 * port and path of the client's configured service URL. Before each test the device gets a fixed
 * Android ID and the registration module singleton is rebuilt for this test's application; after
 * each test the server stops. One test registers a demo licence, then a typed full key, confirming
 * each and waiting for the request to end before checking the refusal; the other follows the EULA
 * link into EulaActivity and closes it.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URL;

import licenceserver.RefusingLicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;

@RunWith(RobolectricTestRunner.class)
public class AppLicenseActivityTest {

	private RefusingLicenceServer server;

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The server's port and path come from the same string resource the client uses, so its
		// requests reach this server.
		URL url = new URL(app.getString(R.string.applicenseclient_service_url));
		server = new RefusingLicenceServer(url.getPort(), url.getPath());
		// A fixed Android ID keeps the device identity the same on every run.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c7d41e08b56");
		// the module is a singleton of the class loader, which the tests share: register it anew
		Field instance = AppLicenseRegistrationModule.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Registered after the field is cleared, so the module is built with this test's
		// application.
		AppLicenseRegistrationModule.registerInstance(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void demoAndFullRegistrationAreRefusedByTheServer() throws Exception {
		AppLicenseActivity activity = Robolectric.buildActivity(AppLicenseActivity.class).setup().get();
		// The EULA box is ticked before the demo registration; the second screen relies on that
		// acceptance having been kept.
		activity.findViewById(R.id.applicenseclient_applicense_show_eula_check_box).performClick();
		activity.findViewById(R.id.applicenseclient_applicense_register_demo_license_button).performClick();
		confirmRegistration(activity);
		assertRefused(activity, R.string.applicenseclient_registrationstatus_no_license_key);

		// the screen opened again: the EULA stays accepted, a full key is typed
		activity = Robolectric.buildActivity(AppLicenseActivity.class).setup().get();
		activity.findViewById(R.id.applicenseclient_applicense_register_license_button).performClick();
		activity.findViewById(R.id.applicenseclient_applicense_license_key_change).performClick();
		((EditText) activity.findViewById(R.id.applicenseclient_applicense_license_key)).setText("3f2a 9c7d 41e0 8b56");
		activity.findViewById(R.id.applicenseclient_applicense_license_key_save).performClick();
		activity.findViewById(R.id.applicenseclient_applicense_register).performClick();
		confirmRegistration(activity);
		assertRefused(activity, R.string.applicenseclient_registrationstatus_app_was_not_registered);
		assertEquals("3F2A-9C7D-41E0-8B56", AppLicenseRegistrationModule.getInstance().getAppLicenseKey());
	}

	@Test
	public void eulaLinkOpensTheEulaViewer() {
		AppLicenseActivity activity = Robolectric.buildActivity(AppLicenseActivity.class).setup().get();
		TextView link = (TextView) activity.findViewById(R.id.applicenseclient_applicense_show_eula_button);
		((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The started intent is resolved through the package manager, so this holds whether it
		// names the class or is matched by an intent filter.
		assertEquals(EulaActivity.class.getName(),
				activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
		// Expects the HTML body rendered as text; both sides go through toString, so spans are not
		// compared.
		assertEquals(Html.fromHtml(eula.getString(R.string.applicenseclient_eula_html_body)).toString(),
				((TextView) eula.findViewById(R.id.applicenseclient_eula_content)).getText().toString());
		eula.findViewById(R.id.close).performClick();
		assertTrue(eula.isFinishing());
	}

	/**
	 * Confirms the latest dialog, then polls up to 200 times at 50 ms (about 10 s) while the
	 * progress view is visible, idling the main looper each round so the request's result reaches
	 * the screen; it stops as soon as the progress view is hidden.
	 */
	private static void confirmRegistration(AppLicenseActivity activity) throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		View progress = activity.findViewById(R.id.applicenseclient_applicense_register_license_progress);
		for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
	}

	/**
	 * Both refusals show the same unknown-key message, the module must still report the app as not
	 * registered, and only the status text differs, given by statusResId.
	 */
	private static void assertRefused(AppLicenseActivity activity, int statusResId) {
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.applicenseclient_appregisterlicenseresult_unknown_license_key),
				shadowOf(refusal).getMessage().toString());
		assertNotEquals(AppRegistrationStatus.APP_WAS_REGISTERED,
				AppLicenseRegistrationModule.getInstance().refreshAppRegistrationStatus());
		assertEquals(activity.getString(statusResId),
				((TextView) activity.findViewById(R.id.applicenseclient_applicense_status_info)).getText().toString());
	}
}
