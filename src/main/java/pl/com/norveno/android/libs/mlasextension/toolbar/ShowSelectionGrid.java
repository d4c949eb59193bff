/*
 * Shows the most recent subarea search results by asking the search handler of the host
 * MLasMainExtendedActivity to display them.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MLasMainExtendedActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.SubareaInfoSearchResultHandler;
import pl.com.norveno.android.mapview.MapComponent;

public class ShowSelectionGrid extends ToolbarItem implements MapToolStarter {
	/**
	 * The protected constructor limits creation to this package and subclasses.
	 * MLasLiteToolbarItemListFactory adds the item only when a last search selection exists.
	 */
	protected ShowSelectionGrid() {
		super(R.drawable.forestinfo_resulttable_on, R.string.show_selected_attr_table_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		// The cast is unchecked. isTableAvailable has already confirmed the host type before this
		// item is offered.
		MLasMainExtendedActivity mainExtActivity = (MLasMainExtendedActivity) ((MLasMainExtendedActivity)mapComponent.getMapView().getContext());
		SubareaInfoSearchResultHandler subareaSearchHandler = mainExtActivity.getSubareaSearchResultHandler();
		subareaSearchHandler.showLastSubareaSearchResults();
	}
}
