/*
 * Toolbar item for goto points with two entry points. From the context ring it looks up the map's
 * GotoPointMapComponent and adds the long-pressed screen point there and selects it. From the map
 * toolbar it shows the goto point list dialog through ShowGotoPointListDialogCommand on the map
 * view's fragment manager.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowGotoPointListDialogCommand;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

public class GotoPointToolbarItem extends ToolbarItem implements
        ContextToolStarter, MapToolStarter {

    public GotoPointToolbarItem() {
        super(R.drawable.goto_point, R.string.goto_toolbar_item_title);
    }
    
    @Override
    public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
        GotoPointMapComponent gotoPointComponent = mapComponent.getMapViewComponents().getComponent(GotoPointMapComponent.class);
        boolean success = gotoPointComponent.addScreenPointAndSelect(touchPoint.x, touchPoint.y);
        if (success) {
        }
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        new ShowGotoPointListDialogCommand(mapComponent.getMapView().getSupportFragmentManager()).executeCommand();
    }

}
