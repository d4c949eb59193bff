package pl.com.norveno.android.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SRSTransformationTest {

	/** Go-to point by WGS84 coordinates: to PUWG 1992 and back, the epsg file registered as at start. */
	@Test
	public void wgs84ToPuwg1992AndBack() {
		SRSTransformation.registerFileFinderIfNeeded(RuntimeEnvironment.getApplication());
		MapPoint pl = new SRSTransformation(SpatialReferenceSystem.WGS84, SpatialReferenceSystem.PL1992)
				.transform(new MapPoint(19, 52));
		// Longitude 19 is the PUWG 1992 central meridian, so x falls on its 500000 false easting.
		assertEquals(500000, pl.x, 0.01);
		assertEquals(459309, pl.y, 1);
		// The same two systems are named by EPSG code here.
		MapPoint wgs = new SRSTransformation(2180, 4326).transform(pl);
		assertEquals(19, wgs.x, 1e-7);
		assertEquals(52, wgs.y, 1e-7);
	}
}
