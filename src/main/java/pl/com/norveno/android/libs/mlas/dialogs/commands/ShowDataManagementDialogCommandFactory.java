/*
 * Lets data management commands be built through CommandFactory from untyped Object arguments.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.CommandFactory;

public interface ShowDataManagementDialogCommandFactory extends CommandFactory<ShowDataManagementDialogCommand, Object> {
}
