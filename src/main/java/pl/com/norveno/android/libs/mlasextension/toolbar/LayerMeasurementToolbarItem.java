/*
 * Starts the layer measurement tool from the toolbar, but first looks for a leftover measurement
 * backup file in the app's root directory. If that file has content, UnfinishedMeasurementDialog
 * is shown instead, with a flag that asks it to delete the file and start the tool. Otherwise a
 * new LayerMeasurementTool goes straight to the map's tool executor.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.File;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementTool;
import pl.com.norveno.android.mapview.MapComponent;

public class LayerMeasurementToolbarItem extends ToolbarItem implements MapToolStarter {

	public LayerMeasurementToolbarItem() {
		super(R.drawable.layer_measurement, R.string.gps_measurment_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		if (hasUnfinishedMeasurement(mapComponent.getAppContext())) {
			FragmentManager fm = mapComponent.getMapView().getSupportFragmentManager();
			UnfinishedMeasurementDialog fragment = new UnfinishedMeasurementDialog();
			Bundle args = new Bundle();
			args.putBoolean("deleteFileStartTool", true);
			fragment.setArguments(args);
			FragmentTransaction trans = fm.beginTransaction();
			// Removing any dialog already attached under the same tag, in the same transaction,
			// keeps at most one such dialog on screen.
			Fragment dlgFragment = fm.findFragmentByTag(UnfinishedMeasurementDialog.TAG);
	        if (dlgFragment != null) {
	        	trans.remove(dlgFragment);
	        }
	        trans.add(fragment, UnfinishedMeasurementDialog.TAG);
	        // commitAllowingStateLoss still commits after the activity has saved its state; the
	        // cost is that the change may be lost if that state is restored.
	        trans.commitAllowingStateLoss();
		} else {
			LayerMeasurementTool gpsMeasurmentTool = new LayerMeasurementTool();
			mapComponent.getToolExecutor().executeCustomTool(gpsMeasurmentTool);
		}
	}
	
	private boolean hasUnfinishedMeasurement(Context ctx) {
		File backupFile = new File(ContextFileHelper.getRootDir(ctx, true), ctx
				.getString(R.string.measure_backup_file));
		// A file of 0 or 1 bytes counts as no unfinished measurement. Only a length of 2 or more
		// triggers the dialog.
		if (backupFile.exists() && backupFile.length() > 1) {
			return true;
		}
		return false;
	}
}
