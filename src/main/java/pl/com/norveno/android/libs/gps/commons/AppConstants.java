/*
 * Holds a single compile-time application flag, with debug mode switched off.
 */
package pl.com.norveno.android.libs.gps.commons;

/**
 * Stałe globalne aplikacji
 *
 */
public final class AppConstants {
	
	public static final boolean DEBUG_MODE = false;
	
	
}
