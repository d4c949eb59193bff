/*
 * Treats the stored value as PDOP, shown after a PDOP prefix, and multiplies it by 6 for meters,
 * so PDOP 1.5 gives 9 m.
 */
package pl.com.norveno.android.libs.gps.data;

public class NmeaAccuracy extends GpsAccuracyBase {

	private static final int PDOP_METERS_RATIO = 6;
	private static final String PDOP_PREFIX = "PDOP: ";


	public NmeaAccuracy(double value) {
		super(value);
	}

	public double getValueInMeters() {
		return value*PDOP_METERS_RATIO;
	}

	public String getString() {
		return PDOP_PREFIX + value;
	}
	
	public double getValueInPdop() {
		return value;
	}

}
