/*
 * Static NMEA helpers: one turns a degrees-and-minutes coordinate into decimal degrees, the other
 * tells whether a GSV satellite's PRN is among the PRNs a GSA sentence lists as used in the fix.
 */
package pl.com.norveno.android.libs.gps.commons;

import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;

public final class NmeaHelper {
	
	
	public static double coordNmeaToDouble(double coord) {

		double coordRet = 0;
		if (coord != 0) {
			double min = 0;
			// Integer part of coord/100 gives whole degrees and the rest is minutes, e.g. 5230.5
			// gives 52 + 30.5/60 = 52.5083; zero input returns 0.
			double deg = (int) (coord / 100);
			min = ((coord - deg * 100) / 60);
			coordRet = deg + min;
		}

		return coordRet;
	}
	
	public static boolean isSatFixed(GSV satSentence, GSA fixSentence) {
		boolean isFixed = false;
		if (satSentence == null || fixSentence == null) return isFixed;
		int[] fixedSats = fixSentence.getFixedprns();
		if (fixedSats == null) return isFixed;
		for ( int i=0; i<fixedSats.length; i++) {
			if (satSentence.getPrn() == fixedSats[i]) {
				isFixed = true;
				break;
			}
		}
		return isFixed;
	}
}
