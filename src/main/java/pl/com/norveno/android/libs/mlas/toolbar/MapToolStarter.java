/*
 * Contract for toolbar items started from the map toolbar without a touch point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.mapview.MapComponent;

public interface MapToolStarter {

	public abstract void startMapTool(MapComponent mapComponent);

}
