/*
 * Shows NoActivityForIntentDialog for a given set of external intents through the framework
 * FragmentManager, not the support one. Any dialog already registered under the same tag is
 * removed in the same transaction that adds the new one.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;

public class ShowNoActivityForIntentDialogCommand implements Command {

	private final FragmentManager fragmentManager;
	private final NoActivityForIntentDialog.ExternalIntents[] intents;
	
	public ShowNoActivityForIntentDialogCommand(FragmentManager fragmentManager, NoActivityForIntentDialog.ExternalIntents[] intents) {
		this.fragmentManager = fragmentManager;
		this.intents = intents;
	}
	
	public void executeCommand() {
		FragmentTransaction trans = fragmentManager.beginTransaction();
		Fragment dialogFragment = fragmentManager
				.findFragmentByTag(NoActivityForIntentDialog.TAG);
		// The removal and the add share one commit, so the old dialog and the new one are swapped
		// together.
		if(dialogFragment!=null) {
			trans.remove(dialogFragment);
		}
		NoActivityForIntentDialog dialog = new NoActivityForIntentDialog(); 
		// The array is handed to the dialog as given; a new dialog is built on every run.
		dialog.setIntents(intents);
		trans.add(dialog,NoActivityForIntentDialog.TAG);
		trans.commitAllowingStateLoss();
	}

}
