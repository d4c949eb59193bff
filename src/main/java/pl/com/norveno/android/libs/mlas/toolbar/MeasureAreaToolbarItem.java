/*
 * Toolbar item that starts a MeasureMapTool in area mode through the map component's tool
 * executor. The map toolbar start only runs the tool; the context ring start also passes the
 * long-pressed screen point to it.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.MeasureMapTool;

public class MeasureAreaToolbarItem extends ToolbarItem implements
        ContextToolStarter, MapToolStarter {

    public MeasureAreaToolbarItem() {
        super(R.drawable.measure_area, R.string.measure_area_tool_title);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        MeasureMapTool measureMapTool = new MeasureMapTool(
                MeasureMapTool.OperationMode.MEASURE_AREA);
        mapComponent.getToolExecutor().executeCustomTool(measureMapTool);
    }

    @Override
    public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
        MeasureMapTool measureMapTool = new MeasureMapTool(
                MeasureMapTool.OperationMode.MEASURE_AREA);
        // A new tool is built on each start; the touch point is added only when executeCustomTool
        // returns true, so a tool the executor does not run gets no coordinate.
        if (mapComponent.getToolExecutor().executeCustomTool(measureMapTool)) {
            measureMapTool.addMeasureScreenCoord(touchPoint.x, touchPoint.y);
        }
    }

}
