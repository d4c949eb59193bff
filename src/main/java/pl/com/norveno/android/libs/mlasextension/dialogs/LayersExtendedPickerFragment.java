package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mlas.dialogs.LayersPickerFragment;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.AttributeTableActivity;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.view.ScreenOrientationSetter;

/**
 * Layers Picker dialog, so you can select layers that must be visible on the map 
 */

public  class LayersExtendedPickerFragment extends LayersPickerFragment{

	/**
	 * Measurement layers list
	 */
	private List<MapLayer> measuredList;
	
	/**
	 * Selected measurement layers list
	 */
	private List<MapLayer> selectedMeasureList;
	
	/**
	 * tab host instance
	 */
	private TabHost tabHost;
	
	/**
	 * Measurement layers adapter
	 */
	private MeasureLayersAdapter measuredAdapter;
	
	/**
	 * Tabable layers adapter
	 */
	private MeasureLayersAdapter layersAdapter;
	
	/**
	 * Measurement layers listview 
	 */
	private ListView measuredListView;
	
	/**
	 * Constant for storing the current tab. Used in {@link LayersExtendedPickerFragment#onSaveInstanceState(Bundle)} and {@link LayersExtendedPickerFragment#onCreateDialog(Bundle)}
	 */
	private static final String KEY_CURRENT_TAB = "CurrentTab";
	
	/**
	 * Types of items in layers list
	 */
	private static class ItemViewType {
		/**
		 * Item with button for attribute table
		 */
		public static final int BUTTON_ITEM = 1;
		
		/**
		 * Simple item without button for attribute table
		 */
		public static final int SIMPLE_ITEM = 0;
		
		/**
		 * Number of items types / Size of array. 
		 */
		public static final int ITEMS = 2;	
	}	


    /**
     * Builds a two-tab dialog: measurement layers and ordinary layers. Each list is checked
     * against a selection list that the adapter edits in place, and that same list is handed back
     * to the activity when the dialog closes.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layers_measures_picker_fragment, null);
        // loading layers names visible on the map
        loadLayers();
        // Must run before the adapters are built, because addItems keeps references to
        // measuredList and selectedMeasureList rather than copies.
        loadMeasurementLayers();
		layersAdapter = new MeasureLayersAdapter();
		layersListView = (ListView)view.findViewById(R.id.layersList);
		layersAdapter.addItems(layersList, selectedLayersList);
		layersListView.setAdapter(layersAdapter);
		
        measuredAdapter = new MeasureLayersAdapter();
        measuredListView = (ListView)view.findViewById(R.id.measuredList);
		measuredAdapter.addItems(measuredList, selectedMeasureList);
		measuredListView.setAdapter(measuredAdapter);
		tabHost = (TabHost)view.findViewById(android.R.id.tabhost);
		// setup() is required before tabs can be added to a TabHost found by id instead of a
		// TabActivity.
		tabHost.setup();
		tabHost.setCurrentTab(0);
		TabSpec tspec1 = tabHost.newTabSpec("layerTab");
		tspec1.setIndicator(getString(R.string.map_menu_layers));
		tspec1.setContent(R.id.layersList);
		TabSpec tspec2 = tabHost.newTabSpec("measureTab");
		tspec2.setIndicator(getString(R.string.layerMeasurementTool_settings_title));
		tspec2.setContent(R.id.measuredList);
		// The measurement tab is added first, so index 0 is the measurement list and index 1 the
		// layers list. The index saved in onSaveInstanceState relies on this order.
		tabHost.addTab(tspec2);
		tabHost.addTab(tspec1);        
        builder.setView(view);
		builder.setNeutralButton(R.string.close, null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The saved tab index is restored only after both tabs exist; an index set earlier would
		// refer to a tab not yet added.
		if(savedInstanceState!=null)
			tabHost.setCurrentTab(savedInstanceState.getInt(KEY_CURRENT_TAB));
        return dialog;
    }	
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// tabHost is null if the state is saved before onCreateDialog has run. In that case no key
		// is written and the restore falls back to getInt's default of 0.
		if(tabHost != null)
			outState.putInt(KEY_CURRENT_TAB, tabHost.getCurrentTab());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The cast throws ClassCastException if the hosting activity does not implement
		// LayersPickerDialogListener. The null check only covers a detached fragment.
		LayersPickerDialogListener clickListener = (LayersPickerDialogListener) getActivity();
		
		if (clickListener != null)
			clickListener.onFinishLayersPickerDialog(layersAdapter.getSelectedLayers(),
				measuredAdapter.getSelectedLayers());
		super.cancelDialog(dialog);
	}

	/**
	 * Cancelling can also lead to dismissal, so the listener may be notified twice with the same
	 * selection lists.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
	// Call the parent activity listener method with an argument - chosen layer items
		LayersPickerDialogListener clickListener = (LayersPickerDialogListener) getActivity();
		
		if (clickListener != null)
			clickListener.onFinishLayersPickerDialog(layersAdapter.getSelectedLayers(),
				measuredAdapter.getSelectedLayers());
		super.dismissDialog(dialog);
	}


    /**
     * Populates {@link LayersExtendedPickerFragment#measuredList} and {@link LayersExtendedPickerFragment#selectedMeasureList} lists with measurement layers
     */
    private void loadMeasurementLayers() {
    	// gets list of measurement layers from mapSchema
    	measuredList = MapComponent.getInstance().getMapSchema().getMeasuredLayers();
        // A measurement layer starts checked exactly when it is currently visible on the map.
        selectedMeasureList = new ArrayList<MapLayer>();
        for(int i = 0; i < measuredList.size(); ++i) {
            if(measuredList.get(i).isVisible()) {
                selectedMeasureList.add(measuredList.get(i));
            }
        }
    }
	
