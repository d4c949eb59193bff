/*
 * Callback that receives each rangefinder connection state passed on by the measurement tool.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import pl.com.norveno.android.rangefinder.MeasurementToolState;

public interface OnMeasurementToolStateChange {
		void onMeasurementToolStateChange(final MeasurementToolState state);
}
