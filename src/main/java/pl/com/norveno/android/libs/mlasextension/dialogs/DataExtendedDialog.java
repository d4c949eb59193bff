/*
 * Data dialog that shows the export and remove-measurements options only after the map component
 * is initialized, and always shows the SILP configuration option. Before the dialog for removing
 * measurements opens, it checks whether a LayerMeasurementTool is the custom tool now executing.
 * If one is, a toast explains that measurements cannot be cleared and the base dialog is not
 * shown.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementTool;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;

public class DataExtendedDialog extends DataDialog {

	@Override
	protected boolean isExportOptionVisible() {
		return MapComponent.getInstance().isInitialized();
	}

	@Override
	protected boolean isSilpConfigVisible() {
		return true;
	}

	@Override
	protected boolean isRemoveMeasurementsVisible() {
		return MapComponent.getInstance().isInitialized();
	}

	@Override
	protected void showRemoveMeasurementsDialog() {

		if (isMeasurementInProgress()) {
			Toast.makeText(getActivity(), R.string.data_dialog_cannot_clear_measurement, Toast.LENGTH_LONG).show();
		} else {
			super.showRemoveMeasurementsDialog();
		}
	}

	private boolean isMeasurementInProgress() {
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent != null) {
			CustomMapTool mapTool = mapComponent.getToolExecutor().getExecutingCustomTool();
			// The instanceof test is false for null, so this matches only an executing
			// LayerMeasurementTool.
			if (mapTool != null && mapTool instanceof LayerMeasurementTool) {
				return true;
			}
		}

		return false;
	}


}
