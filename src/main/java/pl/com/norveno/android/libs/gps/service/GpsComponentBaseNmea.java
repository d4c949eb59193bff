/*
 * Keeps the latest parsed NMEA GGA, GSA, GSV and VTG sentences and turns them into a GpsPacketData
 * snapshot. A subclass calls initNmeaParser first and then feeds lines to parseNmeaSentence.
 * createPacketDataFromNmea may run on another thread. Both methods hold nmeaSync, so a snapshot
 * never sees a set that one parse call has only half updated. A sentence type is replaced only
 * when the parser returns a non-null value for it, so older values stay until a newer sentence of
 * the same type arrives.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixTypes;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.VTG;

public abstract class GpsComponentBaseNmea {

	private static final String TAG = GpsComponentBaseNmea.class.getSimpleName();
	private static final boolean DEBUG = false;
		
	
	// F U R T H E R   D E V E L O P M E N T ---------------------------------------------------
	
	private static final boolean logToFile = false;
	
	// -----------------------------------------------------------------------------------------
	
	private NmeaParser nmeaParser;
	/**
	 * Lock shared by the writer (parseNmeaSentence) and the reader (createPacketDataFromNmea).
	 */
	private Object nmeaSync = new Object();
	
	private GGA gga;
	private GSA gsa;
	private GSV[] gsv;
	private VTG vtg;
	private String lastSentence = "";

	
	protected void initNmeaParser(Resources resources) {
		// Must run before parseNmeaSentence, which uses nmeaParser without a null check.
		nmeaParser = new NmeaParser(resources);
	}
	
	
	protected boolean parseNmeaSentence(String nmeaSentence) {
		
		boolean result = false;
		// Trimming removes line endings and spaces, so " $GPGGA,...\r" is matched as "$GPGGA,...".
		lastSentence = nmeaSentence.trim();
		
		// Lines that do not start with "$" are ignored and the method returns false.
		if(lastSentence.startsWith("$")) {
			if (nmeaParser.parseSentence(lastSentence)) {
				// zsynchronizowany dostêp do wiadomoœci nmea
				synchronized (nmeaSync) {
					
					// Each field is overwritten only by a non-null parse result, so a VTG-only
					// line keeps the earlier GGA position.
					if(nmeaParser.getGga() != null) {
						gga = nmeaParser.getGga();
					}

					if(nmeaParser.getGsa() != null) {
						gsa = nmeaParser.getGsa();
					}

					if(nmeaParser.getGsv() != null) {
						gsv = nmeaParser.getGsv();
					}

					if(nmeaParser.getVtg() != null) {
						vtg = nmeaParser.getVtg();
					}
				}
				result = true;
			}
		
		}
		
		return result;
	}
	
	/**
	 * The state passed in is used while no GSA sentence has arrived, and once reading has stopped
	 * (NOT_SEARCHING); otherwise the GSA fix type decides the state.
	 */
	protected GpsPacketData createPacketDataFromNmea(GpsComponentState state) {
		// Defaults reported for any sentence type not yet received: zero coordinates, accuracy -1,
		// and null speed and bearing.
		double longitude = 0;
		double latitude = 0;
		double altitude = 0;
		GpsAccuracy accuracy = new NmeaAccuracy(-1);
		Float speed = null;
		Float bearing = null;
		
		ArrayList<Satellite> deviceSats = new ArrayList<Satellite>();
		// Stays null, because only device satellites come from NMEA here.
		ArrayList<Satellite> baseSats = null;
		
		
		// zsynchronizowany dostêp do wiadomoœci nmea
		synchronized (nmeaSync) {
			
			// wyciœgnij dane o satelitach i dok³adnoœci odbioru
			if (gsa != null && state.stateType != GpsComponentStateType.NOT_SEARCHING) {
				// getNumericValue turns the fix-type digit character into its int value, for
				// example '3' becomes 3, which is then compared with NO_FIX.id.
				if (Character.getNumericValue(gsa.getFixType()) == NmeaFixTypes.NO_FIX.id) {
					state = new GpsComponentState(GpsComponentStateType.SEARCHING, NmeaFixTypes.NO_FIX.toString());
				}
				else {
					// The same number is mapped back to its NmeaFixTypes name, which becomes the
					// state description.
					state = new GpsComponentState(GpsComponentStateType.FIX, NmeaFixTypes.valueOf(Character.getNumericValue(gsa.getFixType())).toString());	
				}
				// PDOP from the GSA sentence becomes the reported accuracy.
				accuracy = new NmeaAccuracy(gsa.getPdop());
			}
			
			// wyciagnij dane o pozycji
			if (gga != null) {
				longitude = NmeaHelper.coordNmeaToDouble(gga.getLon());
				latitude = NmeaHelper.coordNmeaToDouble(gga.getLat());
				altitude = gga.getAlt();	
			}
			
			// wyciagnij dane o prêdkoœci i kierunku
			if (vtg != null) {
				speed = (float) vtg.getSpeedKm();
				bearing = (float) vtg.getMagn();
			}

			
			// przetwory listê satelit w formacie NMEA na obiekty serwisu
			if (gsv != null) {
				for (int i = 0; i < gsv.length; i++) {
					// A satellite is marked fixed only when a GSA sentence exists and
					// NmeaHelper.isSatFixed finds it among the GSA satellites.
					Satellite gpsSatellite = new Satellite(gsv[i], (gsa != null) ? NmeaHelper.isSatFixed(gsv[i], gsa) : false);
					deviceSats.add(gpsSatellite);
				}
			}
					
		}
		
		// The timestamp is when the packet is built, not the time carried in the sentences.
		long locationTime = new Date().getTime();
		
		return new GpsPacketData(state, longitude, latitude, altitude, accuracy, speed, bearing, deviceSats, baseSats, locationTime);
	}
	
	
	private void nmeaLog(String sentence) {
		try {
			// The file is opened in append mode and closed on every call. An IOException is
			// printed and not rethrown.
			FileWriter f = new FileWriter(new File(Environment.getExternalStorageDirectory(),"nmea.txt"), true);
			f.write(sentence);
			f.flush();
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
