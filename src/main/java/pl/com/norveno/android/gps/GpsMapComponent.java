/*
 * Links a GPS localization provider to a map view. When localization is on, a background AsyncTask
 * polls the provider every locationUpdateFrequency ms and hands each packet to the UI thread.
 * There setGpsPacket stores the packet, updates the fix state and the GPS button icon, scrolls the
 * map if tracking is on, notifies GpsDataChangedListeners and invalidates the map. The
 * localization and tracking flags are loaded from and saved to AppProperties, and each change
 * fires a property-change event named in Property. Starting and stopping the updater lock on this
 * object, as does each background read, and locationUpdaterTask being non-null marks a running
 * updater. If the GPS unit needs configuration, a dialog is shown and localization stays off until
 * onDismissConfigDialog turns it back on.
 */
package pl.com.norveno.android.gps;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageButton;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Date;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponent;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.drawings.MapViewGpsDrawing;
import pl.com.norveno.android.mapview.maptools.ScrollGpsTrackingTool;

public class GpsMapComponent extends StartableComponentBase implements
		GpsComponentConfigDialogFeedback {
	static final boolean DEBUG = false;
	static final String TAG = GpsMapComponent.class.getSimpleName();
	/**
	 * A packet older than this (now minus locationTime, in ms) fails the measurement check.
	 */
	private final static int LAST_LOCATION_EXPIRE_TIME = 2500;// in miliseconds
	/**
	 * Fixed PDOP limit used when isValidLocationPacket is called with true; also the starting
	 * value of maxPdopForLocation.
	 */
	private final static double maxDopForLocationDefault = 5.0;
	/**
	 * When tracking is switched on, the map scrolls to the last fix only if that fix is younger
	 * than this.
	 */
	private final static int maxTimeToScroolOnTracking = 10000;// in miliseconds
	/**
	 * Moves shorter than this, in the map's SRS units, leave the view where it is, so small
	 * position changes do not move the map.
	 */
	private final static double minDistanceToScroll = 1.0;// in map units
	/**
	 * Sleep between background reads, and the base for the scroll animation: 2000 * 0.7 = 1400 ms,
	 * so a scroll ends before the next packet arrives.
	 */
	private final static int locationUpdateFrequency = 2000;// in miliseconds
	private final static float scrollDurationFactor = 0.7f;
	/**
	 * Tag used to find and replace an open config dialog, so that only one is added.
	 */
	private final static String GPS_CONFIG_DIALOG_TAG = "gpsConfigDialogTag";
	private final MapComponent mapComponent;
	private boolean localizationEnabled;
	private boolean trackingEnabled;
	private double maxPdopForLocation = maxDopForLocationDefault;
	private MapViewGpsDrawing gpsDrawing;
	/**
	 * Drives the button icon. It becomes SEARCHING when the updater starts, and after that it
	 * takes each packet's state type.
	 */
	private GpsComponentStateType lastFixState = GpsComponentStateType.NOT_SEARCHING;
	/**
	 * Stays null until the first packet arrives; getLastGpsPacket can return null.
	 */
	private GpsPacketData lastGpsPacket = null;
	private ArrayList<GpsDataChangedListener> gpsDataChangedListeners;
	private GpsLocalizationProvider localizationProvider;
	/**
	 * Non-null only while an updater runs; startLocationUpdater checks it so that a second task is
	 * never created.
	 */
	private LocationUpdaterTask locationUpdaterTask = null;
	private PropertyChangeSupport propertyChangeSupport;
	/**
	 * When the component switches to another map view, that view's GPS button is redrawn to show
	 * the current state.
	 */
	private MapComponent.OnMapViewChangeListener mapComponentOnMapViewChangeListener = new MapComponent.OnMapViewChangeListener() {
		@Override
		public void onMapViewChange(MapView mapView) {
			if (mapView != null) {
				updateGpsImageIcon(mapView);
			}
		}
	};
	private AnimationDrawable gpsImageAnimation;

	/**
	 * Reads the stored flags but starts nothing; polling starts in startComponentInstance or
	 * setLocalizationEnabled.
	 */
	public GpsMapComponent(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
		this.mapComponent
				.registerOnMapViewChangeListener(mapComponentOnMapViewChangeListener);
		localizationEnabled = AppProperties.getInstance()
				.getLocalizationEnabled();
		trackingEnabled = AppProperties.getInstance().getPositionTracking();
		gpsDrawing = new MapViewGpsDrawing(mapComponent);
		gpsDataChangedListeners = new ArrayList<GpsMapComponent.GpsDataChangedListener>();

		// Checks the stored GPS source. If the factory rejects it with IllegalArgumentException,
		// the default unit is stored instead, so the lookup at the provider creation succeeds.
		try {
			GpsComponentFactory.getInstance().getGpsComponentByResId(
					AppProperties.getInstance().getGpsSource());
		} catch (IllegalArgumentException iae) {
			AppProperties.getInstance().setGpsSource(
					GpsComponentFactory.getInstance()
							.getDefaultGpsComponent().getNameResId());
		}
		localizationProvider = new GpsLocalizationProvider(this.mapComponent
				.getAppContext(), GpsComponentFactory.getInstance()
				.getGpsComponentByResId(
						AppProperties.getInstance().getGpsSource()));
		propertyChangeSupport = new PropertyChangeSupport(this);

	}

	/**
	 * Polls only if localization was already enabled. The stop path ends the updater before the
	 * base class shuts down.
	 */
	@Override
	protected void startComponentInstance(Context context) {
		super.startComponentInstance(context);
		if (localizationEnabled) {
			startLocationUpdater();
		}
	}

	@Override
	protected void stopComponentInstance() {
		stopLocationUpdater();
		super.stopComponentInstance();
	}

	/**
	 * Used to set the maximum value of PDOP for valid position.
	 * 
	 * @param pdop
	 */
	public void setMaxPdopForLocation(double pdop) {
		maxPdopForLocation = pdop;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Gets MapViewGpsDrawing object for external drawing.
	 */
	public MapViewGpsDrawing getGspDrawing() {
		return gpsDrawing;
	}

	/**
	 * Gets the currently used GpsComponent (i.e. used GPS Unit).
	 * 
	 * @return
	 */
	public GpsComponent getGpsComponent() {
		return localizationProvider.getGpsComponent();
	}

	/**
	 * Gets the latest GPS packet for provided GpsComponent (i.e. default GPS
	 * unit).
	 */
	public GpsPacketData getLastGpsPacket() {
		return lastGpsPacket;
	}

	/**
	 * Checks if localization is enabled.
	 * 
	 * @return if localization is enabled
	 */
	public boolean isLocalizationEnabled() {
		return localizationEnabled;
	}

	/**
	 * Checks if tracking is enabled.
	 * 
	 * @return if tracking is enabled
	 */
	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}

	public boolean hasConfig() {
		return localizationProvider.hasConfig();
	}

	public boolean isConfigured() {
		return localizationProvider.isConfigured();
	}

	public DialogFragment getConfigDialog(
			GpsComponentConfigDialogFeedback dismissFeedback) {
		return localizationProvider.getConfigDialog(dismissFeedback);
	}

	/**
	 * Checks if provided packet is valid for location.
	 * 
	 * @param gpsPacket
	 *            to check
	 * @return true if packet is valid, otherwise false
	 * @see GpsMapComponent#setMaxPdopForLocation(pdop)
	 */
	public boolean isValidLocationPacket(GpsPacketData gpsPacket,
			boolean isLocalizationOrTracking) {
		// Needs a FIX state, nonzero coordinates (0.0 counts as no position) and an accuracy
		// value, but has no age check. With true, the limit is the fixed 5.0: a PDOP of 4.0 passes
		// even if setMaxPdopForLocation(3.0) was called. With false, the configurable limit
		// applies.
		return gpsPacket != null
				&& gpsPacket.state.stateType == GpsComponentStateType.FIX
				&& gpsPacket.longitude != 0.0
				&& gpsPacket.latitude != 0.0
				&& gpsPacket.accuracy != null
				&& gpsPacket.accuracy.getValueInPdop() <= (isLocalizationOrTracking
						? maxDopForLocationDefault : maxPdopForLocation);
	}
	
	/**
	 * Checks if provided packet is valid for measurement.
	 * 
	 * @param gpsPacket
	 *            to check
	 * @return true if packet is valid, otherwise false
	 * @see GpsMapComponent#setMaxPdopForLocation(pdop)
	 */
	public boolean isValidLocationPacketForMeasurement(GpsPacketData gpsPacket) {
		// Same checks plus expiry, always with the configurable limit. A packet taken 3000 ms ago
		// fails because 3000 > 2500. Short-circuit evaluation keeps a null packet from reaching
		// isLocationExpired.
		return gpsPacket != null
				&& gpsPacket.state.stateType == GpsComponentStateType.FIX
				&& gpsPacket.longitude != 0.0
				&& gpsPacket.latitude != 0.0
				&& gpsPacket.accuracy != null
				&& !isLocationExpired(gpsPacket)
				&& gpsPacket.accuracy.getValueInPdop() <= maxPdopForLocation;
	}

	/**
	 * Checks if location expiration time is exceeded.
	 * 
	 * @param lastGpsPacket
	 *            the last received position
	 * @return true if location has expired, otherwise false
	 */
	private boolean isLocationExpired(GpsPacketData lastGpsPacket) {
		// locationTime is compared with Date.getTime(), so it must be epoch milliseconds. A packet
		// exactly 2500 ms old is still valid because the test is strict.
		return (new Date().getTime() - lastGpsPacket.locationTime) > LAST_LOCATION_EXPIRE_TIME;
	}

	/**
	 * Registers GpsDataChanged target
	 * 
	 * @param listener
	 */
	public void registerGpsDataChangedListener(GpsDataChangedListener listener) {
		// Duplicates are allowed, and a listener added twice is called twice per packet.
		// Unregister removes one occurrence.
		gpsDataChangedListeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Unregisters GpsDataChanged target
	 * 
	 * @param listener
	 * @return true nad was removed correctly; otherwise returns false;
	 */
	public boolean unregisterGpsDataChangedListener(
			GpsDataChangedListener listener) {
		return gpsDataChangedListeners.remove(listener);
	}

	/**
	 * Used to enable/disable localization. If localization is enabled and
	 * current the default GpsComponent is not running the it is started.
	 * 
	 */
	public void setLocalizationEnabled(boolean localizationEnabled) {
		// Public path: the new value is also saved to AppProperties.
		setLocalizationEnabled(localizationEnabled, true);
	}

	/**
	 * saveToManager is false when a start fails for lack of configuration, so the saved preference
	 * stays on. Calls that do not change the value do nothing and fire no event. The flag is set
	 * before the icon update so the icon shows the new state.
	 */
	private void setLocalizationEnabled(boolean localizationEnabled,
			boolean saveToManager) {
		if (this.localizationEnabled != localizationEnabled) {
			this.localizationEnabled = localizationEnabled;

			if (saveToManager)
				AppProperties.getInstance().setLocalizationEnabled(
						localizationEnabled);

			MapView mapView = mapComponent.getMapView();
			if (mapView != null) {
				updateGpsImageIcon(mapView);
			}

			// The old value is always the negation, because this line runs only on a real change.
			propertyChangeSupport.firePropertyChange(Property.localizationEnabled,
					!localizationEnabled, localizationEnabled);

			// Starting can call back into this method with (false, false) when the unit needs
			// configuration. That inner call turns the flag off again and fires a second event.
			if (localizationEnabled) {
				startLocationUpdater();
			} else {
				stopLocationUpdater();
				// Redraws the map once polling has stopped.
				if (mapView != null)
					mapView.invalidateView();
			}
		}
	}

	/**
	 * Returns true only if a map view exists and the unit either needs no configuration or is
	 * configured. Otherwise it shows the unit's config dialog, with this component as feedback,
	 * and returns false. With no map view it returns false and shows nothing.
	 */
	private boolean checkIfEnabled(GpsComponent gpsComponent) {
		boolean result = false;
		MapView mapView = mapComponent.getMapView();
		if (mapView != null) {
			if (gpsComponent.hasConfig() && !gpsComponent.isConfigured()) {
				DialogFragment dialog = gpsComponent.getConfigDialog(
						MapComponent.getInstance().getMapView().getContext(),
						this);
				FragmentManager fm = MapComponent.getInstance().getMapView()
						.getSupportFragmentManager();
				FragmentTransaction trans = fm.beginTransaction();

				// Any dialog with the same tag is removed in the same transaction as the add.
				// commitAllowingStateLoss lets the commit go through even after the activity state
				// is saved.
				Fragment dlgFragment = fm.findFragmentByTag(GPS_CONFIG_DIALOG_TAG);
				if (dlgFragment != null) {
					trans.remove(dlgFragment);
				}

				trans.add(dialog, GPS_CONFIG_DIALOG_TAG);
				trans.commitAllowingStateLoss();
			} else {
				result = true;
			}
		}
		return result;

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startLocationUpdater() {
		// The lock and the null check keep concurrent start and stop calls from creating two
		// tasks.
		synchronized (this) {
			if (locationUpdaterTask == null) {
				setLocalizationSource(localizationProvider.getGpsComponent());
				if (checkIfEnabled(localizationProvider.getGpsComponent())) {
					localizationProvider.startReading();
				} else {
					setLocalizationEnabled(false, false);
					return;
				}
				
				locationUpdaterTask = new LocationUpdaterTask();
				// Set before launch so the button animates until the first packet reports a fix
				// state.
				setFixType(GpsComponentStateType.SEARCHING);
				// From Honeycomb on, plain execute uses a serial executor. The long-running loop
				// goes to the thread pool so other AsyncTasks are not blocked behind it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					locationUpdaterTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					locationUpdaterTask.execute(new Void[0]);
				}
			}
		}
	}

	private void stopLocationUpdater() {
		synchronized (this) {
			if (locationUpdaterTask != null) {
				// cancel(true) interrupts the sleeping loop thread. The field is cleared so the
				// next start builds a new task, since an AsyncTask runs only once.
				if (!locationUpdaterTask.isCancelled())
					locationUpdaterTask.cancel(true);

				localizationProvider.stopReading();
				
				locationUpdaterTask = null;
			}
		}
	}

	/**
	 * Used to enable/disable GPS tracking. If tracking is enabled and there is
	 * new GPS position in range {@value #maxTimeToScroolOnTracking} then MapView
	 * is scrolled to new position.
	 * 
	 * @param trackingEnabled
	 *            specifies if tracking is enabled
	 */
	public void setTrackingEnabled(boolean trackingEnabled) {
		if (this.trackingEnabled != trackingEnabled) {
			this.trackingEnabled = trackingEnabled;

			// Saved at once; unlike localization, tracking has no path that skips saving.
			AppProperties.getInstance().setPositionTracking(trackingEnabled);

			// Switching tracking on jumps to a recent fix. A fix 4000 ms old (< 10000) scrolls
			// now; one 12000 ms old waits for the next packet.
			if (localizationEnabled
					&& this.trackingEnabled
					&& isValidLocationPacket(lastGpsPacket, true)
					&& (new Date().getTime() - lastGpsPacket.locationTime < maxTimeToScroolOnTracking)) {
				scrollOnLocalizationChange();
			}

			MapView mapView = mapComponent.getMapView();
			if (mapView != null) {
				updateGpsImageIcon(mapView);
			}

			propertyChangeSupport.firePropertyChange(Property.trackingEnabled,
					!trackingEnabled, trackingEnabled);
		}
	}

	/**
	 * The cast needs gps_searching to be an AnimationDrawable.
	 */
	private void startGpsImageAnimation(ImageButton gpsButton) {
		gpsButton.setImageResource(R.drawable.gps_searching);
		gpsImageAnimation = (AnimationDrawable) gpsButton.getDrawable();
		gpsImageAnimation.start();
	}

	private void stopGpsImageAnimation(ImageButton gpsButton, int gpsImageResId) {
		// The reference is cleared so later calls only reset the image.
		if (gpsImageAnimation != null) {
			if (gpsImageAnimation.isRunning())
				gpsImageAnimation.stop();
			gpsImageAnimation = null;
		}
		gpsButton.setImageResource(gpsImageResId);
	}

	private void raiseGpsDataChangedEvent() {
		// Runs on the UI thread, after each packet is stored.
		for (GpsDataChangedListener listener : gpsDataChangedListeners) {
			listener.onDataChanged(this);
		}
	}

	/**
	 * Returns whether the state changed. The icon is refreshed only on a change.
	 */
	private boolean setFixType(GpsComponentStateType fixState) {
		boolean result = false;
		if (lastFixState != fixState) {
			lastFixState = fixState;
			result = true;

			MapView mapView = mapComponent.getMapView();
			if (mapView != null) {
				updateGpsImageIcon(mapView);
			}
		}
		return result;
	}

	/**
	 * Converts the last WGS84 lon/lat to the map SRS and measures its distance from the map
	 * center. Example: resolution 0.5 on a 1080x1920 view gives diagonal sqrt(4852800) ≈ 2202.9
	 * px, so the limit is ≈ 1101.4. A 300-unit move animates for 1400 ms, a 2000-unit move jumps
	 * straight there, and a 0.5-unit move does nothing.
	 */
	private void scrollOnLocalizationChange() {
		MapPoint center = mapComponent.getMapCenter();
		SRSTransformation srsTransform = new SRSTransformation(
				SpatialReferenceSystem.WGS84.srid, mapComponent.getMapSchema()
						.getMapSrid().intValue());
		MapPoint lastLocation = srsTransform.transform(new MapPoint(
				lastGpsPacket.longitude, lastGpsPacket.latitude));
		double distance = 0, scale = 0;
		distance = GeometryUtility.distance(center.x, center.y, lastLocation.x,
				lastLocation.y);
		scale = MapComponent.getInstance().getMapViewSettings()
				.getMapReferenceSystem().getScaleResolution(
						MapComponent.getInstance().getMapViewSettings()
								.getScaleIndex());
		// The scale resolution for the current scale index times the view diagonal in pixels,
		// taken as map units per pixel.
		double maxDistanceToScrool = scale
				* calcDiagonal(
						MapComponent.getInstance().getMapView().getWidth(),
						MapComponent.getInstance().getMapView().getHeight());
		if (distance >= minDistanceToScroll) {
			if (distance < maxDistanceToScrool) {
				ScrollGpsTrackingTool scrollTool = new ScrollGpsTrackingTool(
						lastLocation.x, lastLocation.y);
				scrollTool.setDurationMillis((int) (locationUpdateFrequency * scrollDurationFactor));
				mapComponent.getToolExecutor().executeNavigationTool(
						scrollTool);
			} else {
				MapComponent.getInstance().setMapCenter(lastLocation);
			}
		}
	}

	private void updateGpsImageIcon(MapView mapView) {
		ImageButton gpsButton = mapView.getGpsButton();
		// The fix state shows only while localization is on; otherwise the disabled image is used.
		// Any state other than these three throws. The selected state means both localization and
		// tracking are on.
		if (localizationEnabled && lastFixState != null) {
			switch (lastFixState) {
			case NOT_SEARCHING:
				stopGpsImageAnimation(gpsButton, R.drawable.locating_disabled);
				break;
			case FIX:
				stopGpsImageAnimation(gpsButton, R.drawable.locating_enabled);
				break;
			case SEARCHING:
				startGpsImageAnimation(gpsButton);
				break;
			default:
				throw new IllegalStateException(
						"Unexpected value of fixType: "
								+ lastFixState.toString());
			}
		} else {
			gpsButton.setImageResource(R.drawable.locating_disabled);
		}
		gpsButton.setSelected(localizationEnabled && trackingEnabled);
	}

	/**
	 * Sets specified localization source if is not already set. This method
	 * stops and restarts the GPS unit if it is connected, the localization is
	 * enabled and source has been changed.
	 * 
	 * @param gpsComponent
	 */
	public void setLocalizationSource(GpsComponent gpsComponent) {
		// Captured before any change, so the updater restarts only if it was running. Passing the
		// current component does nothing and does not save anything.
		boolean wasRunning = !localizationProvider.inStoppedStatus();
		if (localizationProvider.getGpsComponent() != gpsComponent) {
			AppProperties.getInstance().setGpsSource(gpsComponent.getNameResId());
			if (wasRunning) {
				stopLocationUpdater();
			}
			localizationProvider.setGpsComponent(gpsComponent);
			
			// If the new unit still needs configuration, the updater stays stopped.
			if (wasRunning && isConfigured()) {
				startLocationUpdater();
			}
		}
	}

	private void setGpsPacket(GpsPacketData newPacket) {
		// A null packet is ignored and the previous packet is kept. Steps run in order: store the
		// packet, update the fix state and icon, scroll if tracking and the packet is valid,
		// notify listeners, invalidate the map.
		if (newPacket != null) {
			lastGpsPacket = newPacket;
			setFixType(newPacket.state.stateType);
			boolean callInvalidate = true;
			if (trackingEnabled) {
				boolean isLocationPacket = isValidLocationPacket(lastGpsPacket, true);
				if (isLocationPacket) {
					scrollOnLocalizationChange();
				}
			}

			raiseGpsDataChangedEvent();

			if (callInvalidate) {
				mapComponent.invalidateMapView();
			}
		}
	}

	/**
	 * Euclidean diagonal; for 3 and 4 it gives 5.
	 */
	private double calcDiagonal(double width, double height) {
		double result = 0;
		result = Math.pow(width, 2) + Math.pow(height, 2);
		return Math.sqrt(result);
	}

	/**
	 * Publishes each packet as progress and returns one of the result codes below.
	 */
	private class LocationUpdaterTask extends
			AsyncTask<Void, GpsPacketData, Integer> {
		private static final int CANCELLED_RESULT = 1;
		private static final int OK_RESULT = 0;
		private static final int READING_WAS_STOPPED = 2;

		public LocationUpdaterTask() {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Waits in 5 s steps while the provider is still starting. An interrupt, such as
				// cancel(true), just ends the wait.
				while (localizationProvider.inStartReadingStatus()) {
					Thread.sleep(5000);
				}
			} catch (InterruptedException e) {
				Log.w(TAG, e.toString());
			}
			while (localizationProvider.inReadingStatus()
					&& isLocalizationEnabled() && !isCancelled()) {
				// Reads under the component lock so a start or stop cannot run in the middle of a
				// read. A failed read ends the task with READING_WAS_STOPPED.
				synchronized (GpsMapComponent.this) {
					if (!localizationProvider.readGpsData()) {
						return READING_WAS_STOPPED;
					}
				}
				GpsPacketData newPacket = localizationProvider
						.getLastGpsPacket();
				
				// Passes the packet to the UI thread, where onProgressUpdate calls setGpsPacket.
				publishProgress(newPacket);
				
				try {
					Thread.sleep(locationUpdateFrequency);
				} catch (InterruptedException e) {
				}
			}
			return isCancelled() ? CANCELLED_RESULT : OK_RESULT;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Any end other than cancellation turns localization off, which also stops the updater
			// and saves false. If it is already off, only the task is cleared.
			if (result != CANCELLED_RESULT) {
				if (localizationEnabled) {
					setLocalizationEnabled(false);
				} else {
					stopLocationUpdater();
				}
			}
		}

		@Override
		protected void onProgressUpdate(GpsPacketData... values) {
			// publishProgress is only ever given one packet.
			if (values.length != 1) {
				throw new IllegalArgumentException(
						"Values must have length of one.");
			}
			setGpsPacket(values[0]);
		}
	}

	@Override
	public void onDismissConfigDialog() {
		// True when the unit needs no configuration or is now configured; dismissing an
		// unconfigured dialog leaves localization off. The extra start call does nothing if the
		// flag change already started the updater, and covers the case where the flag was already
		// true.
		if ((hasConfig() && isConfigured()) || !hasConfig()) {
			setLocalizationEnabled(true);
			startLocationUpdater();
		}
	}

	/**
	 * Called on the UI thread after each new packet.
	 */
	public interface GpsDataChangedListener {
		/**
		 * Is called after the data of this component has changed
		 * 
		 * @param gpsMapComponent
		 */
		void onDataChanged(GpsMapComponent gpsMapComponent);
	}

	/**
	 * Property names passed to firePropertyChange; the old and new values are Booleans.
	 */
	public static class Property {

		public static final String localizationEnabled = "localizationEnabled";

		public static final String trackingEnabled = "trackingEnabled";

	}

}
