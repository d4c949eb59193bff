/*
 * Same flow as the area item but with MEASURE_LINE mode: the map toolbar start only runs the tool
 * through the executor, while the context start also adds the long-pressed point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.MeasureMapTool;

public class MeasureLineToolbarItem extends ToolbarItem implements
        ContextToolStarter, MapToolStarter {

    public MeasureLineToolbarItem() {
        super(R.drawable.measure_line, R.string.measure_line_tool_title);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        MeasureMapTool measureMapTool = new MeasureMapTool(
                MeasureMapTool.OperationMode.MEASURE_LINE);
        // The executor's boolean result is not needed here, as no point is added.
        mapComponent.getToolExecutor().executeCustomTool(
                measureMapTool);
    }

    @Override
    public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
        MeasureMapTool measureMapTool = new MeasureMapTool(
                MeasureMapTool.OperationMode.MEASURE_LINE);
        // executeCustomTool must return true before the touch coordinates go to the tool;
        // otherwise the new tool is left unused.
        if (mapComponent.getToolExecutor().executeCustomTool(measureMapTool)) {
            measureMapTool.addMeasureScreenCoord(touchPoint.x, touchPoint.y);
        }
    }    
    
}
