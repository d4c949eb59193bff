/*
 * Shows a new GotoPointListDialog by adding it under its TAG to the FragmentManager given at
 * construction. Each call to executeCommand creates and adds another instance.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.dialogs.gotopoint.GotoPointListDialog;

public class ShowGotoPointListDialogCommand implements Command {

    private final FragmentManager fragmentManager;

    public ShowGotoPointListDialogCommand(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void executeCommand() {
        GotoPointListDialog listDialog = new GotoPointListDialog();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.add(listDialog, GotoPointListDialog.TAG);
        // Commits even after the activity saved its state, instead of throwing; the added dialog
        // may then be lost on restore.
        trans.commitAllowingStateLoss();
    }
}
