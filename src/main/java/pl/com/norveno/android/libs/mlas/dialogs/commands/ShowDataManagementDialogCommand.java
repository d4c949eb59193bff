/*
 * Opens the data import dialog, first showing an import help dialog when
 * ImportDataHelpDialog.getShowDialogBeforeImport() says so. executeCommand starts with forcing
 * off. If help is shown, cancelling it calls showImportDataDialog again with forcing on, so the
 * import dialog follows. The import dialog is given the project URI and the import feedback before
 * it is added under its TAG. FACTORY builds commands from an argument array ordered as activity,
 * feedback, URI string.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportFeedback;
import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.dialogs.ImportDataDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.ImportDataHelpDialog;

public class ShowDataManagementDialogCommand implements Command {

    public static final ShowDataManagementDialogCommandFactory FACTORY = new Factory();

    private static class Factory implements ShowDataManagementDialogCommandFactory {
        @Override
        public ShowDataManagementDialogCommand createCommand(Object... args) {
            // The argument order is fixed: args[0] FragmentActivity, args[1] feedback, args[2]
            // project URI; a wrong type or a short array throws.
            return new ShowDataManagementDialogCommand(
                    (FragmentActivity) args[0],
                    (AMLDatabaseImportFeedback) args[1],
                    (String) args[2]);
        }
    }
    protected final FragmentManager fragmentManager;
    protected final AMLDatabaseImportFeedback importDataFeedback;

    protected final Context activityContext;

    protected final String projectUri;

    public ShowDataManagementDialogCommand(FragmentActivity fragmentActivity,
                                           AMLDatabaseImportFeedback importDataFeedback,
                                           String projectUri) {

        this.activityContext = fragmentActivity;
        // The support FragmentManager is taken once here, so every dialog this command shows is
        // attached to the activity passed in.
        this.fragmentManager = fragmentActivity.getSupportFragmentManager();
        this.importDataFeedback = importDataFeedback;
        this.projectUri = projectUri;
    }

    @Override
    public void executeCommand() {
        showImportDataDialog(false);
    }

    private void showImportDataDialog(boolean forceImportDialog) {
        // The true flag from the cancel callback skips the help check, so after cancelling the
        // help dialog it is not shown again in a loop.
        if (!forceImportDialog
                && ImportDataHelpDialog.getShowDialogBeforeImport()) {
            final ImportDataHelpDialog helpDialog = new ImportDataHelpDialog();
            helpDialog
                    .showDialog(
                            fragmentManager,
                            true,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showImportDataDialog(true);
                                }
                            });
        } else {
            ImportDataDialogFragment importDialog = new ImportDataDialogFragment();
            // Both values are set before the fragment is added, so the dialog has them when the
            // transaction runs.
            importDialog.setProjectUri(projectUri);
            importDialog.setParentImportFeedback(importDataFeedback);
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.add(importDialog, ImportDataDialogFragment.TAG);
            // commitAllowingStateLoss does not throw when the activity has already saved its
            // state, but the added dialog may then be lost if the activity is restored.
            trans.commitAllowingStateLoss();
        }
    }
}
