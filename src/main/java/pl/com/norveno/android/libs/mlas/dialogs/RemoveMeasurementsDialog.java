/*
 * Lists each measured map layer with its object count and a button that clears the layer after a
 * yes/no confirmation. A background task reads each layer's attribute rows and splits every
 * multimedia attribute value on ';' into file names kept with the layer. Clearing shows a progress
 * dialog, then a second task deletes the layer's rows and only those of its files that no other
 * layer references. Afterwards the progress dialog is removed, the list is reloaded and a toast is
 * shown. The adapter's item list is the state that the loader, the rows and the clearing task
 * share.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapComponent;

public class RemoveMeasurementsDialog extends DialogFragment {
	public static final String TAG = RemoveMeasurementsDialog.class
			.getSimpleName();
	private ListView listView;
	private MeasureLayersAdapter measureLayersAdapter;

	/**
	 * Caches a row's views in its tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView layerName;
		public ImageButton button;
		public TextView objectsCounter;
	}

	private class MeasureLayersAdapter extends BaseAdapter {

		/**
		 * Starts empty so the list can be drawn before loadLayers delivers results;
		 * setLayersItemsList then replaces it with the task's own list.
		 */
		private List<MeasurementLayerItem> itemsList = new ArrayList<MeasurementLayerItem>();
		private LayoutInflater mInflater;

		public MeasureLayersAdapter() {

			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setLayersItemsList(List<MeasurementLayerItem> itemsList) {
			this.itemsList = itemsList;
		}

		public List<MeasurementLayerItem> getAllLayers() {
			return itemsList;
		}

		@Override
		public int getCount() {
			return itemsList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MeasurementLayerItem item = itemsList.get(position);
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.clear_cache_item_row,
						null);

				holder.layerName = (TextView) convertView
						.findViewById(R.id.clear_cache_item_name);
				holder.button = (ImageButton) convertView
						.findViewById(R.id.clear_cache_button);

				holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener captures this position's item, so the button clears the
						// layer the row showed when it was bound.
						removeItemsDialog(item.tableName, item.tableDescription);
					}
				});
				// A layer with no objects (a counter of 0) gets a disabled clear button.
				holder.button.setEnabled(item.objectsCounter > 0);
				holder.objectsCounter = (TextView) convertView
						.findViewById(R.id.clear_cache_item_size);
				holder.layerName.setText(item.tableDescription);
				// The count is passed as a string into the resource's pattern, formatted with
				// Locale.ENGLISH.
				holder.objectsCounter.setText(String.format(Locale.ENGLISH,
						getString(R.string.data_dialog_remove_number_of_objects), String.valueOf(item.objectsCounter)));

				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.layerName.setText(item.tableDescription);
				holder.objectsCounter.setText(String.format(Locale.ENGLISH,
						getString(R.string.data_dialog_remove_number_of_objects), String.valueOf(item.objectsCounter)));
				// a recycled row must act on the layer it now shows
				holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeItemsDialog(item.tableName, item.tableDescription);
					}
				});
				holder.button.setEnabled(item.objectsCounter > 0);
			}
			return convertView;

		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The adapter must exist before loadLayers, because its onPostExecute fills this adapter;
		// loading starts before the list view is built.
		measureLayersAdapter = new MeasureLayersAdapter();
		loadLayers();

		// The list view is built in code and is the dialog's whole content.
		listView = new ListView(getActivity());

		listView.setAdapter(measureLayersAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setNegativeButton(R.string.close, null).setView(listView);

		return builder.create();

	}

	private void loadLayers() {
		AsyncTask<Void, Void, List<MeasurementLayerItem>> asyncTask = new AsyncTask<Void, Void, List<MeasurementLayerItem>>() {

			@Override
			protected List<MeasurementLayerItem> doInBackground(Void... params) {
				List<MeasurementLayerItem> exportItems = new ArrayList<RemoveMeasurementsDialog.MeasurementLayerItem>();
				MapSchema mapSchema = MapComponent.getInstance().getMapSchema();

				for (MapLayer layer : mapSchema.getMeasuredLayers()) {
					ArrayList<String> multimediaItems = new ArrayList<String>();
					List<AttributeTableItem> items = AMLDatabase.getInstance()
							.getAttributeTableItems(layer.getName(), null, 0);

					for (AttributeTableItem item : items) {
						// Types and values are parallel lists, so the value at index i belongs to
						// the type at i; for example, a multimedia value "a.jpg;b.jpg" adds two
						// names.
						for (int i = 0; i < item.getTypes().size(); i++) {
							if (AttributeTypes.isMultimediaAttribute(item
									.getTypes().get(i))) {
								multimediaItems.addAll(StringUtils
										.splitStringByChar(
												item.getValues().get(i), ';'));
							}
						}
					}

					MeasurementLayerItem item = new MeasurementLayerItem(
							layer.getName(), layer.getDescription(),
							multimediaItems, items.size());
					exportItems.add(item);
				}
				return exportItems;
			}

			@Override
			protected void onPostExecute(List<MeasurementLayerItem> exportItems) {
				// Runs on the UI thread, so the list is swapped and the view notified where the
				// list view draws.
				measureLayersAdapter.setLayersItemsList(exportItems);
				measureLayersAdapter.notifyDataSetChanged();
			}
		};
		asyncTask.execute();
	}

	/**
	 * Asks before clearing: only the yes button calls clearLayer, and no just closes the prompt.
	 */
	private void removeItemsDialog(final String layerName,
			final String layerDescription) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_action_warning)
				.setTitle(R.string.layerMeasurementTool_settings_title)
				.setMessage(
						String.format(Locale.ENGLISH, getString(R.string.data_dialog_remove_measurements_confirm), layerDescription))

				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								clearLayer(layerName);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows the progress dialog and starts the background removal; everything after the task runs
	 * on the UI thread in onPostExecute.
	 */
	private void clearLayer(String layerName) {

		// Taken here on the UI thread: the fragment may be detached before the background work
		// ends.
		final File multimediaDir = new File(ContextFileHelper.getRootDir(
				getActivity(), true), getString(R.string.multimedia_dir));

		AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... layerNames) {
				// Works on a copy of the adapter's current list of layers.
				ArrayList<MeasurementLayerItem> layerItems = new ArrayList<MeasurementLayerItem>(
						measureLayersAdapter.getAllLayers());
				ArrayList<String> itemsToTest = new ArrayList<String>();
				ArrayList<String> itemsToRemove = new ArrayList<String>();
				// collect multimedia files of the layer being cleared
				for (MeasurementLayerItem item : layerItems) {
					// Only the first layer whose name matches gives its files.
					if (item.tableName.equals(layerNames[0])) {
						itemsToTest.addAll(item.multimediaItems);
						break;
					}
				}

				// keep files that are still referenced by other layers
				for (String file : itemsToTest) {
					// hasFile is recomputed for each other layer and the loop stops at the first
					// hit. Example: clearing A with files x and y while B holds y: x has no hit
					// and is deleted, and y is found in B and kept.
					boolean hasFile = false;
					for (MeasurementLayerItem item : layerItems) {
						if (item.tableName.equals(layerNames[0])) {
							continue;
						}
						hasFile = item.multimediaItems.contains(file);
						if (hasFile) {
							break;
						}
					}
					if (!hasFile) {
						itemsToRemove.add(file);
					}
				}

				// The layer's rows are deleted whether or not any of its files remain referenced.
				AMLDatabase.getInstance().removeTableItems(layerName);

				// remove unreferenced multimedia files
				for (String file : itemsToRemove) {

					// The result of delete is ignored, so a file that cannot be deleted does not
					// stop the others.
					new File(multimediaDir, file).delete();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A dialog detached while the task ran has nothing left to update; the progress
				// dialog that its recreated screen restored takes itself off.
				if (!isAdded()) {
					return;
				}
				// Removes the progress dialog by tag, then reloads the counts, so the cleared
				// layer shows 0 objects and its button becomes disabled.
				FragmentManager fm = getFragmentManager();

				FragmentTransaction trans = fm.beginTransaction();
				Fragment dlgFragment = fm
						.findFragmentByTag(RemovingObjectsProgressDialog.TAG);
				if (dlgFragment != null) {
					trans.remove(dlgFragment);
				}
				// commitAllowingStateLoss does not throw if state was already saved, where
				// commit() would.
				trans.commitAllowingStateLoss();
				loadLayers();
				Toast.makeText(getActivity(),
						R.string.data_dialog_remove_success, Toast.LENGTH_SHORT)
						.show();
				super.onPostExecute(result);
			}
		};

		FragmentManager fm = getFragmentManager();

		RemovingObjectsProgressDialog progressDialog = new RemovingObjectsProgressDialog();

		FragmentTransaction trans = fm.beginTransaction();
		// Any earlier progress dialog under the tag is removed in the same transaction, so the new
		// one replaces it.
		Fragment dlgFragment = fm
				.findFragmentByTag(RemovingObjectsProgressDialog.TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}
		trans.add(progressDialog, RemovingObjectsProgressDialog.TAG);
		trans.commitAllowingStateLoss();
		// The layer name is the task's single parameter, read there as layerNames[0].
		asyncTask.execute(layerName);
	}

	/**
	 * Per-layer record built by loadLayers: the table name identifies the layer when clearing, the
	 * description is shown, and it also carries the referenced file names and the row count.
	 */
	private class MeasurementLayerItem {

		public final String tableName;
		public final String tableDescription;
		public final ArrayList<String> multimediaItems;
		public final int objectsCounter;

		public MeasurementLayerItem(String tableName,
				String tableDescription, ArrayList<String> multimediaItems,
				int objectsCounter) {

			this.tableName = tableName;
			this.tableDescription = tableDescription;
			this.multimediaItems = multimediaItems;
			this.objectsCounter = objectsCounter;
		}
	}
}
