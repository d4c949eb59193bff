/*
 * Startable compass source that reports whether it initialized and sends azimuth readings to one
 * listener.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.commons.content.StartableComponent;

public interface CompassSensorHandler extends StartableComponent {
	boolean isInitialized();
	void setAzimuthChangeListener(CompassAzimuthChangeListener listener);
}
