/*
 * A bound service that holds one GpsComponent chosen by the client, starts and stops it, and
 * passes on its latest GPS packet. A client binds, gets the service through
 * LocalBinder.getService, then calls startReading with a component. Unbinding and destroying both
 * stop reading, and stopping also calls stopSelf. startReading and stopReading are synchronized on
 * the service instance.
 */
package pl.com.norveno.android.libs.gps.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;

public class GPSService extends Service {

	@SuppressWarnings("unused")
	private static final String TAG = GPSService.class.getSimpleName();

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	
	// --------------------------------------------------------------------------------
	
	private GpsComponent gpsComponent;
	
	/**
	 * Local binder interface to get GPSService instance
	 */
	public class LocalBinder extends Binder {
		public GPSService getService() {
			return GPSService.this;
		}
	}

	public GPSService() {
		super();

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Every bind returns the same LocalBinder, created once with the service.
		return mBinder;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {
		stopReading();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Reading stops as soon as a client unbinds, before the default unbind handling runs.
		stopReading();
		return super.onUnbind(intent);
	}

	public boolean isReadingGPS() {
		// Reports false before any startReading, because no component is set yet.
		boolean r = (gpsComponent == null) ? false : gpsComponent.isReading();
		return r;
	}
	
	/**
	 * Przekazuje informacje o aktualnej pozycji
	 */
	public GpsPacketData getLastGpsPacket() {
		// Requires an earlier startReading, since the packet is built by the stored component.
		return gpsComponent.getLastGpsPacketData();
	}

	/**
	 * Zatrzymuje czytanie gps w serwisie.
	 * Oczywiœcie po wykonaniu tej metody serwuis jest rownie¿ usuwany
	 */
	private synchronized void stopReading() {
		// Does nothing when no component is set or it is not reading, so repeated calls from
		// onUnbind and onDestroy are harmless.
		if (isReadingGPS()) {
			try {
				gpsComponent.stopReading();
			} 
			finally {
				// The finally block means stopSelf still runs if the component throws while
				// stopping.
				stopSelf();
			}
		}
	}

	/**
	 * Rozpoczyna czytanie GPS
	 * 
	 * @param gpsComponent
	 *            - komponent gps - np. GpsComponentBluetooth
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void startReading(GpsComponent gpsComponent) {

		if (gpsComponent == null) {
			throw new IllegalArgumentException(
					"GPSService start reading - Gps Component can not be null");
		}
		
		// Stored before starting, so isReadingGPS and getLastGpsPacket consult this component.
		this.gpsComponent = gpsComponent;
		this.gpsComponent.startReading();
	}

	// ------------------------------------------------------------------------

	private final IBinder mBinder = new LocalBinder();
}
