/*
 * Immutable snapshot of one VTG sentence: true and magnetic course plus speed in knots and in km,
 * stamped with dataTime for NmeaParser's timeout.
 */
package pl.com.norveno.android.libs.gps.nmea;

public class VTG {

	/**
	 * Nine commas: one after the command and one after each of the first eight fields, unit
	 * letters included.
	 */
	public final static int NUMBER_OF_SUBSTRINGS = 9;

	public final long dataTime;
	public final double bearing;
	public final double magn;
	public final double speedKnots;
	public final double speedKm;
	public final char mode;

	public VTG(long dataTime, double bearing, double magn, double speedKnots, double speedKm, char mode) {
		this.dataTime = dataTime;
		this.bearing = bearing;
		this.magn = magn;
		this.speedKnots = speedKnots;
		this.speedKm = speedKm;
		this.mode = mode;
	}

	public double getBearing() {
		return bearing;
	}

	public double getMagn() {
		return magn;
	}

	public double getSpeedKnots() {
		return speedKnots;
	}

	public double getSpeedKm() {
		return speedKm;
	}

}
