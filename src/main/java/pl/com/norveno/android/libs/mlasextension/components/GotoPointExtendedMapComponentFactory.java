/*
 * Factory that hands out GotoPointExtendedMapComponent wherever a GotoPointMapComponentFactory is
 * used, so the ten-point limit applies to new components.
 */
package pl.com.norveno.android.libs.mlasextension.components;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponentFactory;

public class GotoPointExtendedMapComponentFactory extends GotoPointMapComponentFactory {

	@Override
	public GotoPointMapComponent create(MapComponent mapComponent) {
		return new GotoPointExtendedMapComponent(mapComponent);
	}

}
