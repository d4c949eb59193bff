/*
 * Removes the current selection. It clears the last subarea search selection held by
 * MLasMainExtendedActivity, when that activity is the host, and then clears the MapComponent's
 * selection layer.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MLasMainExtendedActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.SubareaInfoSearchResultHandler;
import pl.com.norveno.android.mapview.MapComponent;

public class MlasLiteRemoveSelectionToolbarItem extends ToolbarItem implements MapToolStarter {
	public MlasLiteRemoveSelectionToolbarItem() {
		super(R.drawable.remove_selection, R.string.remove_selection_tool_title);
	}
	@Override
	public void startMapTool(MapComponent mapComponent) {
		if (mapComponent.getMapView().getContext() instanceof MLasMainExtendedActivity) {
			MLasMainExtendedActivity mainExtActivity = (MLasMainExtendedActivity) ((MLasMainExtendedActivity) mapComponent.getMapView().getContext());
			SubareaInfoSearchResultHandler subareaSearchHandler = mainExtActivity.getSubareaSearchResultHandler();
			// The search selection is cleared before the map selection, and this step is skipped
			// in other host activities.
			subareaSearchHandler.clearLastSearchSelection();
		}
		mapComponent.getSelectionLayerManager().clearSelection();
	}
}
