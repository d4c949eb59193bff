package pl.com.norveno.android.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import pl.com.norveno.android.apps.mlaslite.AppStart;
import pl.com.norveno.android.apps.mlaslite.activities.MLasLiteMainActivity;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(AppStart.Device.class)
public class GpsButtonTest {

	/**
	 * The GPS button starts localisation with the default source (the internal receiver's
	 * NMEA sentences), searching until the sentences give a position, which the map then shows and
	 * follows; the button stops it again and takes the source's listener off.
	 */
	@Test
	public void gpsButtonLocatesAndFollowsThePosition() throws Exception {
		MLasLiteMainActivity main = AppStart.startWithMap(1);
		MapComponent map = MapComponent.getInstance();
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the GPS service the localisation binds to, as the device runs it
		GPSService service = Robolectric.buildService(GPSService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(main, GPSService.class), service.onBind(new Intent(main, GPSService.class)));
		ImageButton button = (ImageButton) main.findViewById(R.id.map_view_gps_button);

		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.getGpsComponent().isLocalizationEnabled());
		assertTrue(button.getDrawable() instanceof AnimationDrawable);

		// a 3D fix at 52°12' N, 19°30' E
		MapPoint expected = new SRSTransformation(4326, 2180).transform(new MapPoint(19.5, 52.2));
		for (int i = 0; i < 1000 && Math.abs(map.getMapCenter().x - expected.x) > 1; i++) {
			shadowOf(locations).simulateNmeaMessage("$GPGGA,120000,5212.000,N,01930.000,E,1,08,0.9,100.0,M,35.0,M,,*48", System.currentTimeMillis());
			shadowOf(locations).simulateNmeaMessage("$GPGSA,A,3,04,05,09,12,24,,,,,,,,2.5,1.3,2.1*39", System.currentTimeMillis());
			// the map follows by an animation on the clock of the paused looper
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertEquals(expected.x, map.getMapCenter().x, 1);
		assertEquals(expected.y, map.getMapCenter().y, 1);
		assertFalse(button.getDrawable() instanceof AnimationDrawable);

		button.performClick();
		assertFalse(map.getGpsComponent().isLocalizationEnabled());
		// the host hands the unbinding on to the service the app leaves
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		service.onUnbind(new Intent(main, GPSService.class));
		// a stopped source no longer reports the fix it had
		assertEquals(GpsComponentStateType.NOT_SEARCHING, service.getLastGpsPacket().state.stateType);
		Field listeners = ShadowLocationManager.class.getDeclaredField("nmeaMessageTransports");
		listeners.setAccessible(true);
		assertEquals(0, ((List<?>) listeners.get(shadowOf(locations))).size());
	}

	/**
	 * Settings → Localisation: choosing the internal API source first warns of its accuracy; both
	 * dialogs come back when the settings screen is made again, as on a rotation.
	 */
	@Test
	public void localisationDialogsComeBackWithTheScreen() throws Exception {
		MLasLiteMainActivity main = AppStart.startWithMap(1);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<SettingsActivity> settings = AppStart.openSettings(main, new Intent(main, SettingsActivity.class));
		ListView list = (ListView) settings.get().findViewById(R.id.settings_list);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment sources = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("GPS");
		sources.getDialog().findViewById(pl.com.norveno.android.libs.gps.R.string.internalGPSapi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(settings.get().getSupportFragmentManager().findFragmentByTag("gpsConfigDialogTag"));

		settings.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		sources = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("GPS");
		assertTrue(sources.getDialog().isShowing());
		assertTrue(((RadioButton) sources.getDialog().findViewById(pl.com.norveno.android.libs.gps.R.string.internalGPSapi)).isChecked());
		assertTrue(((DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("gpsConfigDialogTag")).getDialog().isShowing());
	}
}
