/*
 * Checks that an unfinished polygon measurement left in the backup file can be resumed on the map
 * screen. The test writes a triangle to the backup, opens the layer measurement tool and accepts
 * the unfinished measurement dialog. It then waits for the map's navigation animation to end
 * before checking where the map is centred and how many points the drawn polygon has.
 */
package pl.com.norveno.android.libs.mlasextension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.com.norveno.android.apps.mlaslite.AppStart;
import pl.com.norveno.android.apps.mlaslite.activities.MLasLiteMainActivity;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementToolFileBackup;
import pl.com.norveno.android.libs.mlasextension.toolbar.LayerMeasurementToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(AppStart.Device.class)
public class UnfinishedMeasurementTest {

	/**
	 * The layer measurement finds the backup of an unfinished polygon; resumed, the polygon
	 * is shown where it was, each vertex once.
	 */
	@Test
	public void unfinishedPolygonResumesWhereItWas() throws Exception {
		// The map starts with map id 1 before the backup is written, so the backup file's root
		// directory is resolved from a started activity.
		MLasLiteMainActivity main = AppStart.startWithMap(1);
		Geometry triangle = new WKTReader().read("POLYGON((600000 300000, 600400 300000, 600200 300300, 600000 300000))");
		LayerMeasurementToolFileBackup backup = new LayerMeasurementToolFileBackup(new File(
				ContextFileHelper.getRootDir(main, true), main.getString(R.string.measure_backup_file)));
		backup.initFile("3f2a9c1e-0000-4000-8000-000000000002", "pomiar_pol");
		backup.updateGeometry(triangle);
		// Polls at most 200 times, 20 ms apart, idling the main looper between tries, until the
		// file reads back with a geometry. If it never does, the loop just ends and later steps
		// fail instead.
		for (int i = 0; i < 200 && (backup.loadFromFile() == null || backup.loadFromFile().geometry == null); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		main.findViewById(R.id.toolbar_open_close_forest_tools).performClick();
		// With a backup present, choosing the tool is expected to show the unfinished-measurement
		// dialog; if it is absent, the lookup by tag returns null and the next line throws.
		AppStart.clickToolbarItem(main, LayerMeasurementToolbarItem.class);
		DialogFragment unfinished = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(UnfinishedMeasurementDialog.TAG);
		((AlertDialog) unfinished.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MapComponent map = MapComponent.getInstance();
		// Navigation tools animate on the paused looper's clock, so each wait advances it by 20 ms
		// until no navigation tool is running.
		for (int i = 0; i < 200 && map.getToolExecutor().getExecutingNavigationTool() != null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}

		// One pixel's size in map units is the tolerance. The triangle's centroid is (1800600/3,
		// 900300/3) = (600200, 300100).
		double resolution = map.getMapViewSettings().getResolution();
		assertEquals(triangle.getCentroid().getX(), map.getMapCenter().x, resolution);
		assertEquals(triangle.getCentroid().getY(), map.getMapCenter().y, resolution);
		Polygon shown = null;
		TemporalMapLayerCollection layers = map.getTemporalLayers();
		for (int i = 0; i < layers.size(); i++) {
			// The last memory layer whose first row is a polygon wins; if none matches, shown
			// stays null and the final assertion throws.
			if (layers.getLayer(i) instanceof MemoryMapLayer && ((MemoryMapLayer<?, ?>) layers.getLayer(i)).getRowsCount() > 0
					&& ((MemoryMapLayer<?, ?>) layers.getLayer(i)).getGeometry(0) instanceof Polygon) {
				shown = (Polygon) ((MemoryMapLayer<?, ?>) layers.getLayer(i)).getGeometry(0);
			}
		}
		// The closed triangle has 4 points, so a repeated vertex on resume would make the counts
		// differ.
		assertEquals(triangle.getNumPoints(), shown.getNumPoints());
	}
}
