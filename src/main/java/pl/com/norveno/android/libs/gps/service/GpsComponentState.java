package pl.com.norveno.android.libs.gps.service;

/**
 * Immutable pair of a coarse state type and a descriptive label. Equality is the default identity
 * comparison.
 */
public class GpsComponentState {
	public final GpsComponentStateType stateType;
	/** 
	 * Real state of given gps type, for {@link GpsComponentStateType#NOT_SEARCHING} this value is equals as toString of {@link #stateType}, 
	 * for {@link GpsComponentStateType#FIX} depend on gps type, for {@link pl.com.norveno.android.libs.gps.service.GpsComponentInternal} var android.location.Criteria
	 * ACCURACY_* for {@link GpsComponentStateType#SEARCHING} depend on gps type */
	public final String exactState;

	public GpsComponentState(GpsComponentStateType stateType, String exactState) {
		this.stateType = stateType;
		this.exactState = exactState;
	}
	
}
