package pl.com.norveno.android.libs.commons.commands;

import java.util.HashMap;

/**
 * Process-wide registry that maps a factory interface type to the one factory instance registered
 * for it.
 */
public final class CommandFactoryContainer {

	/**
	 * Singleton main instance of command factories registry.
	 */
	private static CommandFactoryContainer instance = null;
	
	/**
	 * Map of command factories, mapping from their interface type to object implementation.
	 */
	private final HashMap<Class<?>, CommandFactoryBase> interfaceToFactoryMap;
	
	/**
	 * Shared variable lock for {@link #interfaceToFactoryMap}.
	 */
	private final Object interfaceToFactoryLock;

	/**
	 * Private constructor for singleton pattern instance.
	 */
	private CommandFactoryContainer() {
		// Keys are interface class objects, so lookup matches the exact interface passed in and
		// not its subtypes.
		interfaceToFactoryMap = new HashMap<Class<?>, CommandFactoryBase>();
		interfaceToFactoryLock = new Object();  
	}
	
	/**
	 * Return static shared instance of factory command container.
	 * @return	A singleton instance of container.
	 */
	public synchronized static CommandFactoryContainer getInstance() {
		// The method is synchronized, so concurrent first calls create only one container.
		if (instance == null)
			instance = new CommandFactoryContainer();
		
		return instance;
	}
	
	/**
	 * Returns factory instance previously registered for specified interface.
	 * @param factoryInterface Interface type of requested command factory. An Interface type must
	 * 	be derivative of {@link CommandFactoryBase}. 
	 * @return	Factory implementation casted to requested interface type. If factory for specified
	 * 	interface has not been registered then a not_set (null) is returned.
	 * @param <T> {@link CommandFactoryBase} interface that is connected to command factory.
	 */
	public <T extends CommandFactoryBase> T getFactory(Class<T> factoryInterface) {
		// The read takes no lock, so it may run during a put or remove on the plain HashMap. The
		// unchecked cast holds because registerFactory ties each key to an instance of that type.
		// Returns null if nothing is registered.
		return (T)interfaceToFactoryMap.get(factoryInterface);
	}
	
	/**
	 * <p>Registers command factory connection to according interface type. </p>
	 * Registering same factory interface a second time is rejected. 
	 * @param factoryInterface Interface type of processed factory.
	 * @param factoryInstance Instance of command factory.
	 * @return <b>True</b> if command factory was accepted by container. <b>False</b> otherwise.
	 */
	public <T extends CommandFactoryBase> boolean registerFactory(
			Class<T> factoryInterface, T factoryInstance) {
		boolean result = false;
		// - check for not registered 
		if (!interfaceToFactoryMap.containsKey(factoryInterface)) {
			// The first check outside the lock only skips locking for keys already present. The
			// second check inside the lock ensures that of two racing registrations only one wins.
			synchronized (interfaceToFactoryLock) {
				if (!interfaceToFactoryMap.containsKey(factoryInterface)) {
					// A null instance is stored as given, and the key then counts as registered.
					interfaceToFactoryMap.put(factoryInterface, factoryInstance);
					
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Unregister factory command implementation.
	 * @param factoryInterface Interface mapped to factory command implementation.
	 * @return <b>True</b> if command factory was removed from container. <b>False</b> otherwise.
	 */
	public boolean unregisterFactory(Class<CommandFactoryBase> factoryInterface) {
		// Removal runs under the same lock as registration, so it cannot interleave with the
		// check-then-put in registerFactory.
		synchronized (interfaceToFactoryLock) {
			boolean result = false;
			
			if (interfaceToFactoryMap.containsKey(factoryInterface)) {
				interfaceToFactoryMap.remove(factoryInterface);
				result = true;
			}
			
			return result;
		}
	}
}
