/*
 * Lets the user choose which measured map layers to export and whether to attach multimedia, then
 * exports the chosen layers. onCreateDialog builds the adapter and starts loadLayers, an AsyncTask
 * that counts each measured layer's geometries off the main thread and derives DBF field specs for
 * its attributes. onPostExecute hands the resulting MeasurementExportItem list to the adapter,
 * which selects layers that have objects. The adapter's selectedItems list is the shared state:
 * row checkboxes add and remove items, and the Export button passes the list to exportTables.
 * Layers with no objects show as disabled rows and are removed from the selection whenever their
 * row is shown.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorvoza.AttributeMaxLength;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.amldata.MetaAttribute;
import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapComponent;

public class MeasurementExportDialog extends SherlockDialogFragment {

    private MeasurementExportAdapter measurementExportAdapter;
    /**
     * Read only when Export is pressed, to decide whether multimedia is attached.
     */
    private CheckBox attachMultimedia;

    private class ViewHolder {
        public CheckBox layerName;
        public TextView objectsCounter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater li = getActivity().getLayoutInflater();
        View dialog = li.inflate(R.layout.measurement_export_dialog, null);
        // Must exist before loadLayers, because that task's onPostExecute fills this adapter.
        measurementExportAdapter = new MeasurementExportAdapter();

        // Returns at once; the list stays empty until the background task posts its result, so
        // pressing Export early finds no selection.
        loadLayers();

        ListView list = (ListView) dialog.findViewById(R.id.measurement_export_dialog_layersList);
        attachMultimedia = (CheckBox) dialog.findViewById(R.id.measurement_export_attach_checkBox);

        list.setAdapter(measurementExportAdapter);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.measurement_export_settings_title);
        adb.setView(dialog);
        adb.setPositiveButton(R.string.measurement_export_settings_export, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // export all selected layers

                if (measurementExportAdapter.getSelectedItems().size() > 0) {
                    // Layers with objects are selected when the list is loaded, so rows never
                    // scrolled into view are exported too unless the user unchecked them.
                    exportTables(measurementExportAdapter.getSelectedItems());
                } else {
                    // Shown when loading has not finished or every layer is unchecked; the dialog
                    // closes anyway, as standard AlertDialog buttons do.
                    Toast.makeText(getActivity(), R.string.measurement_export_settings_nothing_to_export, Toast.LENGTH_LONG).show();
                }

            }
        });

        // Cancel needs no handler, because the standard button closes the dialog by itself.
        adb.setNegativeButton(R.string.cancel, null);

        return adb.create();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadLayers() {
        AsyncTask<Void, Void, List<MeasurementExportItem>> asyncTask = new AsyncTask<Void, Void, List<MeasurementExportItem>>() {

            @Override
            protected List<MeasurementExportItem> doInBackground(Void... params) {
                List<MeasurementExportItem> exportItems = new ArrayList<MeasurementExportItem>();

                MapSchema mapSchema = MapComponent.getInstance().getMapSchema();
                // Only measured layers are offered, with one export item per layer in the order
                // returned.
                List<MapLayer> mList = mapSchema.getMeasuredLayers();

                for (MapLayer layer : mList) {
                    List<MetaAttribute> metaAttributes = mapSchema.getAmlLayersAttributes(layer.getName());
                    List<AttributeMaxLength> attributeLengths = new ArrayList<AttributeMaxLength>();
                    for (int i = 0; i < metaAttributes.size(); i++) {
                        // Geometry attributes get no DBF field; every other attribute goes through
                        // prepareLengthOfAttribute, which returns null for types its switch does
                        // not list, and that null is added as it is.
                        if (!AttributeTypes.isGeometryAttribute(metaAttributes.get(i).attrType)) {
                            attributeLengths.add(prepareLengthOfAttribute(metaAttributes.get(i)));
                        }
                    }
                    // Three extra fields are appended after each layer's own attributes: guid of
                    // type UUID and the two date fields, with widths 36, 19 and 19.
                    attributeLengths.add(prepareLengthOfAttribute(new MetaAttribute("guid", null, AttributeTypes.UUID, null, null, false)));
                    attributeLengths.add(prepareLengthOfAttribute(new MetaAttribute("mod_date", null, AttributeTypes.MOD_DATE, null, null, false)));
                    attributeLengths.add(prepareLengthOfAttribute(new MetaAttribute("add_date", null, AttributeTypes.CREATE_DATE, null, null, false)));

                    // The geometry count becomes objectsCounter, which later decides whether the
                    // row is enabled and selected.
                    MeasurementExportItem item = new MeasurementExportItem(layer.getName(), layer.getDescription(),
                                                                            AMLDatabase.getInstance()
                                                                                .getNumberOfGeometries(layer.getName()),
                                                                            attributeLengths.toArray(
                                                                                    new AttributeMaxLength[attributeLengths.size()]));

                    exportItems.add(item);
                }
                return exportItems;
            }

            @Override
            protected void onPostExecute(List<MeasurementExportItem> exportItems) {
                // Runs on the main thread, so replacing the rows and selecting items cannot
                // overlap with getView.
                measurementExportAdapter.setExportItemsList(exportItems);
                measurementExportAdapter.notifyDataSetChanged();
            };
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, plain execute runs tasks one at a time on a shared serial
            // executor, so the thread pool is chosen explicitly; on older releases execute already
            // uses a pool.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Maps an attribute type to a DBF field spec of name, width and type letter, where C is
     * character, N is numeric and F is floating. For example, a DOUBLE attribute named depth
     * yields depth, 13, F. Types not handled by the switch return null.
     */
    private AttributeMaxLength prepareLengthOfAttribute(MetaAttribute metaAttribute) {
        AttributeMaxLength attributeMaxLength = null;
        int len;
        char dbfType;

        switch (metaAttribute.attrType) {
            case STRING:
                len = 255;
                dbfType = 'C';
                break;
            case INTEGER:
                // DBF numeric field of 9 digits (int max value 2 147 483 647 has 10 digits)
                len = 9;
                dbfType = 'N';
                break;

            case DOUBLE:
                len = 13;
                dbfType = 'F';
                break;
            case RECORD:
            case MOVIE:
            case PHOTO:
            case USER:
                len = 255;
                dbfType = 'C';
                break;

            case CREATE_DATE:
            case MOD_DATE:
                len = 19;
                dbfType = 'C';
                break;
            case UUID:
                // 36 is the length of a UUID in its usual hyphenated text form.
                len = 36;
                dbfType = 'C';
                break;
            default:
                return null;
        }

        attributeMaxLength = new AttributeMaxLength(metaAttribute.attrName, len, dbfType);
        return attributeMaxLength;
    }

    @SuppressLint("InflateParams")
    private class MeasurementExportAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Starts empty, so getCount returns 0 until the background load delivers items.
         */
        private List<MeasurementExportItem> itemsList = new ArrayList<MeasurementExportItem>();
        /**
         * Selection shared with the Export button; membership uses MeasurementExportItem equality,
         * which compares table names only.
         */
        private List<MeasurementExportItem> selectedItems = new ArrayList<MeasurementExportItem>();

        public MeasurementExportAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the rows rather than merging them, and selects each item whose objectsCounter
         * is above 0; it does not notify the list view, so the caller must do that.
         */
        public void setExportItemsList(List<MeasurementExportItem> itemsList) {
            this.itemsList = itemsList;
            for (MeasurementExportItem item : itemsList) {
                if (item.getObjectsCounter() > 0) {
                    addSelectedItem(item);
                }
            }
        }

        public List<MeasurementExportItem> getSelectedItems() {
            return selectedItems;
        }

        @Override
        public int getCount() {
            // setExportItemsList must never receive null, or this call throws
            // NullPointerException.
            return itemsList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Looked up on every bind and passed to prepareCheckBox, which stores it on the
            // checkbox tag for the click listener.
            final MeasurementExportItem item = itemsList.get(position);

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.measurement_export_list_row, null);
                holder.layerName = (CheckBox) convertView.findViewById(R.id.measurement_export_row_layer_name);
                // The listener is bound only when the view is inflated, so it reads the row's
                // current item from the checkbox tag set on every bind.
                holder.layerName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CheckBox currCeck = (CheckBox) v;

                        if (currCeck.isChecked()) {
                            // add to selected item list
                            addSelectedItem((MeasurementExportItem) currCeck.getTag());
                        } else {
                            // remove from selected item list
                            removeSelectedItem((MeasurementExportItem) currCeck.getTag());
                        }
                    }
                });

                // Runs on every bind and shows the checkbox from the current selection, so
                // manual unchecks are kept when the row scrolls back into view.
                prepareCheckBox(position, holder, item);

                holder.objectsCounter = (TextView) convertView.findViewById(R.id.measurement_export_row_items_counter);

                holder.layerName.setText(itemsList.get(position).getTableDescription());
                holder.objectsCounter.setText(String.valueOf(itemsList.get(position).getObjectsCounter()));

                convertView.setTag(holder);
            } else {
                // Recycled row: the labels and checkbox state are set again for the new position,
                // while the click listener set at inflation is reused.
                holder = (ViewHolder) convertView.getTag();
                holder.layerName.setText(itemsList.get(position).getTableDescription());
                holder.objectsCounter.setText(String.valueOf(itemsList.get(position).getObjectsCounter()));

                prepareCheckBox(position, holder, item);
            }

            return convertView;
        }

        private void prepareCheckBox(int position, ViewHolder holder, MeasurementExportItem item) {
            // The click listener reads this tag, so it must be set on every bind before the user
            // can tap.
            holder.layerName.setTag(item);
            // check if there are objects
            if (itemsList.get(position).getObjectsCounter() > 0) {
                // The checked state mirrors membership in selectedItems, so a layer the user
                // unchecked stays unchecked.
                holder.layerName.setChecked(selectedItems.indexOf(item) != -1);
                holder.layerName.setEnabled(true);
            } else {
                holder.layerName.setChecked(false);
                holder.layerName.setEnabled(false);
                // Ensures a layer with no objects never stays in the export selection, even if it
                // was added earlier.
                removeSelectedItem(item);
            }
        }

        private void addSelectedItem(MeasurementExportItem item) {

            // indexOf uses equals, so a second item for an already selected table is not added.
            if (selectedItems.indexOf(item) == -1) {
                selectedItems.add(item);
            }
        }

        private void removeSelectedItem(MeasurementExportItem item) {
            if (selectedItems.indexOf(item) != -1) {
                // Removes the first item whose table name matches.
                selectedItems.remove(item);
            }

        }
    }

    private void exportTables(List<MeasurementExportItem> tableNames) {
        // Multimedia is looked up in a directory named by the multimedia_dir string, inside the
        // root directory from ContextFileHelper.
        ExportMeasurement dbExport = new ExportMeasurement(getActivity(), new File(ContextFileHelper.getRootDir(getActivity(), true), getActivity().getString(R.string.multimedia_dir)));

        // The list passed is the adapter's live selection, and the checkbox decides whether
        // multimedia goes with the export.
        dbExport.export(tableNames, attachMultimedia.isChecked());

        // Closes the dialog once export has returned.
        this.dismiss();
    }
}
