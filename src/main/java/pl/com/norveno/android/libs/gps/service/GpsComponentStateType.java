package pl.com.norveno.android.libs.gps.service;

/**
 * Coarse life cycle shared by all GPS components.
 */
public enum GpsComponentStateType {
	/** Not searching for signal */
	NOT_SEARCHING, 
	/** GPS is searching for signal */
	SEARCHING,
	/** GPS is fix, we have signal */
	FIX
}
