/*
 * Asks whether to resume an unfinished measurement whose state is kept in a backup file. Both
 * buttons share one ClickListener that tells them apart by the which argument. Yes starts a
 * LayerMeasurementTool from the backup file. No reads the backup, removes its measured geometry
 * when the database reports that geometry as null, deletes the file, and starts a fresh tool only
 * when the DELETE_FILE_AND_START_TOOL argument was true.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.File;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementTool;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementToolFileBackup;
import pl.com.norveno.android.mapview.MapComponent;

public class UnfinishedMeasurementDialog extends DialogFragment {

    /**
     * TAG to show this dialog fragment
     */
    public static final String TAG = UnfinishedMeasurementDialog.class.getSimpleName();

    /**
     * {@link Bundle} key to get information whether started tool should be the measurement tool.
     * <p/>
     * {@link Boolean}, <b>true</b> for starting new measure tool, <b>false</b> otherwise.
     */
    public static final String DELETE_FILE_AND_START_TOOL = "deleteFileStartTool";


    /**
     * Builds the path from the application context held by MapComponent rather than from the
     * activity, so it does not need the fragment to be attached.
     */
    private File getBackupFile() {
        Context ctx = MapComponent.getInstance().getAppContext();
        File backupFile = new File(ContextFileHelper.getRootDir(ctx, true), ctx.getString(R.string.measure_backup_file));
        return backupFile;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ClickListener clickListener;
        // Read parameters of this fragment
        Bundle bundle = getArguments();
        // With no arguments, or with arguments that lack the key, startTool defaults to false, so
        // choosing no only discards the backup.
        if (bundle != null && bundle.containsKey(DELETE_FILE_AND_START_TOOL)) {
            clickListener = new ClickListener(bundle.getBoolean(DELETE_FILE_AND_START_TOOL));
        } else {
            clickListener = new ClickListener(false);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.unfinished_measurement_text)
                .setPositiveButton(R.string.yes, clickListener)
                .setNegativeButton(R.string.no, clickListener)
                ;
        return dialog.create();
    }

    private class ClickListener implements DialogInterface.OnClickListener {
        /**
         * Parameter available to know if started tool should be the new instance of measure tool
         */
        public final boolean startTool;

        /**
         * Constructor of click listener
         *
         * @param startTool Indicates that new instance of tool should be started
         */
        public ClickListener(boolean startTool) {
            // Fixed when the dialog is created, so both buttons of one dialog share the same
            // choice.
            this.startTool = startTool;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every other button (here only the negative one) takes the discard branch below.
            if (AlertDialog.BUTTON_POSITIVE == which) {
                //Run measurement tool with options resume
                LayerMeasurementTool gpsMeasurmentTool = new LayerMeasurementTool(getBackupFile());
                MapComponent.getInstance().
                        getToolExecutor().
                        executeCustomTool(gpsMeasurmentTool);
            } else {
                // Builds the same path as getBackupFile, but from the activity context.
                File backupFile = new File(ContextFileHelper.getRootDir(getActivity(), true), getActivity().getString(R.string.measure_backup_file));
                LayerMeasurementToolFileBackup fileBackup = new LayerMeasurementToolFileBackup(backupFile);
                LayerMeasurementToolFileBackup.BackupFileContent backupContent = fileBackup.loadFromFile();
                // The row is removed only when the backup could be loaded and the database reports
                // its geometry as null, so a measured entry that already has geometry is kept.
                if (backupContent != null &&
                        AMLDatabase.getInstance().checkIfGeometryIsNull(backupContent.layer, backupContent.uuid)) {
                    AMLDatabase.getInstance().removeMeasuredGeometry(backupContent.layer, backupContent.uuid);
                }
                // The file is deleted only after it has been read, because the layer and uuid it
                // holds are needed for the database check above.
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                if (startTool) {
                    LayerMeasurementTool gpsMeasurmentTool = new LayerMeasurementTool();
                    MapComponent.getInstance().
                            getToolExecutor().
                            executeCustomTool(gpsMeasurmentTool);
                }
            }
        }


    }
}
