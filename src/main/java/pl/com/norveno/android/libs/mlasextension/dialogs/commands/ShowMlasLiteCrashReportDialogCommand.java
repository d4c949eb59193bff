/*
 * Shows the crash report dialog through the command pattern. The shared factory casts its first
 * argument to a support FragmentManager and builds the command. Running the command creates a new
 * CrashReportDialog each time and shows it under the dialog's own tag.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.support.v4.app.FragmentManager;

import pl.com.norveno.android.libs.mlas.dialogs.CrashReportDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;

public class ShowMlasLiteCrashReportDialogCommand extends
		ShowCrashReportDialogCommand {

	public static final ShowCrashReportDialogCommandFactory FACTORY = new Factory();

	private static class Factory 
	implements ShowCrashReportDialogCommandFactory {
		public ShowMlasLiteCrashReportDialogCommand createCommand(Object... commandArguments) {
			// Arguments are positional: anything other than a FragmentManager at index 0 throws
			// ClassCastException.
			return new ShowMlasLiteCrashReportDialogCommand((FragmentManager) commandArguments[0]);
		}
	}
		
	public ShowMlasLiteCrashReportDialogCommand(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public void executeCommand() {
		CrashReportDialog crashDialog = new CrashReportDialog();
		crashDialog.show(fragmentManager, CrashReportDialog.TAG);
	}

}
