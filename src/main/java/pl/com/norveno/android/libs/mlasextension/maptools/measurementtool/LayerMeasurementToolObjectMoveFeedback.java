/*
 * Callback interface notified when a measured object is transformed.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

public interface LayerMeasurementToolObjectMoveFeedback {
	public void onTransformObject();
}
