package pl.com.norveno.android.libs.gps.data;

/**
 * Exposes one accuracy value as display text, as a PDOP figure and in meters.
 */
public interface GpsAccuracy {
	
	public abstract String getString();
	public abstract double getValueInPdop();
	public abstract double getValueInMeters();

}
