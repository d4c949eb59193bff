/*
 * Starts ObjectIdentificationTool from the toolbar, constructed with false, or from a context
 * touch, constructed with true.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.mapview.MapComponent;

public class ObjectIdentificationToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

	public ObjectIdentificationToolbarItem() {
		super(R.drawable.object_identification, R.string.object_identification_tool_title);
	}
	@Override
	public void startMapTool(MapComponent mapComponent) {
		
		// Each start creates a fresh tool instance and hands it to the map's tool executor.
		ObjectIdentificationTool objectId = new ObjectIdentificationTool(false);
		mapComponent.getToolExecutor().executeCustomTool(objectId);
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		ObjectIdentificationTool objectId = new ObjectIdentificationTool(true);
		// Position info is shown only when executeCustomTool returns true, using the touch point's
		// x and y coordinates.
		if (mapComponent.getToolExecutor().executeCustomTool(objectId)) {
			objectId.showScreenPositionInfo(touchPoint.x, touchPoint.y);
		}
	}
}
