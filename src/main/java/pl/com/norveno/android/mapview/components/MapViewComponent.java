package pl.com.norveno.android.mapview.components;

/**
 * a map view component is a something that is used by map view or map component to do the various things with the map view. 
 *
 * {@code MapViewComponent}s can also implement some other interfaces used in a map view to perform tasks such as drawing, processing the data on tap and so on.
 *
 */
public interface MapViewComponent {

	/**
	 * checks whether this component is active (can perform operations).
	 * @return {@code true}, if this component is active; otherwise - {@code false}
	 */
	public boolean isComponentActive();

}
