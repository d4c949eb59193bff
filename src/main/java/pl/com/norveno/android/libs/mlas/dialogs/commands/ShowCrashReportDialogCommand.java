/*
 * Holds a FragmentManager for a crash report dialog command, and exposes a shared FACTORY that
 * builds instances from an untyped argument array whose first element must be a FragmentManager.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.support.v4.app.FragmentManager;

import pl.com.norveno.android.libs.commons.commands.Command;

public class ShowCrashReportDialogCommand implements Command {

    public static final ShowCrashReportDialogCommandFactory FACTORY = new ShowCrashReportDialogCommand.Factory();

    private static class Factory implements ShowCrashReportDialogCommandFactory {
        @Override
        public ShowCrashReportDialogCommand createCommand(Object... args) {
            // An empty array throws ArrayIndexOutOfBoundsException, and a first element of another
            // type throws ClassCastException.
            return new ShowCrashReportDialogCommand((FragmentManager) args[0]);
        }
    }

    protected final FragmentManager fragmentManager;

    public ShowCrashReportDialogCommand(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void executeCommand() {
    }
}
