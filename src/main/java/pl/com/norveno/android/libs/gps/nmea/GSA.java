package pl.com.norveno.android.libs.gps.nmea;

public class GSA {

	/**
	 * 1 - A, M<br>
	 * 2 - 1,2,3<br>
	 * 3 - puste pola<br>
	 * 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 - PRN (Satellite Vehicle)<br>
	 * 15 - PDOP<br>
	 * 16 - HDOP<br>
	 * 17 - VDOP<br>
	 * 18 - UWAGA! tylko GPGSA.Może to być wysokość anteny 136.3 (nad/pod powierzchnia?) - dla mnie bez znaczenia
	 */

	public final static int NUMBER_OF_SUBSTRINGS = 17;
	/**
	 * Alternate count for sentences carrying the extra trailing field 18.
	 */
	public final static int ALT_NUMBER_OF_SUBSTRINGS = 18;

	public final long dataTime;
	public final char mode;
	public final char fixType;
	/**
	 * Unused PRN slots hold 0; getSatsWithFix counts only non-zero entries.
	 */
	public final int[] fixedprns;
	public final double pdop;
	public final double hdop;
	public final double vdop;
	public final long updateTime;
	
	public GSA(long dataTime, char mode, char fixType, int[] fixedprns,
			double pdop, double hdop, double vdop, long updateTime) {
		super();
		this.dataTime = dataTime;
		this.mode = mode;
		this.fixType = fixType;
		this.fixedprns = fixedprns;
		this.pdop = pdop;
		this.hdop = hdop;
		this.vdop = vdop;
		this.updateTime = updateTime;
	}

	public char getMode() {
		return mode;
	}

	/**
	 * 1 - niedostępny,<br>
	 * 2 - 2D,<br>
	 * 3 - 3D.
	 */
	public char getFixType() {
		return fixType;
	}

	public int[] getFixedprns() {
		return fixedprns;
	}

	/** @return zwraca liczbę satelitów z fixem ! */
	public int getSatsWithFix() {
		int sats = 0;
		for (int i = 0; i < fixedprns.length; i++)
			if (fixedprns[i] != 0)
				sats++;
		return sats;
	}

	public double getPdop() {
		return pdop;
	}

	public double getHdop() {
		return hdop;
	}

	public double getVdop() {
		return vdop;
	}

	public long getUpdateTime() {
		return updateTime;
	}

}
