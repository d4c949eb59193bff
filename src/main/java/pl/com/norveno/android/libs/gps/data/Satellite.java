/*
 * Immutable record of one satellite's azimuth, elevation, PRN, signal-to-noise ratio and whether
 * it was used in the fix. It can be built from raw values, from Android's GpsSatellite, or from an
 * NMEA GSV sentence. A GSV sentence carries no fix flag, so in that case the caller supplies it,
 * for instance from NmeaHelper.isSatFixed with a matching GSA sentence.
 */
package pl.com.norveno.android.libs.gps.data;

import android.location.GpsSatellite;

import pl.com.norveno.android.libs.gps.nmea.GSV;

public class Satellite {

	public final Float azimuth;
	public final Float elevation;
	public final Integer prn;
	public final Float snr;
	public final boolean inFix;
	
	public Satellite(Float azimuth, Float elevation, Integer prn, Float snr, boolean inFix) {
		super();
		this.azimuth = azimuth;
		this.elevation = elevation;
		this.prn = prn;
		this.snr = snr;
		this.inFix = inFix;
	}
	
	public Satellite(GpsSatellite androidLocationGpsSatellite) {
		 this.azimuth = androidLocationGpsSatellite.getAzimuth();
		 this.elevation = androidLocationGpsSatellite.getElevation();
		 this.prn = androidLocationGpsSatellite.getPrn();
		 this.snr = androidLocationGpsSatellite.getSnr();
		 this.inFix = androidLocationGpsSatellite.usedInFix();
	}
	
	public Satellite(GSV gpgsvSentence, boolean usedInFix) {
		 // GSV values are cast to float, then autoboxed into the Float fields.
		 this.azimuth = (float) gpgsvSentence.getAzimuth();
		 this.elevation = (float) gpgsvSentence.getElevation();
		 this.prn = gpgsvSentence.getPrn();
		 this.snr = (float) gpgsvSentence.getSnr();
		 this.inFix = usedInFix;
	}

}
