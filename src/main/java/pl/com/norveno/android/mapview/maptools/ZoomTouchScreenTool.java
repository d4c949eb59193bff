package pl.com.norveno.android.mapview.maptools;

/**
 * Narzędzie do plynnego zmieniania skali mapy na obrazie ekranu podczas gestu zoomu
 * (tzw. multitouch).
 */
public class ZoomTouchScreenTool extends ZoomScreenTool {

	/**
	 * Advices {@link MapComponent} to change scale index and Map will be invalided.
	 *
	 * @param scaleIndexOffset
	 */
	public ZoomTouchScreenTool(int scaleIndexOffset) {
		// Same animated zoom as the button tool, tagged ZOOM_TOUCH so it is told apart from a
		// button zoom.
		super(MapToolType.ZOOM_TOUCH, scaleIndexOffset);
	}

}
