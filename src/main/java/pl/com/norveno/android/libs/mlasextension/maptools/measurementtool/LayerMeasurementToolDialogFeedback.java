/*
 * Callback that a running measurement tool implements to receive a picked layer or a dismissal.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import pl.com.norveno.android.amldata.MetaLayer;

public interface LayerMeasurementToolDialogFeedback {
	void onPickMeasurementLayers(MetaLayer layers);

	void dismissDialog();
}
