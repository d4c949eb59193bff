/*
 * Shows a dialog listing data operations and opens the dialog that carries out the chosen one.
 * onCreateDialog creates a DataOptionsAdapter, fills it through loadItems and binds it to the
 * list. The click listener maps each Item's id to a show method. Only the import row is added
 * unconditionally, because the three protected visibility hooks return false unless a subclass
 * overrides them. The project URI and import feedback set before creation are passed on to
 * ImportDataDialogFragment, and a non-empty URI makes onCreateDialog open that fragment at once.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportFeedback;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowSilpConfigurationDialogCommand;

public class DataDialog extends SherlockDialogFragment {
	public static final String TAG = DataDialog.class.getSimpleName();
	
	/**
	 * Passed to every ImportDataDialogFragment this dialog opens; stays null unless
	 * setParentImportFeedback runs first.
	 */
	private AMLDatabaseImportFeedback feedback;
	
	private DataOptionsAdapter dataOptionsAdapter;
	/**
	 * Given to every import fragment opened here; if non-empty when onCreateDialog runs, an import
	 * fragment is opened at once.
	 */
	private String projectUri;
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Rows are looked up by position, but the switch goes by itemId, because hidden
			// options shift the positions of the rows after them.
			Item currentItem = (Item) dataOptionsAdapter.getItem(position);
			
			switch (currentItem.getItemId()) {
			case DataDialogAdapterItemId.REMOVE_MEASUREMENTS:
				showRemoveMeasurementsDialog();
				getDialog().dismiss();
				break;
			// Import does not dismiss here: showImportDataDialog may show a help dialog first, and
			// dismisses only once the import fragment is added.
			case DataDialogAdapterItemId.IMPORT_DATA:
				showImportDataDialog(false);
				break;
			case DataDialogAdapterItemId.EXPORT_DATA:
				showExportDataDialog();
				getDialog().dismiss();
				break;
			case DataDialogAdapterItemId.SILP_CONFIG:
				showSilpConfigDialog();
				getDialog().dismiss();
				break;
			}	
		}
	};


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.data);
		// The adapter has to exist before loadItems, which adds its rows to it.
		dataOptionsAdapter = new DataOptionsAdapter();
		loadItems();
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.data_dialog, null);
		
		ListView dataList = (ListView) view.findViewById(R.id.data_dialog_list);
		dataList.setOnItemClickListener(clickListener);
		dataList.setAdapter(dataOptionsAdapter);
		
		builder.setView(view);
		builder.setNeutralButton(R.string.close, null);
		
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		// Runs while this dialog is still being built, so the import fragment is added and this
		// dialog is still returned and shown.
		if(!StringUtils.isNullOrEmpty(projectUri)) {
			showImportDialogWithProject(projectUri);
		}
		
		return dialog;
	}
	
	
	/**
	 * Takes effect only if called before onCreateDialog, which is where the automatic import is
	 * decided.
	 */
	public void setProjectUri(final String projectUri) {
		this.projectUri = projectUri;
	}

	/**
	 * Rows are added in a fixed order: import, then SILP config, export and remove measurements,
	 * each of the last three only when its hook returns true.
	 */
	private void loadItems() {

		dataOptionsAdapter.addItem(
				new Item(DataDialogAdapterItemId.IMPORT_DATA, 
						getString(R.string.data_import_title), 
						getString(R.string.data_import_description)));
		
		if(isSilpConfigVisible()) {
			dataOptionsAdapter.addItem(
					new Item(DataDialogAdapterItemId.SILP_CONFIG, 
							getString(R.string.silp_config_dialog_title), 
							getString(R.string.silp_config_dialog_description)));
		}
		
		if(isExportOptionVisible()) {
			dataOptionsAdapter.addItem(
					new Item(DataDialogAdapterItemId.EXPORT_DATA, 
						getString(R.string.measurement_export_settings_title), 
						getString(R.string.measurement_export_settings_description)));
		}
		
		if(isRemoveMeasurementsVisible()) {
			dataOptionsAdapter.addItem(
					new Item(DataDialogAdapterItemId.REMOVE_MEASUREMENTS, 
							getString(R.string.data_dialog_remove_measurements), 
							getString(R.string.data_dialog_remove_measurements_description)));
		}
	}

	/**
	 * Stored for later use; it reaches an import fragment only if it is set before that fragment
	 * is created.
	 */
	public void setParentImportFeedback(
			final AMLDatabaseImportFeedback feedback) {
		this.feedback = feedback;
	}

    protected void showRemoveMeasurementsDialog() {
        // Create an instance of the dialog fragment and show it
        FragmentManager fm = getActivity().getSupportFragmentManager();
    	RemoveMeasurementsDialog removeMeasurementsDialog = new RemoveMeasurementsDialog();
    	removeMeasurementsDialog.show(fm, RemoveMeasurementsDialog.TAG);
	}

    private void showSilpConfigDialog() {
    	new ShowSilpConfigurationDialogCommand(getActivity().getSupportFragmentManager()).executeCommand();
    }

    private void showExportDataDialog() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		MeasurementExportDialog measurementExportDialog = new MeasurementExportDialog();

		measurementExportDialog.show(fm, "EXPORT DATA");	
	}
    
    /**
     * With forceImportDialog false and the help preference on, it shows ImportDataHelpDialog and
     * re-enters with true when that dialog is cancelled, so the help appears at most once per
     * request. Otherwise it adds the import fragment, keeps the screen on and closes this dialog.
     */
    private void showImportDataDialog(final boolean forceImportDialog) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (!forceImportDialog && ImportDataHelpDialog.getShowDialogBeforeImport()) {
			final ImportDataHelpDialog helpDialog = new ImportDataHelpDialog();
			helpDialog.showDialog(fm, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showImportDataDialog(true);
				}
			});
			
		} else {
			final ImportDataDialogFragment importDataCreator = new ImportDataDialogFragment();
			importDataCreator.setProjectUri(projectUri);
			importDataCreator.setParentImportFeedback(feedback);

			FragmentTransaction ft = fm.beginTransaction();
			ft.add(importDataCreator, ImportDataDialogFragment.class.getSimpleName());
			// commitAllowingStateLoss avoids an exception if the activity state is already saved
			// when this runs, but the transaction may then be lost on restore.
			ft.commitAllowingStateLoss();
		    // The flag is set on the activity window, not on this dialog, so dismissing this
		    // dialog below does not clear it.
		    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getDialog().dismiss();
		}
	}
    
    /**
     * Unlike showImportDataDialog, this skips the help dialog, does not set keep-screen-on and
     * does not dismiss this dialog.
     */
    private void showImportDialogWithProject(final String projectUri) {
		final ImportDataDialogFragment importDataCreator = new ImportDataDialogFragment();
		importDataCreator.setParentImportFeedback(feedback);
		importDataCreator.setProjectUri(projectUri);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(importDataCreator, ImportDataDialogFragment.class.getSimpleName());
		ft.commitAllowingStateLoss();
	}

	/**
	 * Each default hook hides its option; a subclass that returns true here gets that row in
	 * loadItems.
	 */
	protected boolean isExportOptionVisible() {
		return false;
	}

	protected boolean isSilpConfigVisible() {
		return false;
	}


	protected boolean isRemoveMeasurementsVisible() {
		return false;
	}

	/**
	 * Ids stored on each Item and matched in the click listener, independent of list position.
	 */
	private static class DataDialogAdapterItemId {
		private final static int IMPORT_DATA = 0;
		private final static int EXPORT_DATA = 1;
		private final static int SILP_CONFIG = 2;
		private final static int REMOVE_MEASUREMENTS = 3;
	}
	
	/**
	 * Keeps rows in insertion order; getItemId returns the position, not the Item's own id.
	 */
	private class DataOptionsAdapter extends BaseAdapter {
		private List<Item> items;
		private LayoutInflater mInflater;
		
		public DataOptionsAdapter() {
			items = new ArrayList<Item>();
			mInflater = (LayoutInflater)getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void addItem(Item item) {
			items.add(item);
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
			Item currentItem = items.get(position);
			ViewHolder viewHolder;
			// A new row is inflated and its TextViews cached in a ViewHolder tag, while a recycled
			// row reuses them. Both branches reset the description's visibility, so a recycled row
			// never keeps the hidden or shown state of another item.
			if(convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.data_dialog_list_row, null);
				
				viewHolder.title = (TextView)convertView.findViewById(R.id.data_dialog_list_row_title);
				viewHolder.description = (TextView)convertView.findViewById(R.id.data_dialog_list_row_description);
				
				viewHolder.title.setText(currentItem.getTitle());

				if(currentItem.getDescription() == null) {
					viewHolder.description.setVisibility(View.GONE);
				} else {
					viewHolder.description.setVisibility(View.VISIBLE);
					viewHolder.description.setText(currentItem.getDescription());
				}
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
				viewHolder.title.setText(currentItem.getTitle());

				if(currentItem.getDescription() == null) {
					viewHolder.description.setVisibility(View.GONE);
				} else {
					viewHolder.description.setVisibility(View.VISIBLE);
					viewHolder.description.setText(currentItem.getDescription());
				}
			}
			
			return convertView;
		}
		
	}
	
	private class ViewHolder {
		public TextView title;
		public TextView description;
	}
	
	/**
	 * Immutable row data; a null description makes getView hide the description view.
	 */
	private class Item {
		private final int itemId;
		private final String title;
		private final String description;
		public Item(final int showDataDialogAdapter, final String title, final String description) {
			this.itemId = showDataDialogAdapter;
			this.title = title;
			this.description = description;
		}
		
		public int getItemId() {
			return itemId;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		
	}
}
