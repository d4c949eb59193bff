package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * A factory for creating SettingsUpdateItem objects. This class implements the creational pattern Singleton.
 * It allows an easy way to create the SettingsAdapterItem that represents the program update settings for 
 * given application. Subclasses should overwrite {@link #create(Context) create} method to make it's
 * own update configuration item.
 * <p>
 * <b>Attention:</b> This class and its subclasses should be obtained exclusively by {@link #getInstance() 
 * getInstance} method. It's necessary to ensure that there is only one (shared) instance of these factories. 
 * 
 */
public class SettingsUpdateItemFactory { 
	
// **********************************************************************************************************
	//                                              Static fields section. 
	// **********************************************************************************************************	
	/**
	 * The only instance of this factory.
	 * 
	 */
	private static SettingsUpdateItemFactory instance = null;
	/**
	 * Default instance of this factory. 
	 * 
	 */
	public static final SettingsUpdateItemFactory DEFAULT_INSTANCE = new SettingsUpdateItemFactory();
	
	// **********************************************************************************************************
	//  	                                               Constructor section.
	// **********************************************************************************************************	
	/**
	 * Protected constructor. Prevents direct instantiation.
	 * 
	 */
	protected SettingsUpdateItemFactory() {}
	
// **********************************************************************************************************
// 	                                             Method declaration section.
// **********************************************************************************************************
	/**
	 * Creates the update item. This item represents some settings regarding application update.
	 * Subclasses should overwrite this method with a more specific implementation.
	 * 
	 * @param context Context to work in. 
	 * @return The general update settings for update item. Default implementation returns null.
	 */
	public SettingsAdapterItem create(final Context context) {
		// The base factory offers no update item; callers must handle null unless a subclass
		// overrides this method.
		return null;
	}
	/**
	 * Returns instance of this factory.
	 * 
	 * @return The instance of this factory.
	 */
	public static SettingsUpdateItemFactory getInstance() {
		// Gives null until registerInstance has run; DEFAULT_INSTANCE is returned only if it was
		// registered explicitly.
		return SettingsUpdateItemFactory.instance;
	}
	/**
	 * Registers given factory instance. Method must be called once, to do not corrupt application behavior.
	 * 
	 * @param factoryInstance - The instance of factory.
	 * @throws IllegalStateException Thrown if this method is called more than once.
	 * @throws IllegalArgumentException Thrown if given factory instance is {@code null} reference.
	 */
	public static synchronized void registerInstance(final SettingsUpdateItemFactory factoryInstance) {
		// Checks come before the assignment, so a failed call leaves any earlier registration
		// unchanged.
		if(factoryInstance == null) {
			throw new IllegalArgumentException("Factory cannot be a null value.");
		}
		if(SettingsUpdateItemFactory.instance != null) {
			throw new IllegalStateException("Factory instance cannot be registered twice.");
		}
		// Registration cannot be undone; this first value stays for the life of the process and is
		// read by getInstance without locking.
		SettingsUpdateItemFactory.instance = factoryInstance;
	}
}
