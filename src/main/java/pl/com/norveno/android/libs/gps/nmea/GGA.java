/*
 * Holds one parsed GGA position fix as immutable public fields, together with two caller-supplied
 * timestamps, dataTime and updateTime. NUMBER_OF_SUBSTRINGS is the field count that parsing code
 * in this package can check a sentence against.
 */
package pl.com.norveno.android.libs.gps.nmea;

import java.util.Calendar;

/**
 * 1 - czas UTC<br>
 * 2 - szerokość<br>
 * 3 - szerokość północ/południe<br>
 * 4 - długość<br>
 * 5 - długość wschód/zachód<br>
 * 6 - jakość fiksu 1 - GPS, 2 - DGPS<br>
 * 7 - Liczba satelitów<br>
 * 8 - HDOP<br>
 * 9 - wysokość nad geoidą<br>
 * meters<br>
 * 10 - Różnica między elipsoidą światową a geoidą<br>
 * 11 - Jednostka meters<br>
 * $GPGGA,101850.00,5227.31426,N,01632.42075,E,2,06,2.30,162.1,M,41.0,M,0.0,0000*41
 */
public class GGA {

	public final static int NUMBER_OF_SUBSTRINGS = 14;

	public final long dataTime;
	/**
	 * The constructor stores this Calendar reference without copying it, and the getter returns
	 * the same object, so any change a caller makes is seen by every holder.
	 */
	public final Calendar timeoffix;
	public final double lat;
	/**
	 * Holds the hemisphere letter as it appears in the sentence, for example 'N' in the sample.
	 * lat is a separate field, so its sign does not show the hemisphere.
	 */
	public final char latDir;
	public final double lon;
	public final char lonDir;
	public final int fixquality;
	public final int nbSat;
	public final double hdop;
	public final double alt;
	public final double geoAlt;
	public final long updateTime;

	public GGA(long dataTime, Calendar timeoffix, double lat, char latDir,
			double lon, char lonDir, int fixquality, int nbSat, double hdop,
			double alt, double geoAlt, long updateTime) {
		super();
		this.dataTime = dataTime;
		this.timeoffix = timeoffix;
		this.lat = lat;
		this.latDir = latDir;
		this.lon = lon;
		this.lonDir = lonDir;
		this.fixquality = fixquality;
		this.nbSat = nbSat;
		this.hdop = hdop;
		this.alt = alt;
		this.geoAlt = geoAlt;
		this.updateTime = updateTime;
	}

	public Calendar getTimeoffix() {
		return timeoffix;
	}

	public double getLat() {
		return lat;
	}

	public char getLatDir() {
		return latDir;
	}

	public double getLon() {
		return lon;
	}

	public char getLonDir() {
		return lonDir;
	}

	public int getFixQuality() {
		return fixquality;
	}

	public int getNbSat() {
		return nbSat;
	}

	public double getHdop() {
		return hdop;
	}

	public double getAlt() {
		return alt;
	}

	public double getGeoAlt() {
		return geoAlt;
	}

	public long getUpdateTime() {
		return updateTime;
	}

}
