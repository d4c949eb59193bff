package pl.com.norveno.android.libs.mlasextension.multimedia.views;

/**
 * One entry of an action list: an icon and a title, both resource ids.
 */
public class ActionItem {
	/**
	 * Final: an item never changes once made.
	 */
	public final int imageResource;
	public final int titleResource;

	public ActionItem(int imageResource, int titleResource) {
		this.imageResource = imageResource;
		this.titleResource = titleResource;
	}
}
