/*
 * Lists the maps held by MetaDatabase in a dialog, reports the id of the tapped map to the hosting
 * activity and then closes. A map id set through setSelectedMapId, or restored from saved state,
 * marks one row with a highlight background. That id is kept across recreation under
 * PICKED_MAP_ID_KEY. MapsAdapter reads the shared selectedMapId on every bind, and the click
 * listener gets maps from the adapter by position.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.List;

import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.amldata.MetaMapData;
import pl.com.norveno.android.libs.mlas.R;

public class MapPickerFragment extends SherlockDialogFragment {

    public static final String TAG = MapPickerFragment.class.getSimpleName();

    static final boolean DEBUG = false;
    
    private ListView lv;
    private MapsAdapter mapAdapter;
    
    private static final String PICKED_MAP_ID_KEY = "pickedMapIdKey";
    /**
     * Id of the map to highlight; null means no row is highlighted and nothing is written to saved
     * state.
     */
    private Integer selectedMapId = null;
    
    public static class ViewHolder {
        public TextView title;
        public TextView description;
    }
    
    /*
     * This interface must be implemented by activities that contain map picker fragment to realize actions when map is selected.
     */
    
    public interface MapPickerDialogListener {
    	/**
    	 * Receives the mapId of the tapped row, taken from the adapter at that position.
    	 */
    	public void onFinishMapPickerDialog(int idMap);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        LayoutInflater li = getActivity().getLayoutInflater();
        
        View dialog = li.inflate(R.layout.map_picker, null);
        
        
		List<MetaMapData> maps = MetaDatabase.getInstance().getMaps();
        
		adb.setTitle(R.string.map_menu_mapPicker);
        
        // A restored id replaces any value set before recreation; when the key is absent, the
        // current value is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey(PICKED_MAP_ID_KEY)) {
            selectedMapId = savedInstanceState.getInt(PICKED_MAP_ID_KEY);
        }
        
        // The drawable is fetched once and set as the background of whichever row matches
        // selectedMapId.
        mapAdapter = new MapsAdapter(getResources().getDrawable(R.drawable.selected_background_colordrawable));
        mapAdapter.setMaps(maps);        
        
        lv = (ListView) dialog.findViewById(R.id.listView1);
        lv.setOnItemClickListener(mapSelectionListener);
        lv.setAdapter(mapAdapter);
        
        adb.setView(dialog);
        // Close only dismisses the dialog; no map is reported to the activity.
        adb.setNeutralButton(R.string.close, null);
        
        AlertDialog alert = adb.create();
        alert.setCanceledOnTouchOutside(true);
        
        return alert;
    }
    
    /*
     * This listener notifies the hosting activity when a map is selected and closes the dialog. 
     */
    
    private AdapterView.OnItemClickListener mapSelectionListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Created with the fragment but run only after onCreateDialog has set mapAdapter; the
            // host activity must implement MapPickerDialogListener or this cast throws
            // ClassCastException.
            MapPickerDialogListener mapPickerListener = ((MapPickerDialogListener) getActivity());
            
            mapPickerListener.onFinishMapPickerDialog(mapAdapter.getMap(position).mapId);
            
            // Dismisses after reporting, so the activity gets the choice before the dialog closes.
            MapPickerFragment.this.dismiss();
        }
    };
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written only when set, which matches the containsKey check in onCreateDialog.
        if (selectedMapId != null) {
            outState.putInt(PICKED_MAP_ID_KEY, selectedMapId);
        }
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Rows bound after this call read the new id; no notifyDataSetChanged is issued, so rows
     * already shown are not redrawn.
     */
    public void setSelectedMapId(int mapId) {
        selectedMapId = mapId;
    }
    
    private class MapsAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;
        private List<MetaMapData> maps = null;
        private Drawable selectedItemDrawable;
        
        public MapsAdapter(Drawable selectedBackgroundColorDrawable) {
            this.selectedItemDrawable = selectedBackgroundColorDrawable;
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
        }
        
        public void setMaps(List<MetaMapData> maps) {
            this.maps = maps;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            // When no maps have been set, the list reports zero rows instead of failing on the
            // null list.
            return (maps == null) ? 0 : maps.size();
        }
        
        public MetaMapData getMap(int position) {
            return maps.get(position);
        }
        
        @Override
        public Object getItem(int position) {
            return maps.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Uses the map's own id, so the id follows the map rather than its row position.
            return maps.get(position).mapId;
        }
        
        @TargetApi(16)
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.settings_simple_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.settings_simple_item_title);
                holder.description = (TextView) convertView.findViewById(R.id.settings_simple_item_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            MetaMapData item = getMap(position);
            holder.title.setText(item.name);
            holder.description.setText(item.description);
            
            // With selectedMapId 4, only the row whose mapId is 4 gets the highlight; every other
            // row's background is cleared, which also resets recycled views.
            boolean isSelected = selectedMapId != null && item.mapId == selectedMapId;
            // setBackground exists from API 16 (Jelly Bean), so older devices use the deprecated
            // setBackgroundDrawable; the TargetApi annotation covers the newer call.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            	convertView.setBackgroundDrawable(isSelected ? selectedItemDrawable : null);
            } else {
            	convertView.setBackground(isSelected ? selectedItemDrawable : null);
            }
            
            return convertView;
        }
    }
}
