package pl.com.norveno.android.libs.commons.commands;

/**
 * Marker interface for building factories of specified commands.
 * Helps to register command factories in {@link CommandFactoryContainer} and equals to
 * according interface type. A compile-time control of generic type is available via generic type of
 * container methods.
 * 
 */
public interface CommandFactoryBase {
	// marker interface
}
