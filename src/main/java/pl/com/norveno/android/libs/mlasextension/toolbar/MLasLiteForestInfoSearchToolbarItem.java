/*
 * Starts a forest information search in ForestInfoSearchActivity. The host must be
 * MLasMainExtendedActivity. If its search handler holds a last selection id, a menu offers recent
 * results or a new, appended or intersected search; otherwise a new search begins directly. The
 * chosen mode opens a list of search types from getAvailableSearchTypes. Picking a type launches
 * the activity for result with the database path, type, mode, orientation and any last selection
 * id.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.SearchResult;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.SearchType;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MLasMainExtendedActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.SubareaInfoSearchResultHandler;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.view.ScreenOrientationSetter;

public class MLasLiteForestInfoSearchToolbarItem extends ToolbarItem implements MapToolStarter {

	public MLasLiteForestInfoSearchToolbarItem() {
		super(R.drawable.subarea_info_search, R.string.subarea_info_search_toolbar_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		MapView mapView = mapComponent.getMapView();
		if (mapView == null) {
			throw new IllegalStateException("MapView cannot be a null value.");
		}
		// The cast is unchecked, so any other host context throws ClassCastException here, unlike
		// the instanceof guards in the sibling items.
		MLasMainExtendedActivity mainExtActivity = (MLasMainExtendedActivity) (mapView.getContext());
		SubareaInfoSearchResultHandler subareaSearchHandler = mainExtActivity.getSubareaSearchResultHandler();
		// A non-null last selection id means earlier results exist that the menu can show, extend
		// or intersect.
		if (subareaSearchHandler.getLastSearchSelectionId() != null) {
			showSubareaInfoSearchOptions(mainExtActivity, subareaSearchHandler);
		} else {
			showSubareaInfoSearchDialog(mainExtActivity, SearchResult.NEW);
		}
	}

	private void showSubareaInfoSearchOptions(final Context context, final SubareaInfoSearchResultHandler subareaSearchHandler) {
		Resources res = context.getResources();

		String[] searchOptions = {
				res.getString(R.string.subarea_info_search_option_show_recent_search_results),
				res.getString(R.string.subarea_info_search_option_new_search),
				res.getString(R.string.subarea_info_search_option_append_results),
				res.getString(R.string.subarea_info_search_option_intersect_results)
		};
		AlertDialog dialog = new AlertDialog.Builder(context)//
				.setTitle(R.string.subarea_info_search_toolbar_title)//
				.setItems(searchOptions, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indexes follow the order of searchOptions: 0 shows recent results, and 1
						// to 3 open the type list with NEW, APPEND and INTERSECT. Any other index
						// does nothing.
						switch (which) {
							case 0:
								showRecentSearchInfoResults(subareaSearchHandler);
								break;
							case 1:
								showSubareaInfoSearchDialog(context, SearchResult.NEW);
								break;
							case 2:
								showSubareaInfoSearchDialog(context, SearchResult.APPEND);
								break;
							case 3:
								showSubareaInfoSearchDialog(context, SearchResult.INTERSECT);
								break;
							default:
								break;
						}
					}
				})//
				.setNeutralButton(R.string.close, null)//
				.create();
		// Touching outside dismisses the menu, and the neutral Close button has no listener, so it
		// only dismisses.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Protected, so subclasses can change which search types are offered. The array order fixes
	 * both the label shown in each row and the type that row selects.
	 */
	protected SearchType[] getAvailableSearchTypes() {
		SearchType[] searchTypes = new SearchType[] {
				SearchType.SEARCH_SUBAREA,
				SearchType.SEARCH_PARCEL,
				SearchType.SEARCH_PLANSYSTEM,
				SearchType.SEARCH_WOODSTOCK};
		return searchTypes;
	}

	private void showSubareaInfoSearchDialog(final Context context, final SearchResult searchResult) {
		SearchType[] searchTypes = getAvailableSearchTypes();
		String[] searchTypeItems = new String[searchTypes.length];

		{
			int i = 0;
			for (SearchType searchType : searchTypes) {
				// Each label comes from ResourcesHelper.getStringForEnum, so labels and types stay
				// at equal indexes.
				searchTypeItems[i++] = ResourcesHelper.getStringForEnum(context, searchType);
			}
		}
		// The anonymous listener reads this final reference, and the tapped row index selects the
		// matching finalSearchTypes entry.
		final SearchType[] finalSearchTypes = searchTypes;

		AlertDialog searchStartDialog = new AlertDialog.Builder(context)//
				.setTitle(R.string.title_forest_info_search)//
				.setItems(searchTypeItems, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startSubareaSearchForType(context, finalSearchTypes[which], searchResult);
					}
				})//
				.setCancelable(true)//
				.setNeutralButton(R.string.close, null)//
				.create();
		searchStartDialog.setCanceledOnTouchOutside(true);
		searchStartDialog.show();
	}

	private void showRecentSearchInfoResults(final SubareaInfoSearchResultHandler subareaSearchHandler) {
		subareaSearchHandler.showLastSubareaSearchResults();
	}

	private void startSubareaSearchForType(final Context context, final SearchType searchType, final SearchResult searchResult) {
		Intent intent = new Intent(context, ForestInfoSearchActivity.class);
		String dbPath = AMLDatabase.getDbPathDefault();
		intent.putExtra("key_db_path", dbPath);
		// Search type and result mode are passed as their enum toString names.
		intent.putExtra("forest_info_search_type", searchType.toString());
		intent.putExtra("forest_info_search_result", searchResult.toString());
		intent.putExtra("KEY_REQUESTED_ORIENTATION", ScreenOrientationSetter.getInstance().getOrientation().orientation);
		// The context here always comes from startMapTool's cast, so on that path this cast holds.
		MLasMainExtendedActivity mainExtActivity = (MLasMainExtendedActivity) context;
		// The selection id is added only when both a handler and an id exist, and it is unboxed
		// with longValue.
		if (mainExtActivity.getSubareaSearchResultHandler() != null
				&& mainExtActivity.getSubareaSearchResultHandler().getLastSearchSelectionId() != null) {
			intent.putExtra("key_last_selection_id", mainExtActivity.getSubareaSearchResultHandler().getLastSearchSelectionId().longValue());
		}
		// Request code 101 identifies this search when the activity's result returns to
		// onActivityResult of MLasMainExtendedActivity.
		mainExtActivity.startActivityForResult(intent, 101);
	}
}