	/**
	 * Caches the row views so recycled rows skip findViewById. attributeButton stays null for rows
	 * inflated from layers_row.
	 */
	public static class ViewHolder {
		/**
		 * Checkbox with layer name
		 */
		public CheckBox layer;
		
		
		/**
		 * Attribute table button. Opens attribute table for the layer that's the row with this button belongs to.
		 */
		public Button attributeButton;
	}
	
	/**
	 * Layers list listview adapter
	 */
	private class MeasureLayersAdapter extends BaseAdapter {
	
		/**
		 * Layer list - contains all {@link MapLayer} from particular {@link LayersExtendedPickerFragment#selectedMeasureList} or {@link LayersExtendedPickerFragment#selectedLayersList} lists.
		 */
		private List<MapLayer> layersList;
	
		/**
		 * List with all selected {@link MapLayer} to show from particular {@link LayersExtendedPickerFragment#selectedMeasureList} or {@link LayersExtendedPickerFragment#selectedLayersList} lists.
		 */
		private List<MapLayer> selectedLayersList;
		
		/**
		 * OnClickListener for attribute table button
		 */
		private final OnClickListener layerAttributesOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag holds the row position, which is reset in getView every time a row is
				// recycled, so it always points into the current layersList.
				Integer position = (Integer) v.getTag();
				MapLayer mapL = layersList.get(position);
				Intent intent = new Intent(getActivity(), AttributeTableActivity.class);
				
				// Putting layer's name into intent
				intent.putExtra("attr_table_name", mapL.getName());
				
				// Make the first letter of the title upper case
				String title = mapL.getDescription().substring(0, 1).toUpperCase(Locale.ENGLISH) + mapL.getDescription().substring(1);
				
				// Putting layer's title into intent
				intent.putExtra("attr_table_title", title);
				
				// Putting current orientation parameter to preserve orientation continuity
				intent.putExtra("REQUESTED_ORIENTATION_KEY",
				ScreenOrientationSetter.getInstance().getOrientation().orientation);
				
