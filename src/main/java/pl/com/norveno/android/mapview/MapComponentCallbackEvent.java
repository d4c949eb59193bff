package pl.com.norveno.android.mapview;

/**
 * This interface defines required behavior of object which can rise events from {@code MapComponent}.
 * In the same time it allows {@code MapComponent} to launch some important events.
 */
public interface MapComponentCallbackEvent {
	/**
	 * Informs that map should be invalidate request by the {@code MapComponent}.
	 * Method tells to {@code Mapview} that we need to update view of the map.
	 */
	void onMapInvalidateNeeded();
	
	/**
	 * Allows {@code MapComponent} to send information about long operation progress to other {@code MapComponent}.
	 * @param inProgress should be true when operation started and false when ended.
	 */
	void onMapProgressUpdate(boolean inProgress);
}
