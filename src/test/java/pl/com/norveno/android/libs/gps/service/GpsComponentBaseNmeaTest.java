/*
 * Checks NMEA parsing in GpsComponentBaseNmea and the file replay in GpsComponentMock under
 * Robolectric. One set of valid GGA, GSA, GSV, RMC and VTG sentences is parsed and turned into a
 * packet with position, fix state, PDOP accuracy, speed and satellites. A set of broken sentences
 * must each be rejected and leave the packet without a fix. Both parsing tests initialise the
 * parser from the application resources before parsing any sentence.
 */
package pl.com.norveno.android.libs.gps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;

@RunWith(RobolectricTestRunner.class)
public class GpsComponentBaseNmeaTest {

	private static final String[] SENTENCES = {
			"$GPGGA,123519,5212.000,N,01930.000,E,1,08,0.9,545.4,M,46.9,M,,*4A",
			"$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39",
			"$GPGSV,1,1,04,04,40,083,46,05,17,308,41,09,07,344,39,12,77,156,45*7E",
			"$GPRMC,123519,A,5212.000,N,01930.000,E,022.4,084.4,230394,003.1,W,A*0A",
			"$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K,A*25" };

	/**
	 * An empty anonymous subclass lets the base class's parsing methods be called directly, and
	 * JUnit gives each test a fresh instance.
	 */
	private final GpsComponentBaseNmea component = new GpsComponentBaseNmea() { };

	@Test
	public void sentencesGivePositionFixAccuracyAndSatellites() {
		component.initNmeaParser(RuntimeEnvironment.getApplication().getResources());
		for (String sentence : SENTENCES) {
			assertTrue(sentence, component.parseNmeaSentence(sentence));
		}
		// The SEARCHING state passed in is what the packet keeps when no fix was parsed; here the
		// parsed fix turns it into FIX.
		GpsPacketData data = component.createPacketDataFromNmea(
				new GpsComponentState(GpsComponentStateType.SEARCHING, ""));

		// Latitude and longitude are degrees plus minutes over 60: 5212.000 N is 52 + 12/60 =
		// 52.2, and 01930.000 E is 19 + 30/60 = 19.5.
		assertEquals(52.2, data.latitude, 1e-9);
		assertEquals(19.5, data.longitude, 1e-9);
		assertEquals(545.4, data.altitude, 1e-9);
		assertEquals(GpsComponentStateType.FIX, data.state.stateType);
		assertEquals(2.5, data.accuracy.getValueInPdop(), 1e-9);
		// 10.2 is the VTG speed in km/h, not the 22.4 knots of the RMC sentence.
		assertEquals(10.2f, data.speed, 1e-4);
		// GSV reports four satellites, 04, 05, 09 and 12, and GSA lists each of them as used, so
		// all four count as in the fix; 24 appears only in GSA and adds no entry.
		assertEquals(4, data.deviceSats.size());
		int inFix = 0;
		for (Satellite satellite : data.deviceSats) {
			inFix += satellite.inFix ? 1 : 0;
		}
		assertEquals(4, inFix);
	}

	/** The NMEA file replay started again while it runs is searching again, not stopped. */
	@Test
	public void replayStartedAgainIsSearching() {
		// the replay's reader never runs here
		ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
		GpsComponentMock replay = new GpsComponentMock();
		// The second call comes while the first replay still counts as reading, because its reader
		// never ran.
		replay.startReading();
		replay.startReading();
		assertTrue(replay.isReading());
		assertEquals(GpsComponentStateType.SEARCHING, replay.getState().stateType);
	}

	@Test
	public void brokenSentencesAreRejected() {
		component.initNmeaParser(RuntimeEnvironment.getApplication().getResources());
		// wrong checksum, missing field, not NMEA at all, a bare start of a sentence
		assertFalse(component.parseNmeaSentence("$GPGGA,123519,5212.000,N,01930.000,E,1,08,0.9,545.4,M,46.9,M,,*4B"));
		// This VTG lacks the mode field that follows the km/h speed in the valid set.
		assertFalse(component.parseNmeaSentence("$GPVTG,054.7,T,034.4,M,005.5,N,010.2*2F"));
		assertFalse(component.parseNmeaSentence("Wybrany plik NMEA nie istnieje"));
		assertFalse(component.parseNmeaSentence("$"));
		GpsPacketData data = component.createPacketDataFromNmea(
				new GpsComponentState(GpsComponentStateType.SEARCHING, ""));
		// Nothing was accepted, so the given SEARCHING state and a zero latitude pass through
		// unchanged.
		assertEquals(GpsComponentStateType.SEARCHING, data.state.stateType);
		assertEquals(0, data.latitude, 0);
	}
}
