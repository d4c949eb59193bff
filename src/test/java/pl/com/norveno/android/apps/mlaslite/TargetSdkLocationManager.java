package pl.com.norveno.android.apps.mlaslite;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's location manager as a device gives it to this app, which targets SDK 19: it takes
 * GpsStatus listeners (Robolectric refuses them above API 30 whatever the app's target). The host
 * sends no satellite status to them; locations come as Robolectric simulates them.
 */
@Implements(LocationManager.class)
public class TargetSdkLocationManager extends ShadowLocationManager {

	/**
	 * Takes the listener without keeping it and reports it as registered, so no GpsStatus callback
	 * ever reaches it.
	 */
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}
}
