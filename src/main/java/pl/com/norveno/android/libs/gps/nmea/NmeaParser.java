/*
 * Turns NMEA text sentences into GGA, GSA, GSV, RMC, VTG and PLTIT value objects and keeps the
 * latest of each for polling. parseSentence is fed one sentence at a time, directly or through
 * setSentences. It checks the checksum, the comma count and the two-letter talker prefix, then
 * hands a splitter positioned after the command token to the matching parse method, which reads
 * fields strictly in order. GSV and GSA data is gathered across sentences in GsvList and GsaList
 * buffers before it is published. The getters are not pure: GGA, RMC and VTG are dropped once
 * older than the nmea_timeout resource, and getGsa promotes a finished GSA buffer.
 */
package pl.com.norveno.android.libs.gps.nmea;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;

public class NmeaParser {

	private final static String TAG = NmeaParser.class.getSimpleName();
    
	private final static boolean debugMode = false;
    
    private final Resources resources;
    
    /**
     * Latest parsed result per sentence type; each parse replaces it wholesale, and it stays null
     * until the first matching sentence arrives.
     */
    private PLTIT pltit;
    private GGA gga;
    private GSA gsa;
    private GSV[] gsv;
    private RMC rmc;
    private VTG vtg;
    
    /**
     * Per-talker GSV buffers (GP and GL) and one shared GSA buffer collect data spread over
     * several sentences before it reaches gsv and gsa.
     */
    private GsvList tempGpGsv;
    private GsvList tempGlGsv;
    private GsaList tempGsa;
    
    public NmeaParser(Resources resources){
    	this.resources = resources;
    }

	/**
	 * XORs every character between the leading '$' and the first '*' (or the end) and compares the
	 * result, as hex padded to two digits, case-insensitively with the last two characters.
	 * Example: "$AB*03" gives 0x41 ^ 0x42 = 3, padded to "03", which matches. Input without '$' or
	 * shorter than two characters fails, and the checksum must be the very last two characters.
	 */
	private boolean computeChecksum(String in) {
		int checksum = 0;
		if (in.length() < 2) {
			return false;
		}
		String sum = in.substring(in.length() - 2);
		if (in.startsWith("$")) {
			in = in.substring(1, in.length());
			int end = in.indexOf('*');
			if (end == -1) {
				end = in.length();
			}
			for (int i = 0; i < end; i++) {
				checksum ^= in.charAt(i);
			}
			String hexsum = Integer.toHexString(checksum);
			if (hexsum.length() == 1) {
				hexsum = "0" + hexsum;
			}
			if (hexsum.equalsIgnoreCase(sum)) {
				return true;
			}

		}
		return false;
	}
    
    public PLTIT getPltit(){
    	return pltit;
    }
    
    /**
     * Clears a GGA whose dataTime is more than nmea_timeout milliseconds old, so callers get null
     * instead of a stale fix; getRmc and getVtg follow the same rule.
     */
    public GGA getGga(){
    	if(gga != null){
	    	if(getCurrentTime() - gga.dataTime > resources.getInteger(R.integer.nmea_timeout)){
	    		gga = null;
	    	}
    	}
    	return gga;
    }
    
    /**
     * Copies the GSA out of the buffer only once tempGsa.isValid accepts it for the timeout, then
     * drops the buffer so the next GSA sentence starts a new one; until then the previous gsa is
     * returned.
     */
    public GSA getGsa(){
    	if(tempGsa != null){
			if (tempGsa.isValid(resources.getInteger(R.integer.nmea_timeout))) {
				gsa = tempGsa.getGsa();
				tempGsa = null;
			}
		}
    	return gsa;
    }
    
    public GSV[] getGsv(){
    	return gsv;
    }
    
    public RMC getRmc(){
    	if(rmc != null){
	    	if(getCurrentTime() - rmc.dataTime > resources.getInteger(R.integer.nmea_timeout)){
	    		rmc = null;
	    	}
    	}
    	return rmc;
    }
    
    public VTG getVtg(){
    	if(vtg != null){
	    	if(getCurrentTime() - vtg.dataTime > resources.getInteger(R.integer.nmea_timeout)){
	    		vtg = null;
	    	}
    	}
    	return vtg;
    }
    
