/*
 * Checks that tapping a subarea on the map opens the identification dialog with that subarea as
 * its one group. setUp builds a Sherlock activity and shows a MapView through the MapViewTest
 * helpers, and tearDown releases it. The test writes a polygon into wydz_pol while the database is
 * open read-write, reopens it read-only, loads map 2 again, sets an extent around the polygon, and
 * taps its centre through the identification tool.
 */
package pl.com.norveno.android.libs.mlasextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.MapLoaderTest;
import pl.com.norveno.android.apps.mlaslite.AppStart;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewTest;

/**
 * Object identification on the map screen, set up as MapViewTest does (the components as
 * MLasApplication starts them, a MapView in a Sherlock activity, the map loaded from the meta
 * database, no tile background).
 */
@RunWith(AppStart.Device.class)
public class ObjectIdentificationToolTest {

	private MapView mapView;
	private SherlockFragmentActivity activity;
	private MapComponent mapComponent;

	@Before
	public void setUp() throws Exception {
		mapComponent = MapComponent.getInstance();
		activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		mapView = MapViewTest.showMapView(activity);
	}

	@After
	public void tearDown() throws Exception {
		MapViewTest.release(mapView);
	}


	/**
	 * A tap on a subarea of the map opens the identification dialog holding that subarea
	 * with its attributes.
	 */
	@Test
	public void tapOnSubareaShowsItsAttributes() throws Exception {
		MapViewTest.loadMap(mapView, 2);
		AMLDatabase db = AMLDatabase.getInstance();
		db.openDb(AMLDatabase.OPEN_MODE_READWRITE);
		// A 400 m square from 500300,400300 to 500700,400700 in SRID 2180; the tap below at
		// 500500,400500 is its centre.
		MapLoaderTest.insert(db, "INSERT INTO wydz_pol (guid, map_spec, Geometry) VALUES (?, ?, GeomFromText(?, 2180))", "SO",
				"MULTIPOLYGON(((500300 400300, 500700 400300, 500700 400700, 500300 400700, 500300 400300)))");
		db.openDb(AMLDatabase.OPEN_MODE_READONLY);
		MapViewTest.loadMap(mapView, 2);
		// A 1000 by 1000 m extent that holds the square, so the tapped point is on screen.
		mapComponent.setMapExtent(new MapExtent(500000, 400000, 501000, 401000), true);

		ObjectIdentificationTool tool = new ObjectIdentificationTool(true);
		// The executor must accept the tool for the tap to be handled.
		assertTrue(mapComponent.getToolExecutor().executeCustomTool(tool));
		// showScreenPositionInfo takes screen pixels, so the map point is converted through the
		// current view settings.
		PointF tap = mapComponent.getMapViewSettings().screenCoordsFromMapCoords(500500, 400500);
		tool.showScreenPositionInfo(tap.x, tap.y);
		Fragment dialog = null;
		// The result arrives asynchronously: polls up to 300 times at 20 ms (about 6 s), idling
		// the main looper, until a fragment tagged "dialog" exists.
		for (int i = 0; i < 300 && dialog == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		}
		assertTrue(dialog instanceof IdentifiedObjectsInfoDialog);
		ExpandableListView list = (ExpandableListView) dialog.getView().findViewById(R.id.identification_ExpandableList);
		// One group: the inserted subarea is the only object found at the tapped point.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
	}
}
