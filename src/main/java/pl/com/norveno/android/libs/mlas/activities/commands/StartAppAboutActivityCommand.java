/*
 * Command that opens the about activity from a given context, built either directly or through the
 * shared FACTORY from the first context argument.
 */
package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.activities.AppAboutActivity;

public class StartAppAboutActivityCommand implements Command {

	public static final StartAppAboutActivityCommandFactory FACTORY = new Factory();
	
	protected final Context context;
	
	public StartAppAboutActivityCommand(Context context) {
		// A null context is rejected here so executeCommand can use it without checks.
		if (context == null)
			throw new IllegalArgumentException("Context cannot be a null reference.");
		this.context = context;
	}
	
	@Override
	public void executeCommand() {
		Intent intent = new Intent(context, AppAboutActivity.class);
		context.startActivity(intent);
	}
	
	private static class Factory implements StartAppAboutActivityCommandFactory {

		@Override
		public StartAppAboutActivityCommand createCommand(Context... args) {
			// Only the first argument is used; calling with no arguments throws
			// ArrayIndexOutOfBoundsException.
			return new StartAppAboutActivityCommand(args[0]);
		}
		
	}
}