    /**
     * Parses in list order, so for each type the last accepted sentence wins; per-sentence results
     * are discarded.
     */
    public void setSentences(List<String> Sentences){
    	for (int i = 0; i < Sentences.size(); i++) {
    		parseSentence(Sentences.get(i));
        }
    }
    
    /**
     * Normalises one field: when it carries the checksum, the last three characters ("*XX") are
     * cut, and an empty field or "nan" in any case becomes "0". Example: "W*6A" gives "W", ""
     * gives "0", "*6A" gives "0". Callers rely on this so Double.valueOf and charAt(0) always get
     * a value; an empty direction letter reads as '0'.
     */
    private String getValueString(String s){
    	String temp = s;
    	if (temp.length() != 0) {
    		if (s.contains("*")) {
				temp = s.substring(0, s.length() - 3);
			}
			if (StringUtils.isNullOrEmpty(temp)) {
				temp = "0";
			}
			if (temp.equals("")) {
				temp = "0";
			}
			if (temp.toLowerCase(Locale.ENGLISH).equals("nan")) {
				temp = "0";
			}
		} else {
			temp = "0";
		}
    	return temp;
    }
    
    /**
     * Same normalisation as getValueString, then Integer.valueOf, which throws
     * NumberFormatException for text such as "12.5".
     */
    private int getValueInt(String s) {
    	String temp = s;
		if (temp.length() != 0) {
			if (s.contains("*")) {
				temp = s.substring(0, s.length() - 3);
			}
			if (StringUtils.isNullOrEmpty(temp)) {
				temp = "0";
			}
			if (temp.equals("")) {
				temp = "0";
			}
			if (temp.toLowerCase(Locale.ENGLISH).equals("nan")) {
				temp = "0";
			}
		} else {
			temp = "0";
		}
		return Integer.valueOf(temp);
	}
    
    /**
     * Returns true only when the checksum, comma count and talker pass and the command ends with a
     * handled type. A checksum failure is logged, other rejections just return false, and a
     * NumberFormatException from a parse method reaches the caller.
     */
    public boolean parseSentence(String sentence){
		TextUtils.SimpleStringSplitter splitter;
		boolean result = false;
		if (computeChecksum(sentence)) {
			if (checkSentenceLength(sentence)) {
				splitter = new TextUtils.SimpleStringSplitter(',');
				// Dropping the '$' makes the first token the command, e.g. "GPGGA", whose first
				// two letters are the talker; for "PLTIT" that is "PL".
				splitter.setString(sentence.substring(1));
				String command = splitter.next();
				String talkerIdString = command.substring(0, 2);
				if(talkerSupported(talkerIdString)){
					TalkerIdentificator talkerId = TalkerIdentificator.getTalkerIdByName(talkerIdString);
					// Types are matched by suffix, so a GGA, RMC or VTG from any supported talker
					// overwrites the same slot.
					if (command.endsWith("GGA")) {
						parseGga(splitter);
					} else if (command.endsWith("GSA")) {
						parseGsa(splitter, talkerId);
					} else if (command.endsWith("GSV")) {
						parseGsv(splitter, talkerId);
					} else if (command.endsWith("RMC")) {
						parseRmc(splitter);
					} else if (command.endsWith("VTG")) {
						parseVtg(splitter);
					} else if (command.equals("PLTIT")) {
						parsePltit(splitter);
					} else {
						return result;
					}
					result = true;
				}
			}
		} else {
			Log.e(TAG, "Checksum error at: " + sentence);
		}
		return result;
	}
    
