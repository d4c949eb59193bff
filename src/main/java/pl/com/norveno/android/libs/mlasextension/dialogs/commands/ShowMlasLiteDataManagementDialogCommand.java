/*
 * Shows DataExtendedDialog in place of the base data management dialog. The factory unpacks the
 * activity, the import feedback and the project URI from an argument array, in that order, and the
 * constructor passes them to the base command. executeCommand reads the inherited projectUri,
 * importDataFeedback and fragmentManager to set up the dialog and add it in one fragment
 * transaction.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportFeedback;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialog;

public class ShowMlasLiteDataManagementDialogCommand extends
		ShowDataManagementDialogCommand {

	public static final ShowDataManagementDialogCommandFactory FACTORY = new Factory();

	private static class Factory 
	implements ShowDataManagementDialogCommandFactory {
		public ShowDataManagementDialogCommand createCommand(Object... commandArguments) {
			// A wrong type at index 0, 1 or 2 throws ClassCastException, and fewer than three
			// arguments throws ArrayIndexOutOfBoundsException.
			return new ShowMlasLiteDataManagementDialogCommand(
					(FragmentActivity)commandArguments[0], 
					(AMLDatabaseImportFeedback)commandArguments[1], 
					(String)commandArguments[2]);
		}
	}

	
	public ShowMlasLiteDataManagementDialogCommand(FragmentActivity fragmentActivity,
			AMLDatabaseImportFeedback importDataFeedback, String uri) {
		super(fragmentActivity, importDataFeedback, uri);
	}

	@Override
	public void executeCommand() {
		DataExtendedDialog dataDialog = new DataExtendedDialog();
		dataDialog.setProjectUri(projectUri);
		dataDialog.setParentImportFeedback(importDataFeedback);

		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.add(dataDialog, DataDialog.TAG);
		// Unlike commit, this does not throw when the activity has already saved its state.
		trans.commitAllowingStateLoss();
	}
	
}
