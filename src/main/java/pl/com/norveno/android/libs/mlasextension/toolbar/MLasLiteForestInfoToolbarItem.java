/*
 * Launches MLasLiteForestInfoTool: from the toolbar with false, and from a context touch with
 * true. In the touch case, info for the touch point's screen coordinates is shown only if the
 * executor accepts the tool.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ForestObjectInfoToolbarItem;
import pl.com.norveno.android.libs.mlasextension.maptools.MLasLiteForestInfoTool;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasLiteForestInfoToolbarItem extends ForestObjectInfoToolbarItem {

	@Override
	public void startMapTool(MapComponent mapComponent) {
		MLasLiteForestInfoTool forestInfoTool = new MLasLiteForestInfoTool(false);
		mapComponent.getToolExecutor().executeCustomTool(forestInfoTool);
	}
	
	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		MLasLiteForestInfoTool forestInfoTool = new MLasLiteForestInfoTool(true);
		if (mapComponent.getToolExecutor().executeCustomTool(forestInfoTool)) {
		  forestInfoTool.showScreenPositionInfo(touchPoint.x, touchPoint.y);
		}
	}
}
