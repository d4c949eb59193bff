package pl.com.norveno.android.libs.gps.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.LocationAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsWarningDialogs;

/**
 * Location source backed by the platform LocationManager. With useNmea it builds packets from raw
 * NMEA sentences; otherwise it builds them from Location fixes delivered every READ_INTERVAL ms.
 */
public class GpsComponentInternal extends GpsComponentBaseNmea implements GpsComponent {

	private static final String TAG = GpsComponentInternal.class.getSimpleName();
	private static final boolean DEBUG = false;

	// interval zmiany wspolrzednych, dokladnosci, azymutu i predkosci
	private static final int READ_INTERVAL = 2000; // ms

	private LocationManager locationManager;
	private LocationProvider locationProvider;

	private boolean useNmea = true;

	private boolean gpsReading = true;

	/**
	 * Written only in API mode, by onLocationChanged; stays null until the first fix arrives.
	 */
	private GpsPacketData lastGpsPacketData;

	private Context context;

	/**
	 * Snapshot from the last satellite-status event, copied into each API packet; null when the
	 * manager was already released.
	 */
	private Iterable<GpsSatellite> lastSatellites;

	private GpsComponentState state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());

	/**
	 * useNmea is fixed for the lifetime of the component and decides which listeners startReading
	 * and stopReading register.
	 */
	public GpsComponentInternal(boolean useNmea) {
		this.useNmea = useNmea;
	}

	@Override
	public void startReading() {
		// The state is reset before the listeners attach, so a caller sees SEARCHING until the
		// first fix reports accuracy.
		state = new GpsComponentState(GpsComponentStateType.SEARCHING, GpsComponentStateType.SEARCHING.toString());

		gpsReading = true;
		// stopReading nulls the manager, so a restart after a stop must obtain it again; this
		// throws if setAppContext was never called.
		if (locationManager == null) {
			initLocationManager();
		}

		/* // GPS STATUS
		 * 1. EVENT_STARTED:Posts this event when the GPS system has started. 
		 * 2. EVENT_STOPPED - Posts this event when the GPS system has stopped. 
		 * 3. EVENT_FIRST_FIX - Posts this event when GPS has found its first location lock after start or fix loss. Useful for finding the time to first fix. 
		 * 4. EVENT_SATELLITE_STATUS - Posts this event when information about received GPS satellites has been updated. 
		 */
		locationManager.addGpsStatusListener(statusListener);

		// NMEA SENTENCES
		if (useNmea) {
			boolean addResult = locationManager.addNmeaListener(listenerNMEA);
			Log.d(TAG, "initializeInternalGpsReader - addResult=" + addResult);
			// API 30 and later refuse the GpsStatus listener; the sentences come to an OnNmeaMessageListener (API 24)
			if (!addResult && Build.VERSION.SDK_INT >= 24) {
				messageListenerNMEA = new OnNmeaMessageListener() {
					@Override
					public void onNmeaMessage(String message, long timestamp) {
						parseNmeaSentence(message);
					}
				};
				callWithMessageListenerNMEA("addNmeaListener");
			}
		}

		// A min distance of 0 means updates are driven by time alone, at most once per
		// READ_INTERVAL.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, READ_INTERVAL, 0.0f, locationListener);
		// Must be set before any fix arrives, because createPacketDataFromApi reads its accuracy
		// without a null check.
		locationProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);

	}

	@Override
	public void stopReading() {
		// The status listener is not removed here, so satellite events can still arrive; they see
		// the null manager and clear lastSatellites.
		state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);

			// NMEA
			if (useNmea) {
				locationManager.removeNmeaListener(listenerNMEA);
				if (messageListenerNMEA != null) {
					callWithMessageListenerNMEA("removeNmeaListener");
					messageListenerNMEA = null;
				}
			}
		}

		// Dropping the manager makes the next startReading or getConfigDialog look it up again
		// through the context.
		locationManager = null;
		gpsReading = false;
	}

	@Override
	public boolean isReading() {
		return gpsReading;
	}

	@Override
	public GpsPacketData getLastGpsPacketData() {
		// In NMEA mode the packet is rebuilt from parsed sentences on every call; in API mode the
		// cached packet is returned, which may be null.
		return useNmea ? createPacketDataFromNmea(state) : lastGpsPacketData;
	}

	/** NMEA */
	private GpsStatus.NmeaListener listenerNMEA = new GpsStatus.NmeaListener() {
		@Override
		public void onNmeaReceived(long timestamp, String msg) {
			parseNmeaSentence(msg);
		}
	};

	/** NMEA where the platform refuses listenerNMEA (API 24 type, made only there) */
	private OnNmeaMessageListener messageListenerNMEA;

	/** By reflection: the API this code is built against has no OnNmeaMessageListener methods. */
	private void callWithMessageListenerNMEA(String methodName) {
		try {
			LocationManager.class.getMethod(methodName, OnNmeaMessageListener.class).invoke(locationManager, messageListenerNMEA);
		} catch (Exception e) {
			Log.e(TAG, methodName + ": " + e.toString());
		}
	}

	private GpsStatus.Listener statusListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// GPS_EVENT_SATELLITE_STATUS: Status of the satellite has
				// changed to access the status of the satellite used
				// LocationManager.getGpsStatus (GpsStatus status) method
				if (locationManager == null) {
					// After stopReading the manager is gone, so stale satellites are dropped
					// rather than queried.
					lastSatellites = null;
				} else {
					GpsStatus gpsStatus = locationManager.getGpsStatus(null);
					lastSatellites = gpsStatus.getSatellites();
				}
				break;
			}
		}
	};

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.w(TAG, "onStatusChanged - status: OUT_OF_SERVICE");
				// OUT_OF_SERVICE stops reading completely, and a caller must call startReading
				// again. TEMPORARILY_UNAVAILABLE only logs and keeps the listeners.
				stopReading();
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.w(TAG, "onStatusChanged - status: TEMPORARILY_UNAVAILABLE");
				break;
			case LocationProvider.AVAILABLE:
				break;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Disabling GPS in system settings ends reading, and onProviderEnabled does not
			// restart it.
			stopReading();
		}

		@Override
		public void onLocationChanged(Location location) {
			lastGpsPacketData = createPacketDataFromApi(location);
		}

	};

	/**
	 * Create {@link GpsPacketData} from event
	 */
	private GpsPacketData createPacketDataFromApi(Location location) {
		// Convert location to GpsPacketData
		double longitude = location.getLongitude();
		double latitude = location.getLatitude();
		double altitude = location.getAltitude();
		GpsAccuracy accuracy = new LocationAccuracy(location.getAccuracy());
		Float speed = location.getSpeed();
		Float bearing = location.getBearing();
		ArrayList<Satellite> deviceSats = new ArrayList<Satellite>();
		ArrayList<Satellite> baseSats = null;

		// The state is derived from the provider's declared accuracy class, not from this fix's
		// accuracy in metres, so every fix from one provider gets the same label.
		switch(locationProvider.getAccuracy()) {
           case Criteria.ACCURACY_HIGH:
           case Criteria.ACCURACY_FINE:
        	   state = new GpsComponentState(GpsComponentStateType.FIX, "ACCURACY_FINE");
        	   break;
           case Criteria.ACCURACY_COARSE:
        	   state = new GpsComponentState(GpsComponentStateType.FIX, "ACCURACY_COARSE");
        	   break;
           default:
        	   // NO_REQUIREMENT
        	   state = new GpsComponentState(GpsComponentStateType.SEARCHING, "SEARCHING");
		   }

		if (!state.equals(GpsComponentStateType.FIX)) {
			if (locationProvider.getAccuracy() > Criteria.ACCURACY_FINE) {
				state = new GpsComponentState(GpsComponentStateType.FIX, "ACCURACY_FINE");
			}
		}

		// Satellites come from the latest status event, which may be older than this fix; with no
		// event yet the list is empty.
		if (lastSatellites != null) {
			for (GpsSatellite sat : lastSatellites) {
				deviceSats.add(new Satellite(sat));
			}
		}
		// set time of location if not set in android API Level > 18 use
		// location.getElapsedRealtimeNanos()
		Long locationTime = new Date().getTime();

		// Base satellites are always null for the internal receiver.
		GpsPacketData gpsPacketData = new GpsPacketData(state, longitude, latitude, altitude, accuracy, speed, bearing, deviceSats, baseSats, locationTime);

		return gpsPacketData;
	}

	@Override
	public boolean hasConfig() {
		boolean result = false;

		// This uses the context stored by setAppContext, so that must be called first or this
		// throws.
		LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Config is needed when GPS is disabled, or in API mode until the accuracy warning has
		// been shown once.
		if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			if (useNmea) {// NMEA nie wymaga dodatkowych konfiguracji
				// NOP
			} else if (!GpsProperties.getInstance().getBoolPreference("gpsInternalApiDoNotShowHelpDialog")) {
				// API - nalezy pokazac informacje o b. dokladnosci
				// wspolrzednych w API
				result = true;
			}

		} else {
			result = true;
		}
		return result;
	}

	@Override
	public DialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback dismissFeedback) {
		// dialog with info about enabled gps
		DialogFragment fragment;
		// A stopped component has no manager, so one is fetched again before the provider check.
		if (locationManager == null) {
			initLocationManager();
		}
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			GpsWarningDialogs dialogs = new GpsWarningDialogs();
			fragment = dialogs;
			dialogs.setDialogFeedback(dismissFeedback);
			// GPS not enabled dialog
			dialogs.setDialogType(0);
		} else {
			// Api - dialog z info o b. dokladnosci wspolrzednych w API
			fragment = getAccuracyWarningDialog();
		}

		return fragment;
	}

	@Override
	public boolean isConfigured() {
		boolean configured = true;

		// This mirrors hasConfig: it is configured exactly when hasConfig returns false.
		LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			if (useNmea) {
				// NMEA nie wymaga dodatkowych konfiguracji
				// NOP
			} else if (!GpsProperties.getInstance().getBoolPreference("gpsInternalApiDoNotShowHelpDialog")) {
				// API - nalezy pokazac informacje o b. dokladnosci
				// wspolrzednych w API
				configured = false;
			}
		} else {
			configured = false;
		}

		return configured;
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	@Override
	public int getNameResId() {
		return useNmea ? (pl.com.norveno.android.libs.gps.R.string.internalGPSnmea) : (pl.com.norveno.android.libs.gps.R.string.internalGPSapi);
	}

	@Override
	public void setAppContext(Context appContext) {
		context = appContext;
		initNmeaParser(appContext.getResources());
		// The manager is acquired here so the config checks work before the first startReading.
		initLocationManager();
	}

	private void initLocationManager() {
		if (context == null) {
			throw new IllegalArgumentException("GpsComponentInternal - context can not be null");
		}
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private DialogFragment getAccuracyWarningDialog() {
		return new AccuracyWarningDialog();
	}

	/** Public and static, so the framework can make it again when the screen is recreated. */
	public static class AccuracyWarningDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The preference is set as soon as the dialog is built, so the warning is shown
			// only once even if it is dismissed; the checkbox is hidden for this reason.
			GpsProperties.getInstance().putPreference("gpsInternalApiDoNotShowHelpDialog", true);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(pl.com.norveno.android.libs.gps.R.layout.common_info_not_show_again, null);

			CheckBox checkBox = (CheckBox) view.findViewById(pl.com.norveno.android.libs.gps.R.id.common_info_not_show_again_doNotShowThisAgain);
			checkBox.setVisibility(View.GONE);

			TextView text = (TextView) view.findViewById(pl.com.norveno.android.libs.gps.R.id.common_info_not_show_again_helpMessage);
			text.setText(pl.com.norveno.android.libs.gps.R.string.internalGPSapiWarning);

			return new AlertDialog.Builder(getActivity()).setIcon(pl.com.norveno.android.libs.gps.R.drawable.ic_action_warning).setTitle(pl.com.norveno.android.libs.gps.R.string.dialog_title_warning).setView(view)
					.setNeutralButton(pl.com.norveno.android.libs.gps.R.string.ok, null).create();
		}
	}
}
