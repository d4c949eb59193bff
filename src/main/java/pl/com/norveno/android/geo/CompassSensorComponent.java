/*
 * Wraps one compass sensor handler and passes its readings on to any number of listeners. The
 * constructor hands the handler to the base class through addStartableComponent. Start attaches an
 * internal listener to the handler, and stop detaches it. That internal listener records each
 * reading as the last known azimuth, then forwards it to the registered listeners in the order
 * they were added.
 */
package pl.com.norveno.android.geo;

import android.content.Context;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

public class CompassSensorComponent extends StartableComponentBase {
	/**
	 * Null until the first reading arrives, and kept after stop.
	 */
	private CompassAzimuthChangeData lastAzimuthData = null;
	private final CompassSensorHandler sensorHandler;

	private final ArrayList<CompassAzimuthChangeListener>
		azimuthChangeListenerList;

	private final CompassAzimuthChangeListener
			sensorOnAzimuthChangeListener =
		new CompassAzimuthChangeListener() {

		@Override
		public void onAzimuthChange(CompassAzimuthChangeData azimuthData) {
			// Stored before forwarding, so a listener that calls getLastAzimuthData sees this same
			// reading.
			lastAzimuthData = azimuthData;
			CompassSensorComponent.this.raiseOnAzimuthChange(azimuthData);
		}
	};

	public CompassSensorComponent(CompassSensorHandler sensorHandler) {
		super();
		if (sensorHandler == null) {
			throw new IllegalArgumentException(
				"Sensor handler cannot be a null reference.");
		}
		azimuthChangeListenerList = new ArrayList<CompassAzimuthChangeListener>();
		this.sensorHandler = sensorHandler;
		addStartableComponent(sensorHandler);
	}

	public boolean isSensorInitialized() {
		return sensorHandler.isInitialized();
	}

	public CompassAzimuthChangeData getLastAzimuthData() {
		return lastAzimuthData;
	}

	public void addAzimuthChangeListener(
			CompassAzimuthChangeListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException(
				"Listener cannot be a null reference.");
		}
		// Duplicates are allowed: a listener added twice is called twice per reading, and each
		// remove call drops one occurrence.
		azimuthChangeListenerList.add(listener);
	}

	private void raiseOnAzimuthChange(CompassAzimuthChangeData azimuthData) {
		// Iterates a copy of the list, so a callback may add or remove listeners; such changes
		// take effect from the next update.
		for (CompassAzimuthChangeListener listener :
				new ArrayList<CompassAzimuthChangeListener>(azimuthChangeListenerList)) {
			listener.onAzimuthChange(azimuthData);
		}
	}

	public void removeAzimuthChangeListener(
			CompassAzimuthChangeListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException(
				"Listener cannot be a null reference.");
		}
		azimuthChangeListenerList.remove(listener);
	}

	@Override
	protected void startComponentInstance(Context context) {
		// The internal listener is attached before the base start runs, so it is in place for any
		// reading produced during start. On stop it is detached only after the base stop finishes.
		sensorHandler.setAzimuthChangeListener(sensorOnAzimuthChangeListener);
		super.startComponentInstance(context);
	}

	@Override
	protected void stopComponentInstance() {
		super.stopComponentInstance();
		sensorHandler.setAzimuthChangeListener(null);
	}

}
