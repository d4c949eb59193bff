/*
 * Contract for toolbar items that ContextToolbarView's button click starts at a long-pressed
 * screen point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;

public interface ContextToolStarter {

	public abstract void startContextTool(MapComponent mapComponent,
			PointF touchPoint);

}
