package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * A factory for creating SettingsMeasurementItem objects. This class implements the creational pattern 
 * Singleton. It allows an easy way to create the SettingsAdapterItem that represents the measurement configuration.
 * Subclasses should overwrite {@link SettingsMeasurementItemFactory#create(Context) create} method to make it's
 * own measurement item.
 * <p>
 * <b>Attention:</b>This class and its subclasses should be obtained exclusively by 
 * {@link SettingsMeasurementItemFactory#getInstance()} method. It's necessary to ensure that there is only one 
 * (shared) instance of these factories. 
 * 
 */
public class SettingsMeasurementItemFactory {
	
// **********************************************************************************************************
//                                              Static fields section. 
// **********************************************************************************************************	
	/**
	 * The only instance of this factory.
	 * 
	 */
	private static SettingsMeasurementItemFactory instance = null;
	/**
	 * Default instance of this factory. 
	 * 
	 */
	public static final SettingsMeasurementItemFactory DEFAULT_INSTANCE = new SettingsMeasurementItemFactory();
	
// **********************************************************************************************************
//  	                                               Constructor section.
// **********************************************************************************************************	
	/**
	 * Protected constructor. Prevents direct instantiation.
	 * 
	 */
	protected SettingsMeasurementItemFactory() {}
	
	// **********************************************************************************************************
		// 	                                             Method declaration section.
		// **********************************************************************************************************
	/**
	 * Creates the measurement item. This item represents measurement configuration.
	 * Subclasses should overwrite this method with a specific implementation.
	 * 
	 * @param context Context to work in. 
	 * @return The measurement item. Default implementation returns null.
	 */
	public SettingsAdapterItem create(final Context context) {
		// Callers must handle null, which means no measurement item is shown unless a subclass is
		// registered.
		return null;
	}
	/**
	 * Returns instance of this factory.
	 * 
	 * @return The instance of this factory.
	 */
	public static SettingsMeasurementItemFactory getInstance() {
		// Returns null before registration, even though DEFAULT_INSTANCE exists.
		return SettingsMeasurementItemFactory.instance;
	}
	/**
	 * Registers given factory instance. Method must be called once, to do not corrupt application behavior.
	 * 
	 * @param factoryInstance - The instance of factory.
	 * @throws IllegalStateException Thrown if this method is called more than once.
	 * @throws IllegalArgumentException Thrown if given factory instance is {@code null} reference.
	 */
	public static synchronized void registerInstance(final SettingsMeasurementItemFactory factoryInstance) {
		// Null and a second registration are both rejected, so once set the instance stays the
		// same for the life of the process.
		if(factoryInstance == null) {
			throw new IllegalArgumentException("Factory cannot be a null value.");
		}
		if(SettingsMeasurementItemFactory.instance != null) {
			throw new IllegalStateException("Factory instance cannot be registered twice.");
		}
		// getInstance reads this field without a lock, so registration should happen at startup
		// before other threads ask for the factory.
		SettingsMeasurementItemFactory.instance = factoryInstance;
	}
}
