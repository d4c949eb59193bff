/*
 * Opens the address and forest search dialog. When the map view's context is
 * MLasMainExtendedActivity, it first clears that activity's last subarea search selection. It then
 * adds a new AdressForestSearchDialog through the map view's support fragment manager.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.support.v4.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MLasMainExtendedActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.SubareaInfoSearchResultHandler;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

public class MLasLiteAddressForestSearchToolbarItem extends ToolbarItem implements MapToolStarter {

	public MLasLiteAddressForestSearchToolbarItem() {
		super(R.drawable.adress_forest_search, R.string.adress_forest_search_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		// The instanceof check lets the item run in other host activities, where no search
		// selection is cleared.
		if (mapComponent.getMapView().getContext() instanceof MLasMainExtendedActivity) {
			MLasMainExtendedActivity mainExtActivity = (MLasMainExtendedActivity)((MLasMainExtendedActivity)mapComponent.getMapView().getContext());
			SubareaInfoSearchResultHandler subareaSearchHandler = mainExtActivity.getSubareaSearchResultHandler();
			subareaSearchHandler.clearLastSearchSelection();
		}
	    AdressForestSearchDialog dialog = new AdressForestSearchDialog();
		MapView mapView = mapComponent.getMapView();
		// Throws IllegalStateException instead of adding the dialog when no map view is available.
		if (mapView == null) {
			throw new IllegalStateException("MapView cannot be null reference.");
		}
		FragmentTransaction trans = mapView.getSupportFragmentManager().beginTransaction();
        // No dialog already attached under this tag is looked up or removed before this add.
        trans.add(dialog, AdressForestSearchDialog.TAG);
        trans.commitAllowingStateLoss();
	}
}
