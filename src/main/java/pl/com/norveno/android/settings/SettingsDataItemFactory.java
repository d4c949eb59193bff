package pl.com.norveno.android.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlas.R;

/**
 * A factory for creating settings data item objects. This class implements the creational pattern 
 * Singleton. It allows an easy way to create the SettingsAdapterItem that represents the 
 * general settings for data item.
 * <p>
 * <b>Attention:</b> This class and its subclasses should be obtained exclusively by {@link #getInstance() 
 * getInstance} method. It's necessary to ensure that there is only one (shared) instance of these factories. 
 * 
 */
public class SettingsDataItemFactory {
	
// **********************************************************************************************************
//                                              Static fields section. 
// **********************************************************************************************************	
	/**
	 * The only instance of this factory.
	 * 
	 */
	private static SettingsDataItemFactory instance = null;
	/**
	 * Default instance of this factory. 
	 * 
	 */
	public static final SettingsDataItemFactory DEFAULT_INSTANCE = new SettingsDataItemFactory();
	
// **********************************************************************************************************
//  	                                               Constructor section.
// **********************************************************************************************************
	/**
	 * Protected constructor. Prevents direct instantiation.
	 * 
	 */
	protected SettingsDataItemFactory() {}
	
// **********************************************************************************************************
// 	                                             Method declaration section.
// **********************************************************************************************************
	/**
	 * Creates the data item. This item represents some general settings for data import.
	 * Subclasses should overwrite this method with own implementation.
	 * 
	 * @param context Context to work in. 
	 * @return The general settings for data item.
	 */
	public SettingsAdapterItem create(final Context context) {
		// The item is built anew on each call from the context's strings, so it follows the
		// current locale.
		final SettingsAdapterItem item = new SettingsAdapterItem(2, 0, R.drawable.settings_data, context.getString(R.string.data_import_title), context.getString(R.string.data_import_description), false);
		return item;
	}
	/**
	 * Returns instance of this factory.
	 * 
	 * @return The instance of this factory.
	 */
	public static SettingsDataItemFactory getInstance() {
		// Returns null until registerInstance has been called; DEFAULT_INSTANCE is not returned on
		// its own and has to be registered like any other.
		return SettingsDataItemFactory.instance;
	}
	/**
	 * Registers given factory instance. Method must be called once, to do not corrupt application behavior.
	 * 
	 * @param factoryInstance - The instance of factory.
	 * @throws IllegalStateException Thrown if this method is called more than once.
	 * @throws IllegalArgumentException Thrown if given factory instance is {@code null} reference.
	 */
	public static synchronized void registerInstance(final SettingsDataItemFactory factoryInstance) {
		// Throws instead of ignoring the call, so a missing factory or a second registration fails
		// at once rather than quietly replacing the first one.
		if(factoryInstance == null) {
			throw new IllegalArgumentException("Factory cannot be a null value.");
		}
		if(SettingsDataItemFactory.instance != null) {
			throw new IllegalStateException("Factory instance cannot be registered twice.");
		}
		// The field is written inside the synchronized method, but getInstance reads it without
		// locking; register the factory before other threads call getInstance.
		SettingsDataItemFactory.instance = factoryInstance;
	}
}
