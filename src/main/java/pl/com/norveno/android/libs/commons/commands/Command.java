/*
 * Declares a command whose single method runs an action without arguments or a result.
 */
package pl.com.norveno.android.libs.commons.commands;

public interface Command {
	void executeCommand();
}
