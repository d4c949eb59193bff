/*
 * Decides which toolbar items appear in the context toolbar and in each map toolbar section,
 * creating new item instances on every call. The selection section depends on shared state. It is
 * filled only while the MapComponent singleton's selection layer is non-empty, and its table
 * button also needs a last subarea search selection in MLasMainExtendedActivity.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureAreaToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureLineToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToFullExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToOneKmExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToSelectionToolbarItem;
import pl.com.norveno.android.libs.mlasextension.activities.MLasMainExtendedActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.SubareaInfoSearchResultHandler;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasLiteToolbarItemListFactory extends ToolbarItemListFactory {

	public static final MLasLiteToolbarItemListFactory INSTANCE = new MLasLiteToolbarItemListFactory();
	
	protected MLasLiteToolbarItemListFactory() {
	}

	@Override
	public List<ToolbarItem> getContextToolbarItems() {
		// Items are returned in the order they are added, and all six are new objects on each
		// call.
		List<ToolbarItem> list = new ArrayList<ToolbarItem>();
		list.add(new MeasureLineToolbarItem());
		list.add(new MeasureAreaToolbarItem());
		list.add(new MLasLiteForestInfoToolbarItem());
		list.add(new ObjectIdentificationToolbarItem());
		list.add(new GotoPointToolbarItem());
		list.add(new ZoomToOneKmExtentToolbarItem());
		return list;
	}

	@Override
	public List<ToolbarItem> getMapToolbarItems(ToolbarViewSection sectionType) {
		// The value 5 is only the initial capacity; FOREST_TOOLS adds eight items.
		List<ToolbarItem> result = new ArrayList<ToolbarItem>(5);
		// A null section gives an empty list, and so does any section not handled below.
		if (sectionType != null) {
			switch (sectionType) {
			case FOREST_TOOLS:
				result.add(new MeasureLineToolbarItem());
				result.add(new MeasureAreaToolbarItem());
				result.add(new MLasLiteForestInfoToolbarItem());
				result.add(new MLasLiteAddressForestSearchToolbarItem());
				result.add(new MLasLiteForestInfoSearchToolbarItem());
				result.add(new ObjectIdentificationToolbarItem());
				result.add(new LayerMeasurementToolbarItem());
				result.add(new ZoomToFullExtentToolbarItem());
				break;
			case COMMON_TOOLS:
				result.add(new GotoPointToolbarItem());
				break;
			case SELECTION_TOOLS:
				// With an empty selection this section returns an empty list, so zoom, remove and
				// table items appear only when something is selected.
				if (!MapComponent.getInstance().getSelectionLayerManager().isSelectionEmpty()) {
					result.add(new ZoomToSelectionToolbarItem());
					result.add(new MlasLiteRemoveSelectionToolbarItem());
					if (isTableAvailable()) {
						result.add(new ShowSelectionGrid());
					}
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Returns true only when the map view's context is MLasMainExtendedActivity and its handler
	 * holds a non-null last selection id. In any other host it returns false.
	 */
	private boolean isTableAvailable() {
		boolean tableAvailable = false;
		if (MapComponent.getInstance().getMapView().getContext() instanceof MLasMainExtendedActivity) {
			MLasMainExtendedActivity mainExtActivity = (MLasMainExtendedActivity) (MapComponent.getInstance().getMapView().getContext());
			SubareaInfoSearchResultHandler subareaSearchHandler = mainExtActivity.getSubareaSearchResultHandler();
			if (subareaSearchHandler.getLastSearchSelectionId() != null) {
				tableAvailable = true;
			}
		}
		return tableAvailable;
	}

}
