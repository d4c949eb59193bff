/*
 * Toolbar item that opens the address and forest search dialog from the map toolbar. It adds a new
 * AdressForestSearchDialog fragment to the map view's support fragment manager under the dialog's
 * TAG. A component without a map view fails at once with IllegalStateException.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.support.v4.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

public class AdressForestSearchToolbarItem extends ToolbarItem implements MapToolStarter {
	
	public AdressForestSearchToolbarItem() {
		super(R.drawable.adress_forest_search, R.string.adress_forest_search_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		AdressForestSearchDialog forestSearchDlg = new AdressForestSearchDialog();
		MapView mapView = mapComponent.getMapView();
		if (mapView == null) {
			throw new IllegalStateException("MapView cannot be null reference.");
		}
		FragmentTransaction trans = mapView.getSupportFragmentManager().beginTransaction();
		trans.add(forestSearchDlg, AdressForestSearchDialog.TAG);
		// commitAllowingStateLoss lets the transaction run even after the activity has saved its
		// state, where commit would throw; the added dialog may then be lost on restore.
		trans.commitAllowingStateLoss();
	}

}
