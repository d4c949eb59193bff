/*
 * Opens MLasLiteAboutActivity in place of the base class's behaviour, starting it from the context
 * held by the base class. Code that obtains about-screen commands through
 * StartAppAboutActivityCommandFactory gets this one via FACTORY.
 */
package pl.com.norveno.android.apps.mlaslite.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.apps.mlaslite.activities.MLasLiteAboutActivity;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;

public class StartMLasLiteAboutActivityCommand extends StartAppAboutActivityCommand {

	public static final StartAppAboutActivityCommandFactory FACTORY = new Factory();

	private static class Factory implements StartAppAboutActivityCommandFactory {

		@Override
		public StartAppAboutActivityCommand createCommand(Context... args) {
			// Only args[0] is used; extra contexts are ignored, and a call with no arguments
			// throws ArrayIndexOutOfBoundsException.
			return new StartMLasLiteAboutActivityCommand(args[0]);
		}
	}

	public StartMLasLiteAboutActivityCommand(Context context) {
		super(context);
	}

	@Override
	public void executeCommand() {
		final Intent startIntent = new Intent(context, MLasLiteAboutActivity.class);
		context.startActivity(startIntent);
	}
}
