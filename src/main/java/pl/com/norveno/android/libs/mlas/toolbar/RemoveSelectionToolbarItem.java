/*
 * Map toolbar item whose start clears the selection through the map component's selection layer
 * manager; it has no context-ring action.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class RemoveSelectionToolbarItem extends ToolbarItem implements
        MapToolStarter {

    public RemoveSelectionToolbarItem() {
        super(R.drawable.remove_selection, R.string.remove_selection_tool_title);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        mapComponent.getSelectionLayerManager().clearSelection();
    }

}
