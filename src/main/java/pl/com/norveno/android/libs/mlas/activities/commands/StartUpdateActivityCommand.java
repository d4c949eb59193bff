/*
 * Command holding a non-null context, created directly or through the shared FACTORY from the
 * first context argument.
 */
package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.Command;

public class StartUpdateActivityCommand implements Command {

	public static final StartUpdateActivityCommandFactory FACTORY = new Factory();
	
	protected final Context context;
	
	public StartUpdateActivityCommand(Context context) {
		// A null context is rejected with IllegalArgumentException.
		if (context == null)
			throw new IllegalArgumentException("Context cannot be a null reference.");
		this.context = context;
	}
	
	@Override
	public void executeCommand() {
	}
	
	private static class Factory implements StartUpdateActivityCommandFactory {

		@Override
		public StartUpdateActivityCommand createCommand(Context... args) {
			// Only the first argument is used; calling with no arguments throws
			// ArrayIndexOutOfBoundsException.
			return new StartUpdateActivityCommand(args[0]);
		}
		
	}
}
