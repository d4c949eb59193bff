/*
 * Derives a compass azimuth by combining accelerometer and magnetic field readings. Starting looks
 * up both default sensors and registers one shared listener for each. If either sensor is missing
 * it only logs and leaves the handler uninitialized; if registration fails it throws. Each event
 * stores a copy of that sensor's latest values, and once both are present they go through
 * getRotationMatrix and getOrientation to give the azimuth in radians, which reaches the single
 * listener set through setAzimuthChangeListener. Stopping unregisters both sensors and clears the
 * references.
 */
package pl.com.norveno.android.geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

public class CompassAccelerometerMagneticFieldSensorHandler extends
		StartableComponentBase implements CompassSensorHandler {
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	private static final String TAG = CompassAccelerometerMagneticFieldSensorHandler.class.getSimpleName();

	private SensorManager sensorManager = null;
	private Sensor accelerometerSensor = null;
	private float[] accelerometerValues = null;
	private Sensor magneticFieldSensor = null;
	private float[] magneticFieldValues = null;
	private boolean initialized = false;
	private boolean sensorReady = false;
	private CompassAzimuthChangeListener azimuthChangeListener = null;

	@Override
	protected void startComponentInstance(Context context) {
		super.startComponentInstance(context);
		sensorManager = (SensorManager) context.getSystemService(
			Context.SENSOR_SERVICE);
		accelerometerSensor = sensorManager.getDefaultSensor(
			Sensor.TYPE_ACCELEROMETER);
		// A missing sensor is not an error here: the fields are cleared and initialized stays
		// false, so callers must check isInitialized.
		if (accelerometerSensor == null) {
			sensorManager = null;
			Log.w(TAG, "No default sensor of TYPE_ACCELEROMETER.");
		} else {
			magneticFieldSensor = sensorManager.getDefaultSensor(
				Sensor.TYPE_MAGNETIC_FIELD);
			if (magneticFieldSensor == null) {
				accelerometerSensor = null;
				sensorManager = null;
				Log.w(TAG, "No default sensor of TYPE_MAGNETIC_FIELD.");
			} else {
				boolean isAccelerometerRegistered =
					sensorManager.registerListener(anySensorEventListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
				boolean isMagneticFieldRegistered =
					sensorManager.registerListener(anySensorEventListener,
						magneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
				if (!isAccelerometerRegistered || !isMagneticFieldRegistered) {
					accelerometerSensor = null;
					magneticFieldSensor = null;
					sensorManager = null;
					throw new IllegalStateException(
						"Sensor event listener registration failed.");
				}
				// Set only after both registrations have succeeded.
				initialized = true;
			}
		}
	}

	@Override
	protected void stopComponentInstance() {
		initialized = false;
		if (sensorManager != null) {
			if (magneticFieldSensor != null) {
				sensorManager.unregisterListener(anySensorEventListener,
					magneticFieldSensor);
				magneticFieldSensor = null;
			}
			if (accelerometerSensor != null) {
				sensorManager.unregisterListener(anySensorEventListener,
					accelerometerSensor);
				accelerometerSensor = null;
			}
			sensorManager = null;
		}
		super.stopComponentInstance();
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void setAzimuthChangeListener(CompassAzimuthChangeListener listener) {
		azimuthChangeListener = listener;
	}

	private void onCompassAzimuthChange(float azimuthInRad, long timestamp) {
		// The field is read once into a local, so a concurrent setAzimuthChangeListener(null)
		// cannot null the reference between the check and the call.
		CompassAzimuthChangeListener listener = azimuthChangeListener;
		if (listener != null) {
			listener.onAzimuthChange(new CompassAzimuthChangeData(azimuthInRad,
				timestamp));
		}
	}

	private final SensorEventListener anySensorEventListener =
		new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor == magneticFieldSensor) {
				// Cloning keeps the stored reading independent of the event's array. sensorReady
				// turns true only once the other sensor has also reported.
				magneticFieldValues = event.values.clone();
				sensorReady = accelerometerValues != null;
			} else if (event.sensor == accelerometerSensor) {
				accelerometerValues = event.values.clone();
				sensorReady = magneticFieldValues != null;
			} else {
				// Events from any other sensor are ignored.
				return;
			}
			if (sensorReady) {
				// getRotationMatrix accepts 9- or 16-element arrays; here the 16-element form is
				// used for both the rotation and the inclination matrix.
				float[] r = new float[16];
				float[] i = new float[16];
				sensorReady = SensorManager.getRotationMatrix(r, i,
					accelerometerValues, magneticFieldValues);
				if (sensorReady) {
					float[] values = new float[3];
					SensorManager.getOrientation(r, values);
					// 0 - azimuth
					// 1 - pitch
					// 2 - roll
					onCompassAzimuthChange(values[0], event.timestamp);
				} else {
					// getRotationMatrix returns false when it cannot compute a matrix, for example
					// in free fall. Dropping the magnetic reading makes the next attempt wait for
					// a fresh one.
					magneticFieldValues = null;
				}
			}
		}
	};
}
