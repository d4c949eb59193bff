/*
 * Immutable snapshot of one RMC sentence, stamped with the parse time in dataTime, which
 * NmeaParser.getRmc compares against the timeout. Fields are public and final, and the getters
 * return the same objects, so the two Calendar instances are shared with callers.
 */
package pl.com.norveno.android.libs.gps.nmea;

import java.util.Calendar;

public class RMC {
    
	/**
	 * Exact comma count checkSentenceLength demands before an RMC is parsed.
	 */
	public final static int NUMBER_OF_SUBSTRINGS = 12;
	
	public final long dataTime;
	public final Calendar timeoffix;
	public final char status;
	public final double lat;
	public final char latDir;
	public final double lon;
	public final char lonDir;
	public final double speed;
	public final double bearing;
	public final Calendar date;
	public final double magn;
	public final char magnDir;
    
	public RMC(long dataTime, Calendar timeoffix, char status, double lat, char latDir, double lon, char lonDir, double speed, double bearing, Calendar date, double magn, char magnDir){
		this.dataTime = dataTime;
		this.timeoffix = timeoffix;
		this.status = status;
		this.lat = lat;
		this.latDir = latDir;
		this.lon = lon;
		this.lonDir = lonDir;
		this.speed = speed;
		this.bearing = bearing;
		this.date = date;
		this.magn = magn;
		this.magnDir = magnDir;
	}
	
	public Calendar getTimeoffix() {
		return timeoffix;
	}

	public char getStatus() {
		return status;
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

	public double getSpeed() {
		return speed;
	}

	public double getBearing() {
		return bearing;
	}

	public Calendar getDate() {
		return date;
	}

	public double getMagn() {
		return magn;
	}

	public char getMagnDir() {
		return magnDir;
	}
	
	
    
}
