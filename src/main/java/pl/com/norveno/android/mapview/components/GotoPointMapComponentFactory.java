/*
 * Holds one shared GotoPointMapComponentFactory that may be registered once and read back, and
 * creates GotoPointMapComponent objects bound to a given MapComponent.
 */
package pl.com.norveno.android.mapview.components;

import pl.com.norveno.android.mapview.MapComponent;

public class GotoPointMapComponentFactory {

	private static GotoPointMapComponentFactory instance = null;

	public final static GotoPointMapComponentFactory DEFAULT_INSTANCE = new GotoPointMapComponentFactory();


	/**
	 * Returns null until registerInstance has run; DEFAULT_INSTANCE is never stored here by the
	 * shown code.
	 */
	public static GotoPointMapComponentFactory getInstancel() { 
		return instance;
	}

	/**
	 * Synchronized so two concurrent registrations cannot both pass the null check; the second
	 * call always throws.
	 */
	public static synchronized void registerInstance(GotoPointMapComponentFactory factory) { 
		if (factory == null) {
			throw new IllegalArgumentException("Factory cannot be a null reference.");
		} 
		if (instance != null) { 
			throw new IllegalStateException("Instance cannot be initialized twice.");
		} 
		GotoPointMapComponentFactory.instance = factory;
	}


	/**
	 * Protected so subclasses can override create and be registered.
	 */
	protected GotoPointMapComponentFactory() {
	}

	/**
	 * create a new object of {@link GotoPointMapComponent}.
	 * @param mapComponent a container of a goto component
	 * @return as above
	 */
	public GotoPointMapComponent create(MapComponent mapComponent) { 
		return new GotoPointMapComponent(mapComponent);
	}

}
