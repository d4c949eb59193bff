/*
 * Callback invoked with each new compass azimuth reading.
 */
package pl.com.norveno.android.geo;

public interface CompassAzimuthChangeListener {
	void onAzimuthChange(CompassAzimuthChangeData azimuthData);
}
