/*
 * Asks the user for a polygon's area during a layer measurement and passes it to the measurement
 * tool now executing. onCreateDialog takes that tool from the map component's tool executor and
 * fails unless it implements LayerMeasurementToolDialogFeedback. OK checks the typed value against
 * the range 0.1 to 24 before sending it, while the neutral button sends -1 to mean a geometry with
 * no area. A bad value shows a toast and sends nothing.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementToolDialogFeedback;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;

public class InsertPolygonAreaDialog extends DialogFragment {

	public static final String TAG = InsertPolygonAreaDialog.class.getSimpleName();

	public interface PolygonAreaFeedback {
		void onNewPolygonArea(Double area);
	}

	private PolygonAreaFeedback feedback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MapComponent mapComponent = MapComponent.getInstance();
		CustomMapTool tool = mapComponent.getToolExecutor().getExecutingCustomTool();

		// The dialog cannot work without a measurement tool to answer, so creation throws
		// IllegalArgumentException when none of that kind is executing.
		if (tool != null && tool instanceof LayerMeasurementToolDialogFeedback) {
			feedback = (PolygonAreaFeedback) tool;
		} else {
			throw new IllegalArgumentException("Cannot get LayerMeasurementTool reference.");
		}

		final LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView =  inflater.inflate(R.layout.insert_geometry_area, null);

		final EditText edit = (EditText) dialogView.findViewById(R.id.insert_geometry_area_text);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
		dialog.setView(dialogView);
		dialog.setTitle(R.string.object_identification_polygon_area);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String size = edit.getText().toString();
				// Example: "30" fails the range check and only shows the toast; "2.5" is sent as
				// 2.5.
				if (!isValueCorrect(size)) {
					Toast.makeText(getActivity(), R.string.gps_measurment_insert_geometry_area_wrong_area, Toast.LENGTH_LONG).show();
				} else {
					double resizeArea = Double.valueOf(size);
					if (resizeArea > 0) {
						if (feedback != null) {
							feedback.onNewPolygonArea(resizeArea);
						}
					} else {
						Toast.makeText(getActivity(), R.string.gps_measurment_insert_geometry_area_wrong_area, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		dialog.setNeutralButton(R.string.layermeasurementtool_geometry_without_area, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (feedback != null) {
					// -1 is the signal for "save the geometry without an area", separate from any
					// valid value, which is at least 0.1.
					feedback.onNewPolygonArea(-1d);
				}
			}
		});
		return dialog.create();
	}

	/**
	 * @param size - string value inserted by user
	 * @return true if size is in range (0.1 - 24)
	 */
	public boolean isValueCorrect(String size) {
		// Example: null, "" and "abc" give false; "abc" fails to parse and leaves 0, which is
		// below 0.1. "0.1" and "24" give true, since both ends of the range are included.
		boolean result = false;
		if (!StringUtils.isNullOrEmpty(size)) {
			double resizeArea = 0;
			try {
				resizeArea = Double.valueOf(size);
			} catch (NumberFormatException e) {}

			if (resizeArea <= 24 && resizeArea >= 0.1) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * onCreateDialog overwrites this with the executing tool, so a value set earlier lasts only
	 * until the dialog is created.
	 */
	public void setFeedback(PolygonAreaFeedback feedback) {
		this.feedback = feedback;
	}

}
