/*
 * Goto-point map component that differs from its base only in capping the number of goto points at
 * ten, through getMaxGotoPointsLimit.
 */
package pl.com.norveno.android.libs.mlasextension.components;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

public class GotoPointExtendedMapComponent extends GotoPointMapComponent {

	private static final int MAX_GOTO_POINTS_LIMIT = 10;

	public GotoPointExtendedMapComponent(MapComponent mapComponent) {
		super(mapComponent);
	}


	@Override
	public int getMaxGotoPointsLimit() {
		return MAX_GOTO_POINTS_LIMIT;
	}

}
