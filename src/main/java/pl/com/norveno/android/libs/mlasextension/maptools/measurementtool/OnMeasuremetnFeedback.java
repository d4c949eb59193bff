/*
 * Callbacks for passing out single measured points and requesting a map redraw.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import pl.com.norveno.android.geo.MapPoint;

public interface OnMeasuremetnFeedback {
	void onNewSinglePoint(final MapPoint point);
	void invalidateMap();
}