	private boolean talkerSupported(String talkerIdentificator) {
		boolean result = false;
		for(TalkerIdentificator ti : TalkerIdentificator.values()){
			if(ti.toString().equals(talkerIdentificator)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Counts every comma in the whole sentence and requires the exact count for its type: 14 for
	 * GGA, 17 or 18 for GSA, the GSV rule below, and each class's NUMBER_OF_SUBSTRINGS for RMC,
	 * VTG and PLTIT. An unknown command returns false without logging; a wrong count or a sentence
	 * without commas is logged.
	 */
	private boolean checkSentenceLength(String sentence){
		if(sentence.length() > 1) {
			if(sentence.indexOf(",") != -1){
				int occurences = StringUtils.countOccurrences(sentence, ',');
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
				splitter.setString(sentence.substring(1));
				String command = splitter.next();
				if(command.endsWith("GGA")){
					if(14 == occurences) return true;
				} else if (command.endsWith("GSA")){
					if(17 == occurences || 18 == occurences) return true;
				} else if (command.endsWith("GSV")){
					if(isGSVsentenceCorrect(occurences)) return true;
				} else if (command.endsWith("RMC")){
					if(RMC.NUMBER_OF_SUBSTRINGS == occurences) return true;
				}else if (command.endsWith("VTG")){
					if(VTG.NUMBER_OF_SUBSTRINGS == occurences) return true;
				} else if(command.equals("PLTIT")) {
					if(PLTIT.NUMBER_OF_SUBSTRINGS == occurences) return true;
				} else {
					return false;
				}
			}
		}
		Log.e(TAG, "Sentence length error at: " + sentence);
		return false;
	}

	/**
	 * Example from the sample above parseGsv: 4 header commas plus 6 satellites give 27 commas; 27
	 * - 3 = 24, a multiple of 4.
	 */
	private boolean isGSVsentenceCorrect(int occurences) {
		
		/*
		 After the three header commas, every satellite takes four fields,
		 so the remaining comma count has to be a multiple of four.
		*/
		
		int values = occurences - 3; 
		if(values % 4 == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only "HV" messages are stored; the previous pltit is replaced before the eight value and
	 * unit fields are read, while any other message leaves the old pltit in place.
	 */
	private void parsePltit(TextUtils.SimpleStringSplitter splitter){
		String message = getValueString(splitter.next());
		if(message.trim().equals("HV")){
			pltit = new PLTIT();
			pltit.setMessage("HV");
		}
		else
			return;
		
		pltit.setDistance(Double.valueOf(getValueString(splitter.next())));
		pltit.setDistanceUnit(getValueString(splitter.next()).charAt(0));
		pltit.setAzimuth(Double.valueOf(getValueString(splitter.next())));
		pltit.setAzimuthUnit(getValueString(splitter.next()).charAt(0));
		pltit.setInclination(Double.valueOf(getValueString(splitter.next())));
		pltit.setInclinationUnit(getValueString(splitter.next()).charAt(0));
		pltit.setSlope(Double.valueOf(getValueString(splitter.next())));
		pltit.setSlopeUnit(getValueString(splitter.next()).charAt(0));
	}

	/**
	 * The unread fields between values are the unit letters; the splitter is positional, so the
	 * read order must match the sentence exactly.
	 */
	private void parseVtg(TextUtils.SimpleStringSplitter splitter) {
		double bearing = Double.valueOf(getValueString(splitter.next()));
		splitter.next();
		double magn = Double.valueOf(getValueString(splitter.next()));
		splitter.next();
		double speedKnots = Double.valueOf(getValueString(splitter.next()));
		splitter.next();
		double speedKm = Double.valueOf(getValueString(splitter.next()));
		splitter.next();
		char mode = getValueString(splitter.next()).charAt(0);
		
		vtg = new VTG(getCurrentTime(), bearing, magn, speedKnots, speedKm, mode);
	}

	/**
	 * Reads eleven fields in order; checkSentenceLength has already required 12 commas, so the
	 * field after magnDir is left unread.
	 */
	private void parseRmc(TextUtils.SimpleStringSplitter splitter) {
		Calendar timeoffix = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		String s;
		
		s = getValueString(splitter.next());
		// Time is hhmmss with an optional fraction. Example: "123519" or "123519.00" gives 12, 35,
		// 19. Shorter text leaves only the date part set to 0, 0, 0.
		if (s.length() >= 6) {
			timeoffix.set(0, 0, 0, getValueInt(s.substring(0, 2)),
					getValueInt(s.substring(2, 4)),
					getValueInt(s.substring(4, 6)));
		} else {
			timeoffix.set(0, 0, 0);
		}
		
		char status = getValueString(splitter.next()).charAt(0);
		double lat = Double.valueOf(getValueString(splitter.next()));
		char latDir = getValueString(splitter.next()).charAt(0);
		double lon = Double.valueOf(getValueString(splitter.next()));
		char lonDir = getValueString(splitter.next()).charAt(0);
		double speed = Double.valueOf(getValueString(splitter.next()));
		double bearing = Double.valueOf(getValueString(splitter.next()));
		
		s = getValueString(splitter.next());
		if (s.length() >= 6) {
			date.set(getValueInt(s.substring(4, 6)),
					getValueInt(s.substring(2, 4)),
					getValueInt(s.substring(0, 2)));
		} else {
			date.set(0, 0, 0);
		}
		double magn = Double.valueOf(getValueString(splitter.next()));
		char magnDir = getValueString(splitter.next()).charAt(0);
		
		rmc = new RMC(getCurrentTime(), timeoffix, status, lat, latDir, lon, lonDir, speed, bearing, date, magn, magnDir);
	}

	//GSV format: $GPGSV,1,1,06, 01,01,089,11, 02,11,124,15, 03,50,239,17, 04,39,282,18, 05,35,170,21, 06,44,330,18*67\r\n
	private void parseGsv(TextUtils.SimpleStringSplitter splitter, TalkerIdentificator talkerId) {
		int totalSentences = getValueInt(splitter.next());
		int numberOfSentence = getValueInt(splitter.next());
		switch (talkerId) {
		case GP: {
			if (tempGpGsv != null) {
				if (tempGpGsv.numberOfSentences == totalSentences
						&& tempGpGsv
								.getNumberOfLastSentence() == numberOfSentence - 1) {
					if (tempGpGsv
							.getNumberOfLastSentence() == tempGpGsv.numberOfSentences
							&& numberOfSentence == 1) {
						tempGpGsv = new GsvList(totalSentences);
					}
				} else {
					tempGpGsv = new GsvList(totalSentences);
				}
			} else {
				tempGpGsv = new GsvList(totalSentences);
			}
			break;
		}
		case GL:
			if (tempGlGsv != null) {
				if (tempGlGsv.numberOfSentences == totalSentences
						&& tempGlGsv
								.getNumberOfLastSentence() == numberOfSentence - 1) {
					if (tempGlGsv
							.getNumberOfLastSentence() == tempGlGsv.numberOfSentences
							&& numberOfSentence == 1) {
						tempGlGsv = new GsvList(totalSentences);
					}
				} else {
					tempGlGsv = new GsvList(totalSentences);
				}
			} else {
				tempGlGsv = new GsvList(totalSentences);
			}
			break;
		default:
			return;
		}
		// satInV is the satellites-in-view field copied into each GSV; the loop then consumes
		// satellites four fields at a time, which the comma check makes possible.
		int satInV = Integer.valueOf(getValueString(splitter.next()));
		while (splitter.hasNext()) {
			String t = getValueString(splitter.next());
			// An empty PRN field also reads as "0" after getValueString, so it is skipped the same
			// way.
			if (!t.equals("0")) {
				int prn = Integer.valueOf(getValueString(t));
				double elevation = Double.valueOf(getValueString(splitter
						.next()));
				double azimuth = Double.valueOf(getValueString(splitter.next()));
				double snr = Double.valueOf(getValueString(splitter.next()));

				GSV gsvSingle = new GSV(getCurrentTime(), satInV, prn,
						elevation, azimuth, snr, isSatelliteGlonass(prn));
				if (talkerId.equals(TalkerIdentificator.GP)) {
					tempGpGsv.addGsv(gsvSingle, numberOfSentence,
							getCurrentTime());
				} else if (talkerId.equals(TalkerIdentificator.GL)) {
					tempGlGsv.addGsv(gsvSingle, numberOfSentence,
							getCurrentTime());
				}
			} else {
				// A satellite entry with PRN 0 is skipped together with
				// its remaining three values
				for (int i = 0; i < 3; i++) {
					splitter.next();
				}
			}
		}

		// Rebuilt after every GSV sentence, so gsv reflects whichever buffers are valid at that
		// moment.
		gsv = prepareGsvArray();

	}

	/**
	 * Merges GP then GL satellites, each only when its buffer passes isValid for the timeout; with
	 * neither valid the result is an empty array, not null.
	 */
	private GSV[] prepareGsvArray() {
		ArrayList<GSV> sattelites = new ArrayList<GSV>();

		if (tempGpGsv != null) {
			if (tempGpGsv.isValid(resources
					.getInteger(R.integer.nmea_timeout))) {
				sattelites.addAll(tempGpGsv.getGsvList());
			}
		}
		if (tempGlGsv != null) {
			if (tempGlGsv.isValid(resources
					.getInteger(R.integer.nmea_timeout))) {
				sattelites.addAll(tempGlGsv.getGsvList());
			}
		}

		return sattelites.toArray(new GSV[sattelites.size()]);
	}

	/**
	 * Returns true only for a PRN inside the glonass_min_prn..glonass_max_prn resource range;
	 * every other PRN, inside the GPS range or not, gives false.
	 */
	private boolean isSatelliteGlonass(int prn) {
		boolean result = false;
		if (prn >= resources.getInteger(R.integer.glonass_min_prn)
				&& prn <= resources.getInteger(R.integer.glonass_max_prn)) {
			result = true;
		} else if (prn >= resources.getInteger(R.integer.gps_min_prn)
				&& prn <= resources.getInteger(R.integer.gps_max_prn)) {
			result = false;
		}

		return result;
	}

	private void parseGsa(TextUtils.SimpleStringSplitter splitter,
			TalkerIdentificator talkerId) {
		// Reads mode, fix type, exactly twelve satellite slots (empty slots become 0) and the
		// three DOP values, then appends the GSA, tagged with talkerId, to the buffer shared by
		// all talkers; getGsa later publishes it.
		final long updateTime = new Date().getTime();
		final int[] satellites = new int[12];
		final char mode = getValueString(splitter.next()).charAt(0);
		final char fixType = getValueString(splitter.next()).charAt(0);
		for (int j = 0; j < satellites.length; j++) {
			satellites[j] = Integer.valueOf(getValueString(splitter.next()));
		}

		final double pdop = Double.valueOf(getValueString(splitter.next()));
		final double hdop = Double.valueOf(getValueString(splitter.next()));
		final double vdop = Double.valueOf(getValueString(splitter.next()));

		/*
		 * GSA sentences come with either 17 or 18 commas; the optional
		 * trailing field is skipped so both forms are handled.
		 */
		if (splitter.hasNext()) {
			splitter.next();
		}

		if (tempGsa == null) {
			tempGsa = new GsaList();
		}

		GSA newGsa = new GSA(getCurrentTime(), mode, fixType, satellites,
				pdop, hdop, vdop, updateTime);

		tempGsa.addGsa(newGsa, talkerId, getCurrentTime());
	}

	private void parseGga(TextUtils.SimpleStringSplitter splitter) {
		final long updateTime = new Date().getTime();
		String s;
		Calendar timeoffix = Calendar.getInstance();
		
		s = getValueString(splitter.next());
		if (s.length() > 1) {
			timeoffix.set(0, 0, 0, getValueInt(s.substring(0, 2)),
					getValueInt(s.substring(2, 4)),
					getValueInt(s.substring(4, 6)));
		} else {
			timeoffix.set(0, 0, 0);
		}
		
		double lat = Double.valueOf(getValueString(splitter.next()));
		char latDir = getValueString(splitter.next()).charAt(0);
		double lon = Double.valueOf(getValueString(splitter.next()));
		char lonDir = getValueString(splitter.next()).charAt(0);		
		int fixQuality = Integer.valueOf(getValueString(splitter.next()));
		int nbSat = Integer.valueOf(getValueString(splitter.next()));		
		double hdop = Double.valueOf(getValueString(splitter.next()));
		double alt = Double.valueOf(getValueString(splitter.next()));
		// Skips the altitude unit field; fields after geoAlt are not read.
		splitter.next();
		double geoAlt = Double.valueOf(getValueString(splitter.next()));
		gga = new GGA(getCurrentTime(), timeoffix, lat, latDir, lon, lonDir, fixQuality, nbSat, hdop, alt, geoAlt, updateTime);
	}

	/**
	 * Wall-clock milliseconds; stamps dataTime on new objects and is the reference for every
	 * timeout check.
	 */
	private long getCurrentTime() {
		return System.currentTimeMillis();
	}
    
}
