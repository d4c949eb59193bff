/*
 * Supplies the compass azimuth from the platform orientation sensor. Starting registers a listener
 * on the default orientation sensor. The handler stays uninitialized when no such sensor exists,
 * and starting throws when registration fails. For each event from that sensor, the first value
 * (the azimuth in degrees) is converted to radians and passed, with the event timestamp, to the
 * single listener set through setAzimuthChangeListener. Stopping unregisters the listener and
 * drops the sensor references.
 */
package pl.com.norveno.android.geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

public class CompassOrientationSensorHandler extends StartableComponentBase
		implements CompassSensorHandler {
	static final boolean DEBUG = false;
	static final String TAG = CompassOrientationSensorHandler.class.getSimpleName();

	private SensorManager sensorManager = null;

	private CompassAzimuthChangeListener onAzimuthChangeListener = null;

	private Sensor orientationSensor = null;
	private boolean initialized = false;

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void setAzimuthChangeListener(CompassAzimuthChangeListener listener) {
		this.onAzimuthChangeListener = listener;
	}

	@Override
	protected void startComponentInstance(Context context) {
		super.startComponentInstance(context);
		// get sensor service handler
		sensorManager = (SensorManager) context.getSystemService(
			Context.SENSOR_SERVICE);
		// get orientation sensor
		orientationSensor = sensorManager.getDefaultSensor(
			Sensor.TYPE_ORIENTATION);
		// check if orientation sensor is available
		if (orientationSensor == null) {
			// No exception is thrown here: initialized stays false, so callers learn of the
			// missing sensor through isInitialized.
			sensorManager = null;
		} else {
			// register orientation event listener
			boolean isRegistered = sensorManager.registerListener(
				orientationEventListener, orientationSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
			if (!isRegistered) {
				orientationSensor = null;
				sensorManager = null;
				throw new IllegalStateException(
					"Sensor event listener registration failed.");
			}
			// Reached only after registration has succeeded.
			initialized = true;
		}
	}

	@Override
	protected void stopComponentInstance() {
		// Cleared before unregistering, so isInitialized reports false throughout shutdown.
		initialized = false;
		if (sensorManager != null) {
			// unregister orientation event listener and release sensor resource
			if (orientationSensor != null) {
				sensorManager.unregisterListener(orientationEventListener,
					orientationSensor);
				orientationSensor = null;
			}
			// release sensor handler
			sensorManager = null;
		}
		super.stopComponentInstance();
	}

	private void raiseOnAzimuthChange(CompassAzimuthChangeData azimuthData) {
		// The field is read once into a local, so a concurrent change to null cannot take effect
		// between the check and the call.
		CompassAzimuthChangeListener listener = this.onAzimuthChangeListener;
		if (listener != null) {
			listener.onAzimuthChange(azimuthData);
		}
	}

	private final SensorEventListener orientationEventListener =
		new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor == orientationSensor) {
				// Example: a reading of 90 degrees is reported as about 1.5708 radians.
				raiseOnAzimuthChange(new CompassAzimuthChangeData(
					(float)Math.toRadians(event.values[0]), event.timestamp));
			}
		}
	};
}
