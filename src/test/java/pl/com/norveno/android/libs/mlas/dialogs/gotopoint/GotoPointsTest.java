/*
 * Drives the go-to point list from the main map screen started with map 1: a point is added by
 * WGS84 coordinates, its stored PUWG 1992 coordinates checked, then it is described, hidden,
 * shown, centred and removed. The helpers share the main field, which the test sets before calling
 * them: openList opens the common tools and taps the go-to point toolbar item, shown idles the
 * main looper and returns the dialog of the fragment with a tag, and row builds the first list
 * row.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotopoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.amldata.gotopoint.MLasGotoPoint;
import pl.com.norveno.android.apps.mlaslite.AppStart;
import pl.com.norveno.android.apps.mlaslite.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

@RunWith(AppStart.Device.class)
public class GotoPointsTest {

	/**
	 * Set at the start of the test; openList and shown read it.
	 */
	private MLasLiteMainActivity main;

	/**
	 * The toolbar opens the go-to points; a point added by WGS84 coordinates is stored in
	 * PUWG 1992, described, hidden, shown, centred and removed.
	 */
	@Test
	public void goToPointsFromTheToolbar() throws Exception {
		main = AppStart.startWithMap(1);
		GotoPointMapComponent points = MapComponent.getInstance().getMapViewComponents().getComponent(GotoPointMapComponent.class);
		Dialog list = openList();
		list.findViewById(R.id.goto_point_list_add_point_coords).performClick();
		Dialog coords = shown(GotoPointAddCoordsDialog.TAG);
		((EditText) coords.findViewById(R.id.goto_point_add_coords_wgs84_n)).setText("52");
		((EditText) coords.findViewById(R.id.goto_point_add_coords_wgs84_e)).setText("19");
		((AlertDialog) coords).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 52 N 19 E lies on the central meridian of PUWG 1992, so x is the false easting 500000
		// and y about 459309.2 metres.
		List<MLasGotoPoint> added = points.getGotoPointsList();
		assertEquals(1, added.size());
		assertEquals(500000, added.get(0).geometry.getX(), 0.1);
		assertEquals(459309.2, added.get(0).geometry.getY(), 0.1);

		// Each row call builds a new row view from the adapter, so it reflects the point's current
		// state.
		row(list).findViewById(R.id.goto_point_list_item_edit_description).performClick();
		AlertDialog description = (AlertDialog) shown(GotoPointEditDescriptionDialog.TAG);
		EditText text = (EditText) description.findViewById(R.id.goto_point_edit_dialog_description);
		text.setText("");
		// An empty description disables OK; a non-empty one enables it again.
		assertFalse(description.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		text.setText("Dąb");
		description.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets posted work run before the stored description is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Dąb", points.getGotoPointsList().get(0).description);

		// The point's id is kept to ask the component about visibility after each checkbox change.
		int id = added.get(0).gotoPointId;
		((CheckBox) row(list).findViewById(R.id.goto_point_list_item_visible)).setChecked(false);
		assertFalse(points.isPointVisible(id));
		((CheckBox) row(list).findViewById(R.id.goto_point_list_item_visible)).setChecked(true);
		assertTrue(points.isPointVisible(id));
		// the added point is the selected one: a tap takes the selection off, the next centres it
		View select = row(list).findViewById(R.id.goto_point_list_item_change_selection);
		// Two taps: the first takes the selection off the just-added point, the second centres the
		// map on it.
		select.performClick();
		select.performClick();
		assertEquals(500000, MapComponent.getInstance().getMapCenter().x, 0.1);
		assertEquals(459309.2, MapComponent.getInstance().getMapCenter().y, 0.1);

		// Opens the list anew before removing; the removal waits for confirmation in an alert
		// dialog.
		row(openList()).findViewById(R.id.goto_point_list_item_remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, points.getGotoPointsCount());
	}

	private Dialog openList() {
		main.findViewById(R.id.toolbar_open_close_common_tools).performClick();
		AppStart.clickToolbarItem(main, GotoPointToolbarItem.class);
		return shown(GotoPointListDialog.TAG);
	}

	private Dialog shown(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static View row(Dialog list) {
		ListView rows = (ListView) list.findViewById(R.id.goto_point_list_points);
		// Passing no convertView makes the adapter inflate and bind a new view for position 0.
		return rows.getAdapter().getView(0, null, rows);
	}
}
