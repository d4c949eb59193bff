/*
 * Treats the stored value as meters, shown with two decimals and an m suffix, and divides it by 6
 * to give PDOP, so 12 m gives PDOP 2.0.
 */
package pl.com.norveno.android.libs.gps.data;

public class LocationAccuracy extends GpsAccuracyBase {

	private static final int PDOP_METERS_RATIO = 6;
	private static final String METERS_APPENDIX = "m";

	public LocationAccuracy(double value) {
		super(value);
	}

	public String getString() {
		return String.format("%.2f", value) + METERS_APPENDIX;
	}

	
	public double getValueInPdop() {
		return value/PDOP_METERS_RATIO;
	}

	
	public double getValueInMeters() {
		return value;
	}

}
