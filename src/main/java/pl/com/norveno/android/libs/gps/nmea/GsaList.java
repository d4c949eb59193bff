package pl.com.norveno.android.libs.gps.nmea;

import java.util.ArrayList;
import java.util.List;

/**
 * Gdy receiver znajduje na niebie i GPS i GLONASS, to pierwszy otrzymany GSA zawiera informacje o satelitach GPS, a
 * drugi otrzymany GSA o satelitach GLONASS. Jesli signal przerywa, to pojawia się tylko pierwszy, lub tylko drugi GSA.
 * W przypadku, gdy system pracuje wylacznie w trybie GPS lub wylacznie w trybie GLONASS, to otrzymywane są normalne
 * komunikaty GSA (nie posiadające fragmentu GN) Na podstawie doswiadczalnie sprawdzonych wlaściwości receivera Foxtex
 * BT-960: 1. W przypadku pracy na obu systemach pierwszy w kolejnosci nmea wysylane jest ramka z prefiksem GN 2. PRN
 * satellities: GPS [1 - 32], SBAS [33-64]; GLONASS [65-96] 3. W przypadku, gdy w sygnale GPS pojawiają się problemy,
 * satelity systemu GLONASS nadal idą z poprawnym fixem 4. Jesli w sygnale GLONASS nagle pojawiają się problemy, a GPS
 * pracuje normalnie, to satelity systemu GLONASS niekoniecznie przechodzą na fix 3D. Wysokość jak i wektory
 * tranformacji współrzednych mogą przeskakiwać . 5. Foxtex BT-960 ma problemy ze wskazaniem PDOP, HDOP i VDOP. Wartości
 * te są zupełnie nierealistyczne.
 */
public class GsaList {

	/**
	 * Holds the GSA sentences of one epoch: one for GP, two (GPS then GLONASS) for GN.
	 */
	private List<GSA> gsaList = new ArrayList<GSA>();

	// końcowy czas wstawienia ostatniego GSA do listy
	private long listTime;
	private TalkerIdentificator talkerId;

	/**
	 * The talker id and time of the latest add decide how getGsa and isValid read the list.
	 */
	public void addGsa(GSA gsa, TalkerIdentificator talkerId, long listTime) {
		gsaList.add(gsa);
		this.talkerId = talkerId;
		this.listTime = listTime;
	}

	/**
	 * For GN, requires two entries; call only after isValid returns true, or get(1) throws.
	 */
	public GSA getGsa() {
		if (gsaList == null || gsaList.size() == 0) {
			return null;
		} else if (talkerId.equals(TalkerIdentificator.GN)) {
			// utworzenie nowego GSA, ktory zawiera przefixowane satelity
			// z poprzedniego GSA dla GPS i GLONASS
			int[] phredPrn = new int[gsaList.get(0).getFixedprns().length
					+ gsaList.get(1).getFixedprns().length];
			int i = 0;
			for (int prn : gsaList.get(0).getFixedprns()) {
				phredPrn[i] = prn;
				i++;
			}
			for (int prn : gsaList.get(1).getFixedprns()) {
				phredPrn[i] = prn;
				i++;
			}
			// GN to infobzie złączenie GP i GL, więc dla uproszczenia
			// założymy, że albo DOP bazuje na połączeniu obu systemów, albo
			// ze jest to DOP z GP - bez względu na to wynik wykorzystany w
			// GUI jest relatywnie ten sam - interesuje nas bardziej liczba i
			// jakosc systemu
			GSA firstGsa = gsaList.get(0);
			return new GSA(firstGsa.dataTime, firstGsa.getMode(),
					firstGsa.getFixType(), phredPrn, firstGsa.getPdop(),
					firstGsa.getHdop(), firstGsa.getVdop(),
					firstGsa.getUpdateTime());
		} else if (talkerId.equals(TalkerIdentificator.GP)) {
			return gsaList.get(0);
		}
		return null;
	}

	/**
	 * Clears the list once stale past timeout, so a new epoch starts empty; a talker other than GP
	 * or GN is never valid.
	 */
	public boolean isValid(long timeout) {
		if (gsaList == null)
			return false;
		else if (System.currentTimeMillis() - listTime > timeout) {
			gsaList.clear();
			return false;
		} else if (talkerId.equals(TalkerIdentificator.GN) && gsaList.size() == 2)
			return true;
		else if (talkerId.equals(TalkerIdentificator.GP) && gsaList.size() > 0)
			return true;
		return false;
	}

}
