/*
 * Takes the result of a subarea search, stores its selection id in private shared preferences, and
 * shows it in two ways: as highlighted geometries on the map and as a ResultTableFragment list.
 * handleActivityResult is the entry point once the search activity returns, and
 * showLastSubareaSearchResults can show the stored id again later. Clicking a row opens a small
 * action dialog that either zooms the map to that subarea or starts ForestInfoActivity; both paths
 * close the result list. The host calls onCreate to reattach the click listener to a restored
 * fragment, and onDestroy to detach it and dismiss the tracked alert.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRowList;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ResultTableFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.view.ScreenOrientationSetter;

public class SubareaInfoSearchResultHandler {
	private static final boolean DEBUG = false;
	private static final String TAG = SubareaInfoSearchResultHandler.class
			.getSimpleName();

	/**
	 * onCreate finds the restored result list by this tag, so it must match the one used in
	 * showSelectedDataInGrid.
	 */
	private static final String SEARCH_RESULT_DIALOG_TAG = ResultTableFragment.class
			.getSimpleName();

	/**
	 * Column and table shared by the map selection layer and the single-subarea geometry query in
	 * showSubareaOnMap.
	 */
	private static final String ID_ADRES_COLUMN = "id_adres";
	private static final String WYDZ_POL_TABLE = "wydz_pol";

	/**
	 * Nazwa prywatnej zawartości shared prefs
	 */
	private static final String SHARED_PREFS_NAME = SubareaInfoSearchResultHandler.class
			.getSimpleName();

	/**
	 * Klasa z kluczami zapamiętywanych wartości w shared prefs.
	 */
	private static class SharedPrefsKey {
		private static final String lastSearchSelectionId = "lastSearchSelectionId";
	}

	private final MapView mapView;
	private final RecordSelectionService selectionService;

	/**
	 * Result list currently shown, or null. It is replaced on each new search and set to null when
	 * dismissed or on destroy.
	 */
	private ResultTableFragment searchResultTable = null;

	/**
	 * Tab tag returned by the search activity under key_forest_info and passed on to
	 * ForestInfoActivity when non-empty. It is only overwritten when that extra is present, so a
	 * later result without the extra keeps the earlier tag.
	 */
	private String searchedTabTag = null;

	/**
	 * Keeps the last selection id across handler instances, so results can be shown again later.
	 */
	private SharedPreferences sharedPrefs = null;

	public SubareaInfoSearchResultHandler(MapView mapView) {
		this.mapView = mapView;
		this.selectionService = RecordSelectionServiceFactory.getInstance()
				.getService();
		sharedPrefs = mapView.getContext().getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void onCreate(Bundle savedInstanceState) {
		// Only on recreation: the fragment comes back from the fragment manager, but the listener
		// is a field of this object and has to be set again so that row clicks reach this
		// instance.
		if (savedInstanceState != null) {
			FragmentManager fm = mapView.getSupportFragmentManager();

			searchResultTable = (ResultTableFragment) fm
					.findFragmentByTag(SEARCH_RESULT_DIALOG_TAG);
			if (searchResultTable != null) {
				searchResultTable
						.setOnResultItemClickListener(onResultItemClickListener);
			}
		}
	}

	/**
	 * Detaching the listener leaves the fragment with no reference to this handler;
	 * setLastDialog(null) dismisses any alert it tracks.
	 */
	public void onDestroy() {
		if (searchResultTable != null) {
			searchResultTable.setOnResultItemClickListener(null);
			searchResultTable = null;
		}
		setLastDialog(null);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void handleActivityResult(int resultCode, Intent data) {
		// Any other result code, such as a cancel, is ignored and the stored id is left as it was.
		if (resultCode == Activity.RESULT_OK) {
			Long selectionId = data.getExtras().getLong(
					"key_selection_result_search_id");
			// Id 0 counts as no selection and shows an error alert. A missing extra also yields 0,
			// since Bundle.getLong returns 0 when the key is absent.
			if ((selectionId != null) && (selectionId != 0)) {
				// Stored before the results are shown, because showLastSubareaSearchResults reads
				// the id back from preferences.
				setLastSearchSelectionId(selectionId);
				if (data.getExtras().containsKey(
						"key_forest_info")) {
					searchedTabTag = data.getExtras().getString(
							"key_forest_info");
				}
				showLastSubareaSearchResults();
			} else {
				showNoSelectionInfoError();
			}
		}
	}

	public void showLastSubareaSearchResults() {
		Long selectionId = getLastSearchSelectionId();
		// Null means nothing was stored, or the stored id was cleared to the -1 marker.
		if (selectionId == null) {
			Log.w(TAG,
					"showLastSubareaSearchResults(): selectionId==null");
		} else {
			// geometrie
			showSelectedGeometries(selectionId);
			// dane tabelaryczne
			showSelectedDataInGrid(selectionId);
		}
	}

	private void showSelectedDataInGrid(long selectionId) {
		if (mapView == null) {
			throw new IllegalStateException(
					"MapView cannot be a null reference.");
		}
		FragmentManager fragmentManager = mapView.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		{
			// The old fragment is removed in the same transaction that adds the new one, so only
			// one result list stays attached.
			if (searchResultTable != null) {
				fragmentTransaction.remove(searchResultTable);
				searchResultTable = null;
			}

			// A new fragment is built for every search rather than updating the old one. It reads
			// from the default database path for the given selection id.
			searchResultTable = new ResultTableFragment();
			searchResultTable
					.setDataDbPath(AMLDatabase.getDbPathDefault());

			searchResultTable.setSelectionId(selectionId);

			searchResultTable.setOnResultItemClickListener(onResultItemClickListener);

			fragmentTransaction.add(searchResultTable, SEARCH_RESULT_DIALOG_TAG);
		}

		// Allows the add even after the activity has saved its state, where commit would throw.
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void dismissSearchResultDialog() {
		if (searchResultTable != null) {
			searchResultTable.dismiss();
			searchResultTable = null;
		}
		
	}

	/**
	 * Used by both new and restored fragments; it passes the clicked subarea's arod id on to the
	 * options dialog.
	 */
	private ResultTableFragment.OnResultItemClickListener onResultItemClickListener = new ResultTableFragment.OnResultItemClickListener() {
		public void onResultItemClick(final FSubarea subarea) {
			showSubareaOptionsDialog(subarea.getArodID());
		}

	};

	/**
	 * Wyświetla menu kontekstowe, kiedy na liście (tabeli wyników) zostanie
	 * kliknięty wydział.
	 * 
	 * @param arodId
	 *            Identyfikator wybranego wydziału.
	 */
	private void showSubareaOptionsDialog(final int arodId) {
		// The click handler tells the two actions apart by title resource, not by position, so
		// their order here can change.
		final ActionItem[] actionItems = {
				new ActionItem(R.drawable.zoom_to_selection_with_tool_background, R.string.subarea_info_search_subarea_option_show_on_map),
				new ActionItem(R.drawable.forest_info_tool_with_tool_background, R.string.forestinfosearchactivity_searchtype_search_subarea)
				};
		Context context = mapView.getContext();

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		ListAdapter adapter = new ActionItemAdapter(context, actionItems);
		dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// item is the clicked row's position in the adapter, which indexes the same
				// actionItems array.
				if (actionItems[item].titleResource == R.string.subarea_info_search_subarea_option_show_on_map) {
					showSubareaOnMap(arodId);
				} else if (actionItems[item].titleResource == R.string.forestinfosearchactivity_searchtype_search_subarea) {
					// Uses the path of the current database instance, while the result list uses
					// the default path.
					showForestInfoData(AMLDatabase.getInstance().getDbPath(), arodId);
				} 

			}
		});

		AlertDialog alert = dialog.create();
		alert.setCanceledOnTouchOutside(true);
		// Called between create() and show(), because window features must be requested before the
		// dialog installs its content when it is shown.
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}

	/**
	 * Builds the same extras as MLasLiteForestInfoTool, plus the searched tab tag when there is
	 * one, then dismisses the result list.
	 */
	private void showForestInfoData(String dbPath, int arodesIntNum) {
		Context viewContext = mapView.getContext();
		Intent startIntent = new Intent(viewContext, ForestInfoActivity.class);
		startIntent.putExtra("key_arod_id", arodesIntNum);
		startIntent.putExtra("key_db_path", dbPath);
		startIntent.putExtra("key_app_type", ForestInfoActivity.AppType.LITE.toString());
		startIntent.putExtra("REQUESTED_ORIENTATION_KEY",
				ScreenOrientationSetter.getInstance().getOrientation().orientation);
		if(!StringUtils.isNullOrEmpty(searchedTabTag)) {
			startIntent.putExtra("key_forest_info", searchedTabTag);
		}
		viewContext.startActivity(startIntent);

		dismissSearchResultDialog();
	}

	/**
	 * Metoda wywoływana po utworzeniu nowego {@link #lastDialog} tak aby nie
	 * powstawały równoległe dialogi, lecz w danej chwili pojawi się tylko
	 * jeden. Odpowiednia ustawia właściwość {@link #lastDialog}.
	 * 
	 * @param dlg
	 *            Nowy dialog przypisany właściwości {@link #lastDialog} lub
	 *            null (zwolnienie reperu).
	 */
	private void setLastDialog(AlertDialog dlg) {
		// Passing the same dialog again does nothing. Otherwise the previous dialog is dismissed
		// before the new one replaces it, and passing null just dismisses the previous one.
		if (lastDialog != dlg) {
			if (lastDialog != null) {
				lastDialog.dismiss();
			}
			lastDialog = dlg;
		}
	}

	/**
	 * Ostatni wyświetlony dialog lub null.
	 */
	private AlertDialog lastDialog = null;

	/**
	 * Ustawia zasięg mapy na geometrię wydziału.
	 * 
	 * @param subareaArodId
	 *            Identyfikator wybranego wydziału.
	 */
	private void showSubareaOnMap(int subareaArodId) {
		AMLDatabase amlDb = AMLDatabase.getInstance();
		// Queries the subarea polygon in the map's SRID. For example, id 1234 gives the filter
		// id_adres=1234, and Locale.ENGLISH keeps the digits ASCII whatever the device locale.
		GeometryWithDataRowList geomList = amlDb.getGeometryWithData(WYDZ_POL_TABLE,
				mapView.getMapComponent().getMapSchema().getMapSrid(),
				new String[] {}, String.format(Locale.ENGLISH, "%s=%d",
						ID_ADRES_COLUMN, subareaArodId), null, false);
		// Only a single exact match zooms the map. Zero or several rows show the no-subarea toast
		// and leave the list open.
		if (geomList.size() == 1) {
			MapExtent geomExtent = JtsGeometryHelper
					.getMapExtent(geomList.get(0).geometry);
			mapView.getMapComponent().setMapExtent(geomExtent, true);

			dismissSearchResultDialog();
		} else {
			showInfoToast(R.string.subarea_info_search_on_result_item_click_no_subarea);
		}
	}

	private void showInfoToast(int msgId) {
		Toast.makeText(mapView.getContext(), msgId, Toast.LENGTH_SHORT).show();
	}

	private void showSelectedGeometries(long selectionId) {
		RecordSelectionInfo selectionInfo = selectionService
				.getSelection(selectionId);
		// An unknown selection id is treated as an error here, not as an empty result.
		if (selectionInfo == null) {
			throw new IllegalStateException(String.format(
					"Unexpected null result on selection id=%d.", selectionId));
		}

		MapComponent mapComponent = mapView.getMapComponent();
		SelectionLayerManager selectionLayerManager = mapComponent
				.getSelectionLayerManager();

		// A null or zero item count clears any old highlight and tells the user the search found
		// nothing.
		if ((selectionInfo.itemsCount == null)
				|| (selectionInfo.itemsCount == 0)) {
			selectionLayerManager.clearSelection();

			showInfoToast(R.string.subarea_info_search_selection_result_empty);
		} else {
			selectionLayerManager.setGeometryRecordSelection(selectionId,
					WYDZ_POL_TABLE,
					ID_ADRES_COLUMN);
			// Records may exist with no matching polygons in wydz_pol, so emptiness is checked
			// again after the selection layer is filled.
			if (selectionLayerManager.isSelectionEmpty()) {
				showInfoToast(R.string.subarea_info_search_selection_result_with_no_geometry);
			} else {
				// ustawiamy extent mapy
				mapComponent.setMapExtent(
						selectionLayerManager.getSelectionExtent(), true);
				// Tracking is switched off only when localization is on; otherwise the GPS state
				// is left unchanged.
				if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
					mapComponent.getGpsComponent().setTrackingEnabled(false);
				}
			}
		}

		// The map is redrawn in every branch, including after the selection was cleared.
		mapComponent.invalidateMapView();
	}

	private void showNoSelectionInfoError() {
		AlertDialog dialog = new AlertDialog.Builder(mapView.getContext())
				.setTitle(R.string.subarea_info_search_toolbar_title)
				.setMessage(R.string.subarea_info_search_result_error_no_selection)
				.setIcon(R.drawable.ic_action_warning)
				.setNeutralButton(R.string.close, null).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// Tracked here so that a later error alert or onDestroy dismisses this one.
		setLastDialog(dialog);
	}

	/**
	 * Pobiera identyfikator ostatniego poprawnego wyniku wyszukiwania.
	 * 
	 * @return Identyfikator obiektu wyniku lub null jesli obiekt nie istnieje.
	 */
	public Long getLastSearchSelectionId() {
		// -1 marks "no id": it is the default when the key was never written and the value that
		// setLastSearchSelectionId(null) stores.
		long lastId = sharedPrefs.getLong(
				SharedPrefsKey.lastSearchSelectionId, -1);
		if (lastId == -1) {
			return null;
		} else {
			return Long.valueOf(lastId);
		}
	}

	/**
	 * Unieważnia (kasuje) ostatni wynik wyszukiwania.
	 */
	public void clearLastSearchSelection() {
		setLastSearchSelectionId(null);
	}

	/**
	 * Zapamiętuje nowy identyfikator wyniku wyszukiwania.
	 * 
	 * @param val
	 *            Identyfikator wyniku lub null dla wykasowania zawartości.
	 */
	private void setLastSearchSelectionId(Long val) {
		SharedPreferences.Editor spEditor = sharedPrefs.edit();
		// Null is saved as the -1 marker rather than removing the key, and
		// getLastSearchSelectionId reads that marker back as null.
		spEditor.putLong(SharedPrefsKey.lastSearchSelectionId, (val == null) ? -1
				: val);
		// commit() writes synchronously, so the id is saved before the caller goes on to show
		// results.
		spEditor.commit();
	}

	/**
	 * Icon and title for one row of the options dialog; titleResource also identifies which action
	 * was chosen.
	 */
	public static class ActionItem {
		public final int imageResource;
		public final int titleResource;

		public ActionItem(int imageResource, int titleResource) {
			this.imageResource = imageResource;
			this.titleResource = titleResource;
		}
	}

	private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6f;

	/**
	 * Inner rather than static because getView reads the display density through mapView.
	 */
	public class ActionItemAdapter extends ArrayAdapter<ActionItem> {

		public ActionItemAdapter(Context context, ActionItem[] actionItems) {
			// Uses the platform select_dialog_item layout, whose text1 view gets each title and a
			// left icon.
			super(context, android.R.layout.select_dialog_item,
					android.R.id.text1, actionItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			ActionItem actionItem = getItem(position);
			tv.setCompoundDrawablesWithIntrinsicBounds(actionItem.imageResource,
					0, 0, 0);
			tv.setText(actionItem.titleResource);
			// Converts the dip padding to pixels with rounding. At density 2.0 that is 6 × 2 + 0.5
			// = 12.5, which the cast makes 12 px.
			int dp5 = (int) (COMPOUND_DRAWABLE_PADDING_DIP
					* mapView.getContext().getResources().getDisplayMetrics().density + 0.5f);
			tv.setCompoundDrawablePadding(dp5);
			return v;
		}
	}
}
