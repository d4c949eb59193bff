/*
 * Lazily created singleton factory behind a synchronized getter. Each create call returns a new
 * handler backed by the orientation sensor, and the protected constructor allows subclassing.
 */
package pl.com.norveno.android.geo;

public class CompassSensorHandlerFactory {
	private static CompassSensorHandlerFactory instance = null;

	protected CompassSensorHandlerFactory() {
		super();
	}

	public synchronized static CompassSensorHandlerFactory getInstance() {
		if (instance == null) {
			instance = new CompassSensorHandlerFactory();
		}
		return instance;
	}

	public CompassSensorHandler create() {
		return new CompassOrientationSensorHandler();
	}
}
