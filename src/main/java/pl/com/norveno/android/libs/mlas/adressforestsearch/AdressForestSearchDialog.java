/*
 * Lets the user pick a forest range, then optionally a compartment and a subarea, through three
 * cascading spinners, and then selects the matching polygons on the map. Choosing a range refills
 * the compartment adapter, and choosing a compartment refills the subarea adapter. Data-set
 * observers enable each spinner only while its adapter holds rows. The address composed in the
 * text view is the prefix that compartment and subarea searches match. Searches run in an
 * AsyncTask, register a selection with the record selection service, and handleSearchResults zooms
 * the map and closes the dialog.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.GeometryWithDataRowList;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

public class AdressForestSearchDialog extends SherlockDialogFragment {
	
	private static final boolean DEBUG = false;
	
	public static final String TAG = AdressForestSearchDialog.class.getSimpleName();
	
	/**
	 * Polygon tables searched for a range, a compartment and a subarea respectively;
	 * ID_ADRES_COLUMN is the only column read back, and its values become the selected record ids.
	 */
	private static final String LES_POL_TABLE = "les_pol";
	private static final String ODDZ_POL_TABLE = "oddz_pol";
	private static final String WYDZ_POL_TABLE = "wydz_pol";
	private static final String ID_ADRES_COLUMN = "id_adres";
	
	private AlertDialog dialog;

	private MapComponent mapComponent;
	private RecordSelectionService geometrySelectionManager = null;

	private TextView adressForestValue;
	private Spinner forestRangeValue;
	private Spinner compartmentValue;
	private Spinner subareaValue;

	private ForestRangeDataAdapter forestRangeAdapter;
	private CompartmentAdressAdapter compartmentDataAdapter;
	private SubareaAdressAdapter subareaDataAdapter;
	
	/**
	 * Current selection at each level; null and the empty string both mean "nothing chosen", since
	 * every check on them uses isNullOrEmpty.
	 */
	private String selectedCompartment = null;
	private ForestRangeRecord selectedForestRange = null;
	private String selectedSubarea = null;
	
	/**
	 * A dismiss requested after onSaveInstanceState is only recorded in wasDismissed, and onResume
	 * carries it out once the fragment is active again.
	 */
	private	boolean wasDismissed = false;
	private	boolean wasSavedInstanceState = false;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		mapComponent = MapComponent.getInstance();
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.adress_forest_search_dialog, null);
		
		adressForestValue = (TextView) view.findViewById(R.id.adress_forest_search_adressForestValue);
		
		AdapterViewOnItemSelectedListener itemSelectedListener = new AdapterViewOnItemSelectedListener(); 

		forestRangeAdapter = new ForestRangeDataAdapter();
		forestRangeValue = (Spinner) view.findViewById(R.id.adress_forest_search_forestRangeValue);
		forestRangeValue.setOnItemSelectedListener(itemSelectedListener);
		forestRangeValue.setAdapter(forestRangeAdapter);

		compartmentDataAdapter = new CompartmentAdressAdapter(getActivity());
		compartmentValue = (Spinner) view.findViewById(R.id.adress_forest_search_compartmentValue);
		compartmentValue.setOnItemSelectedListener(itemSelectedListener);
		compartmentValue.setAdapter(compartmentDataAdapter);
		// The observers keep each spinner's enabled state in step with its adapter's row count
		// after every refill.
		compartmentDataAdapter.registerDataSetObserver(new CompartmentDataSetObserver());

		subareaDataAdapter = new SubareaAdressAdapter(getActivity());
		subareaValue = (Spinner) view.findViewById(R.id.adress_forest_search_subareaValue);
		subareaValue.setOnItemSelectedListener(itemSelectedListener);
		subareaValue.setAdapter(subareaDataAdapter);
		subareaDataAdapter.registerDataSetObserver(new SubareaDataSetObserver());

		ButtonOnClickListener buttonClickListener = new ButtonOnClickListener();
		builder.setPositiveButton(R.string.search, buttonClickListener);
		builder.setNegativeButton(R.string.cancel, buttonClickListener);

		// Sets the initial enabled state from the adapters' counts; the compartment adapter starts
		// with an empty list, so its spinner starts disabled.
		updateAfterCompartmentDataAdapterChanged();
		updateAfterSubareaDataAdapterChanged();
		
		this.geometrySelectionManager = RecordSelectionServiceFactory.getInstance().getService();
		
        builder.setTitle(getString(R.string.adress_forest_search_title));
        builder.setCancelable(true);
        builder.setView(view);

        dialog = builder.create();
        
		// Search stays disabled until setSelectedForestRange enables it. Setting a
		// View.OnClickListener directly on the button replaces AlertDialog's default handling,
		// which would close the dialog after the click; the dialog now stays open until
		// handleSearchResults dismisses it.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				
				Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						startSearchForObjects();
					}
				});
				
			}
		});

        dialog.setCanceledOnTouchOutside(true);
        
		return dialog;
	}
	
    /**
     * An empty string rather than null is passed when no range is chosen, so the compartment
     * adapter clears itself without querying.
     */
    private String getSelectedForestRangeAdress() {
        return selectedForestRange == null ? StringUtils.EMPTY : selectedForestRange.adress;
    }
	
    /**
     * Completes a dismiss that was deferred while state was saved. The range list is loaded only
     * while its adapter is empty, so returning to the dialog does not reload it.
     */
    @Override
    public void onResume() {
    	super.onResume();

		wasSavedInstanceState = false;
    	if(wasDismissed) {
    		dismiss();
    		return;
    	}
    	
		if(forestRangeAdapter.getCount() == 0) {
			forestRangeAdapter.fillWithData();
		}
    }
	
    @Override
    public void dismiss() {
    	wasDismissed = true;
    	if(!wasSavedInstanceState) {
    		super.dismiss();
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	wasSavedInstanceState = true;
    	super.onSaveInstanceState(outState);
    }
	
	private class CompartmentDataSetObserver extends DataSetObserver {

		public CompartmentDataSetObserver() {
		}

		@Override
		public void onChanged() {
			super.onChanged();
			updateAfterCompartmentDataAdapterChanged();
		}
	}

	private class SubareaDataSetObserver extends DataSetObserver {

		public SubareaDataSetObserver() {
		}

		@Override
		public void onChanged() {
			super.onChanged();
			updateAfterSubareaDataAdapterChanged();
		}
	}

	/**
	 * The negative button closes the dialog, and the positive button starts the search.
	 */
	private class ButtonOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			if(DialogInterface.BUTTON_NEGATIVE == which) {
				dismiss();
			} else if(DialogInterface.BUTTON_POSITIVE == which) {
				startSearchForObjects();
			}
		}
	}
	
	/**
	 * One listener serves all three spinners and tells them apart by identity. After any selection
	 * the displayed address is rebuilt from the current state.
	 */
	private class AdapterViewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if(parent == forestRangeValue) {
				setSelectedForestRange((ForestRangeRecord) forestRangeValue.getSelectedItem());
			} else if(parent == compartmentValue) {
				setSelectedCompartment((String) compartmentValue.getSelectedItem());
			} else if(parent == subareaValue) {
				setSelectedSubarea((String) subareaValue.getSelectedItem());
			}
			
			updateAdressForestValue();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	/**
	 * Acts only on a real change. It resets the subarea to empty and to the first row, and
	 * disables its spinner until the subarea adapter's refill re-enables it through
	 * SubareaDataSetObserver.
	 */
	private void setSelectedCompartment(String compartmentAdress) {
		if(!StringUtils.equals(selectedCompartment, compartmentAdress)) {
			selectedCompartment = compartmentAdress;
			subareaValue.setEnabled(false);
			setSelectedSubarea(StringUtils.EMPTY);
			subareaValue.setSelection(0);
			subareaDataAdapter.fillDataForCompartment(getSelectedForestRangeAdress(), selectedCompartment);
		}
	}
	
	/**
	 * Compares references, so reselecting the same record does nothing. Search is enabled exactly
	 * when a range exists. Clearing the compartment cascades to the subarea, and the compartment
	 * list reloads for the new range, or empties when the range is null.
	 */
	private void setSelectedForestRange(ForestRangeRecord forestRange) {
		if(selectedForestRange != forestRange) {
			selectedForestRange = forestRange;
			boolean hasForestRange = selectedForestRange != null;
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(hasForestRange);
			
			compartmentValue.setEnabled(false);
			subareaValue.setEnabled(false);
			setSelectedCompartment(StringUtils.EMPTY);
			compartmentValue.setSelection(0);
			compartmentDataAdapter.fillDataWithForestRange(getSelectedForestRangeAdress());
		}
	}

	private void setSelectedSubarea(String subareaAdress) {
		if(!StringUtils.equals(selectedSubarea, subareaAdress)) {
			selectedSubarea = subareaAdress;
		}
	}
	
	/**
	 * The deepest non-empty level decides the search. With no compartment, the range address is
	 * used. With a compartment but no subarea, the displayed "range-compartment" text is used.
	 * Otherwise "range-compartment-subarea" is used. The range dereference relies on Search being
	 * enabled only when a range is selected.
	 */
	private void startSearchForObjects() {
		if(StringUtils.isNullOrEmpty(selectedCompartment)) {
			startSearchForForestRangeGeometry(selectedForestRange.adress);
		} else if(StringUtils.isNullOrEmpty(selectedSubarea)) {
			startSearchForCompartmentGeometry(adressForestValue.getText().toString());
		} else {
			startSearchForSubareaGeometry(adressForestValue.getText().toString());
		}
	}

	/**
	 * The shown tasks always pass a new wrapper, so the toast depends on isEmpty. An empty result
	 * clears the map selection, still closes the dialog, and shows the toast. A non-empty one
	 * zooms to the selection extent and, if localization is on, switches off GPS tracking.
	 */
	private void handleSearchResults(AdressSearchResult result) {
		// A dialog the user closed while the search ran leaves the map as it is.
		if(!isAdded()) {
			return;
		}
		if(result != null) {
			SelectionLayerManager selectionLayerManager = mapComponent.getSelectionLayerManager();
			
			if(result.isEmpty()) {
				selectionLayerManager.clearSelection();
			} else {
				selectionLayerManager.setRecordSelection(result.selectionInfo.selectionId);

				if(! selectionLayerManager.isSelectionEmpty()) {
					mapComponent.setMapExtent(selectionLayerManager.getSelectionExtent(), true);
					if(mapComponent.getGpsComponent().isLocalizationEnabled()) {
						mapComponent.getGpsComponent().setTrackingEnabled(false);
					}
				}
			}
			mapComponent.invalidateMapView();
			dismiss();
		}
		
		if(result == null || result.isEmpty()) {
			Toast.makeText(getActivity(), R.string.adress_forest_search_results_empty, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * From Honeycomb on, the task runs on the thread pool rather than the serial default executor.
	 * params[0] is the address, and params[1] is the localized description prefix for the
	 * selection.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startSearchForForestRangeGeometry(String adress) {
		AsyncTask<String, Void, RecordSelectionInfo> searchTask = new AsyncTask<String, Void, RecordSelectionInfo>() {

			@Override
			protected RecordSelectionInfo doInBackground(String... params) {
				return createSelectionForForestRangeGeometry(params[0], params[1]);
			}
			
			@Override
			protected void onPostExecute(RecordSelectionInfo result) {
				handleSearchResults(new AdressSearchResult(result));
			}

		};
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[]{adress, getString(R.string.adress_forest_search_selection_description)});
		} else {
			searchTask.execute(new String[]{adress, getString(R.string.adress_forest_search_selection_description)});
		}
	}

	/**
	 * When no compartment polygon matches the prefix, the background step falls back to subarea
	 * polygons with the same prefix. Only if both are null does the result count as empty.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startSearchForCompartmentGeometry(String adress) {
		AsyncTask<String, Void, RecordSelectionInfo> searchTask = new AsyncTask<String, Void, RecordSelectionInfo>() {

			@Override
			protected RecordSelectionInfo doInBackground(String... params) {
				RecordSelectionInfo compartmentResult = createSelectionForCompartmentGeometry(params[0], params[1]);
				if(compartmentResult == null) {
					compartmentResult = createSelectionForSubareaGeometry(params[0], params[1]);
				}
				return compartmentResult;
			}
			
			@Override
			protected void onPostExecute(RecordSelectionInfo result) {
				handleSearchResults(new AdressSearchResult(result));
			}

		};
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[]{adress, getString(R.string.adress_forest_search_selection_description)});
		} else {
			searchTask.execute(new String[]{adress, getString(R.string.adress_forest_search_selection_description)});
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startSearchForSubareaGeometry(String adressForestPrefix) {
		AsyncTask<String, Void, RecordSelectionInfo> searchTask = new AsyncTask<String, Void, RecordSelectionInfo>() {

			@Override
			protected RecordSelectionInfo doInBackground(String... params) {
				return createSelectionForSubareaGeometry(params[0], params[1]);
			}
			
			@Override
			protected void onPostExecute(RecordSelectionInfo result) {
				handleSearchResults(new AdressSearchResult(result));
			}

		};
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[]{adressForestPrefix, getString(R.string.adress_forest_search_selection_description)});
		} else {
			searchTask.execute(new String[]{adressForestPrefix, getString(R.string.adress_forest_search_selection_description)});
		}
	}

	/**
	 * The first 10 characters of adr_les must equal the range address exactly. Each row's first
	 * data value is parsed with Long.valueOf, so a non-numeric id throws in the background thread.
	 * Returning null on zero rows is what makes AdressSearchResult empty. The selection
	 * description is the localized text followed by the address.
	 */
	private RecordSelectionInfo createSelectionForForestRangeGeometry(String forestRangeAdress, String selectionDescription) {
		String filterExpr = String.format("SUBSTR(adr_les, 1, 10)='%s'", escapeSqlLiteral(forestRangeAdress));
		GeometryWithDataRowList records = AMLDatabase.getInstance().getGeometryWithData(LES_POL_TABLE, mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID(),
				new String[] {ID_ADRES_COLUMN}, filterExpr, null, false);
		if(records.size() == 0) {
			return null;
		}
		
		ArrayList<Long> selectedItemIds = new ArrayList<Long>();
		for (GeometryWithDataRow row : records) {
			selectedItemIds.add(Long.valueOf(row.dataValues[0]));
		}

		return geometrySelectionManager.addSelection(new RecordSelectionInfo(null, LES_POL_TABLE, ID_ADRES_COLUMN,
				null, selectionDescription + forestRangeAdress, selectedItemIds.size()), selectedItemIds);
	}

	private RecordSelectionInfo createSelectionForCompartmentGeometry(String adressForestPrefix, String selectionDescription) {
		// "%%" in the format becomes a literal "%", so prefix "abc" yields adr_les LIKE 'abc%'.
		// Every compartment polygon whose address starts with the prefix matches.
		String filterExpr = String.format("adr_les LIKE '%s%%'", escapeSqlLiteral(adressForestPrefix));
		GeometryWithDataRowList records = AMLDatabase.getInstance().getGeometryWithData(ODDZ_POL_TABLE, mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID(),
				new String[] {ID_ADRES_COLUMN}, filterExpr, null, false);
		if(records.size() == 0) {
			return null;
		}
		
		ArrayList<Long> selectedItemIds = new ArrayList<Long>();
		for (GeometryWithDataRow row : records) {
			selectedItemIds.add(Long.valueOf(row.dataValues[0]));
		}

		return geometrySelectionManager.addSelection(new RecordSelectionInfo(null, ODDZ_POL_TABLE, ID_ADRES_COLUMN,
				null, selectionDescription + adressForestPrefix, selectedItemIds.size()), selectedItemIds);
	}

	/**
	 * Null map settings yield null, which the dialog reports as an empty result. Otherwise this
	 * matches compartment search but reads the subarea polygon table.
	 */
	private RecordSelectionInfo createSelectionForSubareaGeometry(String adressForestPrefix, String selectionDescription) {
		MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
		if (mapViewSettings == null) {
			return null;
		}
		
		AMLDatabase amlDb = AMLDatabase.getInstance();
		
		String filterExpr = String.format("adr_les LIKE '%s%%'", escapeSqlLiteral(adressForestPrefix));
		GeometryWithDataRowList records = amlDb.getGeometryWithData(WYDZ_POL_TABLE, mapViewSettings.getMapReferenceSystem().getSRID(),
				new String[] {ID_ADRES_COLUMN}, filterExpr, null, false);
		if(records.size() == 0) {
			return null;
		}
		
		ArrayList<Long> selectedItemIds = new ArrayList<Long>();
		for (GeometryWithDataRow row : records) {
			selectedItemIds.add(Long.valueOf(row.dataValues[0]));
		}

		return geometrySelectionManager.addSelection(new RecordSelectionInfo(null, WYDZ_POL_TABLE, ID_ADRES_COLUMN,
				null, selectionDescription + adressForestPrefix, selectedItemIds.size()), selectedItemIds);
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal.
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Wraps a selection that may be null; null means the search found no polygons.
	 */
	public class AdressSearchResult {
		
		public final RecordSelectionInfo selectionInfo;
		
		public AdressSearchResult(RecordSelectionInfo selectionInfo) {
			this.selectionInfo = selectionInfo;
		}
		
		public boolean isEmpty() {
			return selectionInfo == null;
		}
	}
	
	/**
	 * Appends levels until the first empty one, so a subarea is ignored without a compartment. For
	 * example, range "R", compartment "12" and subarea "a" give "R-12-a", while range "R" with no
	 * compartment gives just "R".
	 */
	private void updateAdressForestValue() {
		StringBuilder adressForestStrBld = new StringBuilder();
		if(selectedForestRange != null) {
			adressForestStrBld.append(selectedForestRange.adress);
			if(!StringUtils.isNullOrEmpty(selectedCompartment)) {
				adressForestStrBld.append('-').append(selectedCompartment);
				if(!StringUtils.isNullOrEmpty(selectedSubarea)) {
					adressForestStrBld.append('-').append(selectedSubarea);
				}
			}
		}
		adressForestValue.setText(adressForestStrBld.toString());
	}

	/**
	 * Called at creation and on every adapter change; the spinner is usable only when it has at
	 * least one row.
	 */
	private void updateAfterCompartmentDataAdapterChanged() {
		boolean hasCompartments = compartmentDataAdapter.getCount() > 0;
		compartmentValue.setEnabled(hasCompartments);
	}
	
	private void updateAfterSubareaDataAdapterChanged() {
		boolean hasSubareas = subareaDataAdapter.getCount() > 0;
		subareaValue.setEnabled(hasSubareas);
	}
}
