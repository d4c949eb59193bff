/*
 * Toolbar item with its own icon and title; when started from the grid it calls zoomToFullExtent
 * on the map component.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ZoomToFullExtentToolbarItem extends ToolbarItem implements MapToolStarter {

	public ZoomToFullExtentToolbarItem() {
		super(R.drawable.zoom_to_full_extent, R.string.zoom_to_full_extent);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.zoomToFullExtent();
	}

}
