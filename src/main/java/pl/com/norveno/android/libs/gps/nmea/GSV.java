/*
 * Holds one satellite entry from a GSV sentence, flagged as GLONASS or not. GsvList collects these
 * records across the sentences of one group.
 */
package pl.com.norveno.android.libs.gps.nmea;

public class GSV {

	public final static int MIN_NUMBER_OF_SUBSTRINGS = 3;
	/**
	 * 19 equals the 3 header fields plus four satellite groups of NUMBER_OF_SUBSTRINGS_PER_SAT (4)
	 * fields each: 3 + 4 × 4.
	 */
	public final static int MAX_NUMBER_OF_SUBSTRINGS = 19;
	public final static int NUMBER_OF_SUBSTRINGS_PER_SAT = 4;

	public final long dataTime;
	public final int satv;
	public final int prn;
	public final double elevation;
	public final double azimuth;
	public final double snr;
	public final boolean glonass;

	public GSV(long dataTime, int satv, int prn, double elevation,
			   double azimuth, double snr, boolean glonass) {
		super();
		this.dataTime = dataTime;
		this.satv = satv;
		this.prn = prn;
		this.elevation = elevation;
		this.azimuth = azimuth;
		this.snr = snr;
		this.glonass = glonass;
	}

	public int getSatv() {
		return satv;
	}

	public int getPrn() {
		return prn;
	}

	public double getElevation() {
		return elevation;
	}

	public double getAzimuth() {
		return azimuth;
	}

	public double getSnr() {
		return snr;
	}

	public boolean isGlonass() {
		return glonass;
	}
}