				getActivity().startActivityForResult(intent, 10258);
			}
		};
	
		/**
		 * Layout inflater. Layouts used in this class:
		 * {@link R.layout#layers_row}, {@link R.layout#layers_row_with_attribute}.
		 */
		private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		public MeasureLayersAdapter() {
		}
	
		/**
		 * Both lists are stored by reference. Checkbox clicks change selectedLayersList, and that
		 * is what the listener later receives.
		 */
		public void addItems(List<MapLayer> layersList, List<MapLayer> selectedLayersList ){
			this.layersList = layersList;
			this.selectedLayersList = selectedLayersList;
			notifyDataSetChanged();
		}
	
		public List<MapLayer> getSelectedLayers(){
			return selectedLayersList;
		}
	
		@Override
		public int getCount() {
			return layersList.size();
		}
	
		/**
		 * Returns the number of view types in the list
		 */
		@Override
		public int getViewTypeCount() {
			// Must match the number of distinct values getItemViewType can return (0 and 1).
			// ListView needs this to recycle each view type separately.
			return ItemViewType.ITEMS;
		}
		
		/**
		 * Returns the view type of the row. Used in determining if the row will contain attribute table button
		 */
		@Override
		public int getItemViewType(int position) {
			MapLayer mapL = layersList.get(position);
			
			// This case list must stay identical to the one in getView. Otherwise a recycled row
			// of the button type could be given to a layer without a button, or the other way
			// round.
			switch (mapL.getType()) {
				case point_layer:
				case point_measure:
				case poly_layer:
				case poly_measure:
				case line_layer:
				case line_measure:
				case text_layer:
					return ItemViewType.BUTTON_ITEM;
				default:
					return ItemViewType.SIMPLE_ITEM;
			}
		}
	
		@Override
		public Object getItem(int position) {
			return layersList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// mapL is captured as final by the checkbox listeners below. The reuse branch installs
			// a new listener, so a recycled row never toggles a stale layer.
			final MapLayer mapL = layersList.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				switch (mapL.getType()) {
				
				// Layer is tabable. Row will contain attribute table button
					case point_layer:
					case point_measure:
					case poly_layer:
					case poly_measure:
					case line_layer:
					case line_measure:
					case text_layer:
						convertView = mInflater.inflate(R.layout.layers_row_with_attribute, null);
						holder.attributeButton = (Button) convertView.findViewById(R.id.layers_row_attribute_button);
						// The position tag must be refreshed on reuse as well. Otherwise a
						// recycled button would open the attribute table of the row it was first
						// created for.
						holder.attributeButton.setTag(Integer.valueOf(position));
						holder.attributeButton.setOnClickListener(layerAttributesOnClickListener);
						 break;
					default:
					// Layer is non tabable. Row will not contain attribute table button
						convertView = mInflater.inflate(R.layout.layers_row, null);
						break;
				}
				holder.layer = (CheckBox) convertView.findViewById(R.id.layers_row_isSelected);
				
				holder.layer.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						if (cb.isChecked()) {
							selectedLayersList.add(mapL);
						} else {
							selectedLayersList.remove(mapL);
						}
					}
				});
				
				String description = layersList.get(position).getDescription();
				
				// This block is executed to make the first letter of layer's title uppercase
				description = Character.toUpperCase(description.charAt(0)) + description.substring(1);
				holder.layer.setText(description);
				
				// The checked state is set after the click listener is attached. setChecked does
				// not fire OnClickListener, so the selection list is not changed here.
				if (selectedLayersList.contains(mapL)) {
					holder.layer.setChecked(true);
				} else {
					holder.layer.setChecked(false);
				}
	
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// Safe only because getItemViewType ensures a convertView of the button type
				// always comes with a non-null attributeButton.
				switch (mapL.getType()) {
					case point_layer:
					case point_measure:
					case poly_layer:
					case poly_measure:
					case line_layer:
					case line_measure:
					case text_layer:
						holder.attributeButton.setTag(position);
						holder.attributeButton.setOnClickListener(layerAttributesOnClickListener);
						 break;
					default:
						break;
				}
				String description = layersList.get(position).getDescription();
				
				// This block is executed to make the first letter of layer's title uppercase
				description = Character.toUpperCase(description.charAt(0)) + description.substring(1);
				holder.layer.setText(description);
	
				holder.layer.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						if (cb.isChecked()) {
							selectedLayersList.add(mapL);
						} else {
							selectedLayersList.remove(mapL);
						}
	
					}
				});
				if (selectedLayersList.contains(mapL)) {
					holder.layer.setChecked(true);
				} else {
					holder.layer.setChecked(false);
				}
			}
			return convertView;
		}
	}
}
