/*
 * A fragment tab that lists forestries fetched from the remote service and lets the user tick
 * them. onCreateView builds the adapter, shows a cancelable progress dialog and starts a
 * background loader with the stored configuration, so setConfiguration must be called before the
 * view is created. On success the loader fills the adapter with "code,name" strings. On a null or
 * empty result it shows an error dialog whose dismissal finishes the activity. The adapter keeps
 * the ticked codes in one list that the select-all box, the row checkboxes and
 * getSelectedForestries all share; each change asks the activity to rebuild its options menu.
 */
package pl.com.norveno.android.amldata.silp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ProgressInfoDialogFragment;

public class SilpAreaTab extends Fragment{
	private ListView forestryList;
	/**
	 * Serves both as the list adapter and as the owner of the selected codes; null until
	 * onCreateView runs.
	 */
	private ForestryDataSet forestryDataSet;
	private CheckBox selectAll; 
	private ForestryLoader forestryLoader;
	private SilpConfiguration silpConfiguration;
	
	private ProgressInfoDialogFragment connectingFragment;
	
	@TargetApi(11)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.silp_area_tab, null);
		selectAll = (CheckBox) root.findViewById(R.id.silp_area_tab_select_all_checkBox);
		// Ticking selects every loaded code and unticking clears them all; ticking a single row
		// unticks this box again.
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					forestryDataSet.selectAll();
				} else {
					forestryDataSet
							.clearSelection();
				}
			}
		});
		forestryList = (ListView) root.findViewById(R.id.silp_area_tab_list);
		forestryDataSet = new ForestryDataSet();
		forestryList.setAdapter(forestryDataSet);
		// Shown before the loader starts, so it is on screen whenever isConnecting is true.
		showConnectingDialog();

        forestryLoader = new ForestryLoader();

        // AsyncTask#executeOnExecutor is only available from HoneyComb on
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
        	// The thread pool lets this load run alongside other AsyncTasks instead of queuing on
        	// the serial default executor.
        	forestryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, silpConfiguration);
        }else{
		forestryLoader.execute(silpConfiguration);
        }
		
		return root;
	}
	
	private void showConnectingDialog(){
		// If the loader is still running when this dialog is dismissed, for example with back, the
		// load is cancelled and the activity finished.
		connectingFragment = new ProgressInfoDialogFragment(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(isConnecting()){
					cancelConnecting();
					if(getActivity()!=null){
						getActivity().finish();
					}
				}
				super.onDismiss(dialog);
			}
		};
		connectingFragment.setCancelable(true);
		connectingFragment.setProgressInfo(getString(R.string.silp_config_dialog_connecting));
		
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(connectingFragment, "CONNECTING");
		// Allows the dialog to be added even after the activity has saved its state, at the risk
		// of the addition being lost on restore.
		ft.commitAllowingStateLoss();
	}
	
	public void setConfiguration(SilpConfiguration silpConf){
		this.silpConfiguration = silpConf;
	}
	
	public ArrayList<String> getSelectedForestries(){
		// Null before onCreateView; otherwise the adapter's own list, so later selection changes
		// show through it.
		return forestryDataSet!=null?forestryDataSet.getSelectedForestries():null;
	}

	public boolean isConnecting(){
		// True only while the task is in the RUNNING state, so false before the view is created
		// and after the load ends.
		return forestryLoader!=null && forestryLoader.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	private void invalidateOptionsMenu(){
		if (getActivity() != null){
			getActivity().supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * cancel(true) may interrupt the worker thread. A cancelled AsyncTask gets onCancelled instead
	 * of onPostExecute, so neither the list nor the error dialog appears.
	 */
	public void cancelConnecting(){
		if(forestryLoader!=null && forestryLoader.getStatus() == AsyncTask.Status.RUNNING){
			forestryLoader.cancel(true);
			if(connectingFragment!=null && connectingFragment.isVisible()){
				connectingFragment.dismiss();
			}
		}
	}
	
	/**
	 * Stored in each row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder{
		public CheckBox forestry;
	}	
	
	private class ForestryDataSet extends BaseAdapter {
		/**
		 * Each entry is "code,name"; the selection stores only the part before the first comma.
		 */
		private List<String> items = new ArrayList<String>();
		/**
		 * Evaluated when the adapter is constructed, so the fragment must already be attached to
		 * an activity.
		 */
		private LayoutInflater inflater = (LayoutInflater) SilpAreaTab.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ForestryDataSet() {
		}

		private ArrayList<String> selectedForestries = new ArrayList<String>();
		public ArrayList<String> getSelectedForestries() {
			return selectedForestries;
		}
		
		public void addItem(String item){
			items.add(item);
		}

		public void selectAll() {
			// Clearing first stops codes from an earlier call being repeated; items "1,A" and
			// "2,B" give ["1","2"].
			selectedForestries.clear();
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			for(String v :items){
				splitter.setString(v);
				selectedForestries.add(splitter.next());
			}
			notifyDataSetChanged();

			invalidateOptionsMenu();
		}

		public void clearSelection() {
			selectedForestries.clear();
			notifyDataSetChanged();

			invalidateOptionsMenu();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row shows the whole "code,name" text, while its checked state is keyed by the
			// code alone.
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(items.get(position));
			final String forestCode = splitter.next();
			
			// Both branches set a fresh listener that holds this position's code, so a recycled
			// row updates the code of its current item.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.silp_import_list_item, null);
				holder.forestry = (CheckBox) convertView.findViewById(R.id.silp_import_item_checkBox);
				holder.forestry.setText(items.get(position));
				holder.forestry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox check = (CheckBox)v;
						if(check.isChecked()){
							selectedForestries.add(forestCode);
						}else{
							selectedForestries.remove(forestCode);
						}
						checkIfAllSelected();
						invalidateOptionsMenu();
					}
				});
				// An OnClickListener fires only on user clicks, so restoring the checked state
				// here leaves the selection unchanged.
				holder.forestry.setChecked(selectedForestries.contains(forestCode));
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.forestry.setText(items.get(position));
				holder.forestry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox check = (CheckBox)v;
						if(check.isChecked()){
							selectedForestries.add(forestCode);
						}else{
							selectedForestries.remove(forestCode);
						}
						checkIfAllSelected();
						invalidateOptionsMenu();
					}
				});
				holder.forestry.setChecked(selectedForestries.contains(forestCode));
			}
			return convertView;
		}
		
		// a manual change of a single item clears the "select all" box
		private void checkIfAllSelected(){
			// setChecked does not fire the box's click listener, so unticking it here leaves the
			// selection as it is.
			if(selectAll.isChecked()){
				selectAll.setChecked(false);
			}
				
		}
	}
	
	private class ForestryLoader extends AsyncTask<SilpConfiguration, Void, SilpForestryItem[]> {

		@Override
		protected SilpForestryItem[] doInBackground(SilpConfiguration... params) {
			MLasForestryService service = new MLasForestryService();
			SilpForestryItem[] list = service.getForestryArray(params[0].getAddress(), params[0].getPort(), 
					params[0].getLogin(), params[0].getPass(),
					params[0].getDbName());
			if(isCancelled()){
				list=null;
			}
			return list;
		}

		@Override
		protected void onPostExecute(SilpForestryItem[] result) {
			if(!isCancelled()){
				// A null result and an empty one are both treated as failure, so a server with no
				// forestries shows the error dialog.
				if(result == null || result.length == 0){
					showSomethingWentWrongDialog();
				}else{
					// The progress dialog is closed only on success; on failure it stays under the
					// error dialog until the activity finishes.
					if(connectingFragment!=null && connectingFragment.isVisible()){
						connectingFragment.dismiss();
					}
					for (SilpForestryItem item : result) {
						// Joined with a comma so the adapter can split the code back out; a code
						// containing a comma would be cut short there.
						forestryDataSet.addItem(item.forestryAddress+","+item.forestryName);
					}
					forestryDataSet.notifyDataSetChanged();					
					invalidateOptionsMenu();
					super.onPostExecute(result);
				}

			}
		}
	}
	
	/**
	 * Dismissing this alert by any means, including its OK button, finishes the hosting activity.
	 */
	private void showSomethingWentWrongDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.dialog_title_error);
        alertDialog.setIcon(R.drawable.ic_action_warning);
        alertDialog.setMessage(R.string.silp_config_dialog_connection_error);
        alertDialog.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = alertDialog.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				getActivity().finish();
			}
		});
        dialog.show();
	}
}
