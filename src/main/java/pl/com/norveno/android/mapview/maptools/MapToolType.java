package pl.com.norveno.android.mapview.maptools;

/**
 * Each type has its own bit, so several types fit into one int mask.
 */
public enum MapToolType {

	/**
	 * Tool for zooming map by touch. For example: Pinching zoom with two fingers, in/out zooming.
	 */
	ZOOM_TOUCH(1<<0),
	
	/**
	 * Tool for scrolling map by touch. For example: tap on map.
	 */
	SCROLL_TOUCH(1<<1),
	
	/**
	 * Tool for panning the map by touch.
	 */
	PAN(1<<2),
	
	/**
	 * Tool for zooming the map by pushing zoom buttons.
	 */
	ZOOM_BUTTON(1<<3),
	
	/**
	 * Tool for scrolling the map by pushing scroll buttons.
	 */
	SCROLL_MAP(1<<4);
	
	public final int flag;
	
	MapToolType(int flag) {
		this.flag = flag;
	}
	
	public boolean isFlagInMask(int mask) {
		return (flag & mask) != 0;
	}
	
	/**
	 * An empty argument list gives 0, which matches no type.
	 */
	public static int createMask(MapToolType... types) {
		int mask = 0;
		for (MapToolType type : types)
			mask |= type.flag;
		return mask;
	}
	
}
