/*
 * Value passed to azimuth listeners: the heading in radians and the timestamp of the sensor event.
 */
package pl.com.norveno.android.geo;

public class CompassAzimuthChangeData {
	public final float azimuthInRad;
	public final long timestamp;

	public CompassAzimuthChangeData(float azimuthInRad, long timestamp) {
		super();
		this.azimuthInRad = azimuthInRad;
		this.timestamp = timestamp;
	}
}
