/*
 * Process-wide registry of GpsComponent instances. initInstance must run first: it stores the
 * application context, replaces the singleton and initialises GpsProperties. registerGpsComponent
 * then gives each component that context and appends it. The first registered component is the
 * default, and lookup by name resource id returns the first match in registration order.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsComponentFactory {

	// -------------------------------------------------------------------------

	static final boolean DEBUG = false;

	/**
	 * Singleton instance
	 */
	private static GpsComponentFactory instance = null;
	
	private static Context context;

	/**
	 * Singleton getInstance implementation.
	 * 
	 * @return Singleton instance
	 */
	public synchronized static GpsComponentFactory getInstance() {
		// Null until initInstance has run.
		return instance;
	}

	/**
	 * @return Zarejestrowane dla frameworka komponenty GPS 
	 */
	public ArrayList<GpsComponent> getRegisteredGpsComponents() {
		// Returns the live list itself, which is null before any registration.
		return components;
	}
	
	public GpsComponent getDefaultGpsComponent() {
		// The default is the first component registered, so at least one must be registered.
		return components.get(0);
	}
	
	public GpsComponent getGpsComponentByResId(int resId) {
		for (GpsComponent component : components) {
			if (component.getNameResId() == resId) {
				return component;
			}
		}
		// An id that no registered component reports is rejected with an exception.
		throw new IllegalArgumentException("GpsComponentFactory - no such resId"); 
	}
	
	/**
	 * Tworzy instancje singletonu i inicjalizuje ustawienia GPS
	 */
	public synchronized static void initInstance(Context appContext) {
		context = appContext;
		// Calling this again replaces the instance, and the components registered on the old one
		// are no longer reachable through getInstance.
		instance =  new GpsComponentFactory();
		initPreferences(appContext);
	}

	// -------------------------------------------------------------------------

	private ArrayList<GpsComponent> components;
	
	/**
	 * Rejestruje componenty
	 * @param gpsComponent
	 */
	public synchronized void registerGpsComponent(GpsComponent gpsComponent) {
		// The list is created on the first registration.
		if(components == null)
			components = new ArrayList<GpsComponent>();
		// Each component gets the context from the latest initInstance. For the Bluetooth
		// component this also builds its NMEA parser.
		gpsComponent.setAppContext(context);
		components.add(gpsComponent);
	}
	
	// --------------------------------------------------------------------------------

	private static void initPreferences(Context appContext) {

		/** GPS property ****/
		GpsProperties.initInstance(appContext);
	}
}
