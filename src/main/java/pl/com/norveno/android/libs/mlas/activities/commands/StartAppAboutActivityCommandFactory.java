/*
 * Factory type producing about-screen commands from context arguments.
 */
package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.CommandFactory;

public interface StartAppAboutActivityCommandFactory extends CommandFactory<StartAppAboutActivityCommand, Context> {

}
