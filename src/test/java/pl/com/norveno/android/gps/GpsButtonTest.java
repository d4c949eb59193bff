package pl.com.norveno.android.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ImageButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.apps.mlaslite.AppStart;
import pl.com.norveno.android.apps.mlaslite.activities.MLasLiteMainActivity;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(AppStart.Device.class)
public class GpsButtonTest {

	/**
	 * J15: the GPS button starts localisation, searching until the location provider gives a
	 * position, which the map then shows and follows; the button stops it again.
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
		// Settings → Localisation: the internal receiver through the location API
		map.getGpsComponent().setLocalizationSource(GpsComponentFactory.getInstance()
				.getGpsComponentByResId(pl.com.norveno.android.libs.gps.R.string.internalGPSapi));
		ImageButton button = (ImageButton) main.findViewById(R.id.map_view_gps_button);

		// the first start of this source warns of its accuracy once; then the button starts it
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment warning = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("gpsConfigDialogTag");
		((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.getGpsComponent().isLocalizationEnabled());
		assertTrue(button.getDrawable() instanceof AnimationDrawable);

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.2);
		here.setLongitude(19.5);
		here.setAccuracy(4);
		here.setTime(System.currentTimeMillis());
		MapPoint expected = new SRSTransformation(4326, 2180).transform(new MapPoint(19.5, 52.2));
		for (int i = 0; i < 1000 && Math.abs(map.getMapCenter().x - expected.x) > 1; i++) {
			shadowOf(locations).simulateLocation(here);
			// the map follows by an animation on the clock of the paused looper
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertEquals(expected.x, map.getMapCenter().x, 1);
		assertEquals(expected.y, map.getMapCenter().y, 1);
		assertFalse(button.getDrawable() instanceof AnimationDrawable);

		button.performClick();
		assertFalse(map.getGpsComponent().isLocalizationEnabled());
	}
}
