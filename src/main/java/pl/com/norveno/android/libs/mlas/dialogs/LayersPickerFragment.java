/*
 * Shows a dialog that lists every map layer from the map schema as a checkbox, checked when the
 * layer is visible, and reports the checked set back to the hosting activity. onCreateDialog calls
 * loadLayers to build the full list and the visible subset, then hands both lists to
 * LayersAdapter. The adapter changes that same subset in place as boxes are toggled. When the
 * dialog is cancelled or dismissed, the adapter's list goes to the activity through
 * LayersPickerDialogListener. dismiss is routed through two flags, so a dismissal requested after
 * state saving waits for onResume.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapview.MapComponent;

public class LayersPickerFragment extends SherlockDialogFragment {

    protected ListView layersListView;
    /**
     * All layers from the schema, in schema order; filled by loadLayers and also used by the
     * adapter as its rows.
     */
    protected List<MapLayer> layersList;
    /**
     * Layers currently checked; the adapter holds a reference to this same list, so checkbox
     * clicks change it in place.
     */
    protected List<MapLayer> selectedLayersList;
    private LayersAdapter layersAdapter;
    
    /**
     * Stored as the row view's tag, so a recycled row reuses its checkbox without calling
     * findViewById again.
     */
    public static class ViewHolder {
        public CheckBox layer;
    }

    /*
     * This interface must be implemented by activities that contain layers picker fragment to manage selected layers.
     */
    public interface LayersPickerDialogListener {
        /**
         * selectedLayers is the adapter's live selection list; this class always passes null for
         * unselectedLayers.
         */
        void onFinishLayersPickerDialog(List<MapLayer> selectedLayers, List<MapLayer> unselectedLayers);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.layers_dialog_title);
        LayoutInflater li = getActivity().getLayoutInflater();
        View dialog = li.inflate(R.layout.layers_picker_fragment, null);
        
        // Must run before addItems below, because addItems takes the two lists that loadLayers
        // creates.
        loadLayers();
        
        layersAdapter = new LayersAdapter();
        layersListView = (ListView) dialog.findViewById(R.id.layersList);
        layersAdapter.addItems(layersList, selectedLayersList);
        layersListView.setAdapter(layersAdapter);
        adb.setView(dialog);
        // Close has no listener, so pressing it only dismisses the dialog, and the dismissal
        // reaches onDismiss, which reports the selection.
        adb.setNeutralButton(R.string.close, null);
        
        AlertDialog alert = adb.create();
        // Touching outside the dialog cancels it, which goes through onCancel.
        alert.setCanceledOnTouchOutside(true);

        MapComponent.getInstance().getMapView();
        return alert;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The host activity must implement LayersPickerDialogListener or this cast throws
        // ClassCastException; when the fragment has no activity, the callback is skipped.
        LayersPickerDialogListener activity = ((LayersPickerDialogListener) getActivity());
        if ( activity != null  ) {
            activity.onFinishLayersPickerDialog(layersAdapter.getSelectedLayers(), null);
        }
        
        // Passes on to the superclass so the base DialogFragment cancel handling still runs after
        // the listener is told.
        cancelDialog(dialog);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        LayersPickerDialogListener activity = ((LayersPickerDialogListener) getActivity());
        if ( activity != null  ) {
            activity.onFinishLayersPickerDialog(layersAdapter.getSelectedLayers(), null);
        }
        
        dismissDialog(dialog);
    }

    /*
     * A dismiss requested after the instance state was saved is deferred until the fragment is resumed.
     */
    private boolean wasDismissed = false;
    /**
     * True between onSaveInstanceState and the next onResume; while it is set, dismiss only
     * records the request.
     */
    private boolean wasSavedInstanceState = false;
    
    protected void cancelDialog(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    protected void dismissDialog(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void dismiss() {
        // The request is always recorded so onResume can replay it; the real dismissal is skipped
        // once state has been saved.
        wasDismissed = true;
        if (!wasSavedInstanceState) {
            super.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the replay below, so the second dismiss call reaches super.dismiss
        // instead of being deferred again.
        wasSavedInstanceState = false;
        if (wasDismissed) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set before the superclass saves, so any dismiss from here on is deferred.
        wasSavedInstanceState = true;
        super.onSaveInstanceState(outState);
    }
    
    protected void loadLayers() {
        
        // Visibility is read once, here; the starting selection is exactly the layers visible when
        // the dialog is created, kept in schema order.
        layersList = MapComponent.getInstance().getMapSchema().getAllLayers(false);
        selectedLayersList = new ArrayList<MapLayer>();
        for (int i = 0; i < layersList.size(); i++) {
            if (layersList.get(i).isVisible()) {
                selectedLayersList.add(layersList.get(i));
            }
        }
    }


    @SuppressLint("InflateParams")
    public class LayersAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<MapLayer> layersList;
        private List<MapLayer> selectedLayersList;
        

        public LayersAdapter() {
            // The inflater comes from the activity, so the adapter must be created while the
            // fragment is attached.
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Stores references rather than copies, so the adapter and the fragment share both lists;
         * notifyDataSetChanged makes the list view read the rows again.
         */
        public void addItems(List<MapLayer> layersList, List<MapLayer> selectedLayersList) {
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

        @Override
        public Object getItem(int position) {
            return layersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is the id, so ids are not tied to a layer if the list changes.
            return position;
        }
        
        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            // Captured by the click listener, which is rebuilt on every bind, so a recycled row
            // always toggles the layer it currently shows.
            final MapLayer mapL = layersList.get(position);
            
            ViewHolder holder;
            
            if (convertView==null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.layers_row, null);
                holder.layer = (CheckBox) convertView.findViewById(R.id.layers_row_isSelected);
                // take first char and change it to capital and add rest by using substring
                String layerDescription = layersList.get(position).getDescription();
                // Only the first character is upper-cased, so "roads" shows as "Roads"; an empty
                // description would make charAt(0) throw StringIndexOutOfBoundsException.
                layerDescription = Character.toUpperCase(
                    layerDescription.charAt(0)) + layerDescription.substring(1);
                holder.layer.setText(layerDescription);
                
                holder.layer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // By the time onClick runs the checkbox has already toggled, so isChecked
                        // is the new state: checking appends the layer, and unchecking removes its
                        // first occurrence.
                        if (cb.isChecked()) {
                            // check layer
                            selectedLayersList.add(mapL);
                        } else {
                            // uncheck layer
                            selectedLayersList.remove(mapL);
                        }
                    }
                });
                
                
                // The checked state comes from the shared selection list, not from the layer's
                // visibility, so toggles are kept when the row scrolls back.
                if (selectedLayersList.contains(mapL)) {
                    holder.layer.setChecked(true);
                } else {
                    holder.layer.setChecked(false);
                }
                
                
                    
                convertView.setTag(holder);
            } else {
                // A recycled row last showed another layer, so its text, listener and checked
                // state are all set again for this position.
                holder = (ViewHolder)convertView.getTag();
                
                String layerDescription = layersList.get(position).getDescription();
                layerDescription = Character.toUpperCase(
                    layerDescription.charAt(0)) + layerDescription.substring(1); 
                holder.layer.setText(layerDescription); 
                
                
                holder.layer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        if (cb.isChecked()) {
                            // check layer
                            selectedLayersList.add(mapL);
                        } else {
                            // uncheck layer
                            selectedLayersList.remove(mapL);
                        }
                    }
                    
                });
                
                // check checkbox if layer is selected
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
