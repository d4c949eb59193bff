/*
 * Opens UpdateActivity in place of the base class's behaviour, starting it from the context held
 * by the base class. Code that obtains update-screen commands through
 * StartUpdateActivityCommandFactory gets this one via FACTORY.
 */
package pl.com.norveno.android.apps.mlaslite.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.apps.mlaslite.activities.UpdateActivity;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;

public class StartMlasLiteUpdateActivityCommand extends StartUpdateActivityCommand{

	public static final StartUpdateActivityCommandFactory FACTORY = new Factory();

	private static class Factory implements StartUpdateActivityCommandFactory {

		@Override
		public StartUpdateActivityCommand createCommand(Context... args) {
			// Only args[0] is used; extra contexts are ignored, and a call with no arguments
			// throws ArrayIndexOutOfBoundsException.
			return new StartMlasLiteUpdateActivityCommand(args[0]);
		}
	}

	public StartMlasLiteUpdateActivityCommand(Context context) {
		super(context);
	}

	@Override
	public void executeCommand() {
		final Intent startIntent = new Intent(context, UpdateActivity.class);
		context.startActivity(startIntent);
	}
}
