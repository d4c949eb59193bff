package pl.com.norveno.android.libs.commons.commands;

/**
 * Parametrized extension of marker interface {@link CommandFactoryBase}.
 * 
 * @see Command
 */
public interface CommandFactory<C extends Command, P> extends CommandFactoryBase {
	/**
	 * Builds a command from a variable number of parameters; the number and meaning of the
	 * parameters are up to each implementation.
	 */
	C createCommand(P... parameters);
}
