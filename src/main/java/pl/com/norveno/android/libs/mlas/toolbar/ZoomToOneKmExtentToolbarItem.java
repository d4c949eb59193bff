/*
 * Toolbar item that passes the x and y of a touch point to the map component's
 * zoomToOneKilometerExtent. It is a ContextToolStarter rather than a MapToolStarter, so it is
 * started with that point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ZoomToOneKmExtentToolbarItem extends ToolbarItem implements ContextToolStarter {

	public ZoomToOneKmExtentToolbarItem() {
		super(R.drawable.zoom_to_1km_extent, R.string.zoom_to_1km_extent);
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		mapComponent.zoomToOneKilometerExtent(touchPoint.x, touchPoint.y);
	}

}
