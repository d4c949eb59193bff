/*
 * Toolbar item that sets the map extent to the current selection's extent, then redraws the map
 * view; when the selection extent is null it does nothing.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ZoomToSelectionToolbarItem extends ToolbarItem implements MapToolStarter {

	public ZoomToSelectionToolbarItem() {
		super(R.drawable.zoom_to_selection, R.string.zoom_to_selection_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		SelectionLayerManager sm = mapComponent.getSelectionLayerManager();
		MapExtent selextent = sm.getSelectionExtent();
		if (selextent != null) {
			mapComponent.setMapExtent(selextent, true);
			// Tracking is switched off only when localization is enabled, after the extent has
			// been set and before the redraw.
			if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
				mapComponent.getGpsComponent().setTrackingEnabled(false);
			}
			mapComponent.invalidateMapView();
		}
	}

}
