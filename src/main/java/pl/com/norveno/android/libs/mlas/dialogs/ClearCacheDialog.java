/*
 * Lists every tile cache database that has data on disk, with its size in megabytes and a delete
 * button. A confirmed delete closes that cache's open database, removes the database file and its
 * SQLite journal, and rescans. When nothing is left, a toast appears and the dialog closes. Any
 * delete sets a flag that survives recreation through the saved-state bundle and makes view
 * teardown rebuild the main tile provider. When the dialog is dismissed, the hosting activity is
 * told through ClearCacheResponse.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.AMLDatabaseCache;
import pl.com.norveno.android.tileproviders.ARSDatabaseCache;
import pl.com.norveno.android.tileproviders.CacheDbExtensions;
import pl.com.norveno.android.tileproviders.OSMDatabaseCache;
import pl.com.norveno.android.tileproviders.WMSDatabaseCache;

public class ClearCacheDialog extends SherlockDialogFragment {
    private static final boolean DEBUG = false;
    private static final String TAG = ClearCacheDialog.class.getSimpleName();

    /**
     * SQLite names its rollback journal after the database file plus this suffix.
     */
    private static final String FileAppendix = "-journal";
    private static final String KeyWasCacheCleared = "KeyWasCacheCleared";

    private ListView listView;
    private CacheItemsAdapter cacheItemsAdapter;
    /**
     * Path prefix set by readCacheSize. clearCache builds file names from it, so a scan must run
     * before any delete.
     */
    private String cachePath;
    /**
     * True once any cache was deleted; saved in onSaveInstanceState and restored in
     * onCreateDialog.
     */
    private boolean wasCacheCleared = false;

    /**
     * Row views kept in each row's tag, so a recycled row needn't look them up again.
     */
    public static class ViewHolder {
        public TextView cacheName;
        public TextView cacheSize;
        public ImageButton clearButton;
    }

    private class CacheItem {
        private CacheDbExtensions cacheExt;
        /**
         * Size in bytes, as File.length returned it.
         */
        private double fileSize;

        public CacheDbExtensions getCacheExt() {
            return cacheExt;
        }

        public double getFileSize() {
            return fileSize;
        }

        public CacheItem(CacheDbExtensions cacheExt, double fileSize) {
            this.cacheExt = cacheExt;
            this.fileSize = fileSize;
        }
    }

    /**
     * The hosting activity must implement this: onDismiss casts getActivity() to it, which throws
     * ClassCastException otherwise.
     */
    public interface ClearCacheResponse {
        void onClearCacheDialogClose();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Reuses the map_picker layout only for its listView1 list.
        View v = inflater.inflate(R.layout.map_picker, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.clear_cache_dialog_title));

        listView = (ListView) v.findViewById(R.id.listView1);
        cacheItemsAdapter = new CacheItemsAdapter();
        // Sizes are read from disk each time the dialog is created. The list must be set before
        // the adapter is attached, because getCount reads it.
        cacheItemsAdapter.setCacheItems(readCacheSize());
        listView.setAdapter(cacheItemsAdapter);

        /* Restoring state ---------------------------------------------------- */
        if (savedInstanceState != null && savedInstanceState.containsKey(KeyWasCacheCleared)) {
            wasCacheCleared = savedInstanceState.getBoolean(KeyWasCacheCleared, false);
        } else {
            wasCacheCleared = false;
        }

        builder.setView(v);
        // A null listener, so the button just closes the dialog.
        builder.setNeutralButton(R.string.close, null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (wasCacheCleared) {
            // Runs on every view teardown while the flag is set, including one caused by a
            // configuration change.
            MapComponent.getInstance().recreateMainTileProvider();
        }

        super.onDestroyView();
    }

    /**
     * Reading cached db files in user cache dir
     * 
     * @return List of CacheItem object or an empty list if there isn't any cache
     */
    private List<CacheItem> readCacheSize() {
        List<CacheItem> cacheItems = new ArrayList<CacheItem>();
        cachePath = AppProperties.getInstance().getCachePath();

        for (CacheDbExtensions ext : CacheDbExtensions.values()) {
            // Both branches read cachePath + dbExtension. For an empty extension that is cachePath
            // itself, so cachePath is a file name prefix rather than a folder. File.length is 0
            // for a missing file, so missing and empty files are both left out.
            if (ext.dbExtension.equals("")) {
                if (new File(cachePath + ext.dbExtension).length() != 0) {
                    CacheItem cacheItem = new CacheItem(ext, new File(cachePath + ext.dbExtension).length());
                    cacheItems.add(cacheItem);
                }
            } else {
                long size = new File(cachePath + ext.dbExtension).length();
                if (size != 0) {
                    CacheItem cacheItem = new CacheItem(ext, size);
                    cacheItems.add(cacheItem);
                }
            }
        }

        return cacheItems;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Null when the fragment is no longer attached; the callback is then skipped.
        ClearCacheResponse response = (ClearCacheResponse) getActivity();
        if (response != null) {
            response.onClearCacheDialogClose();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle saveBundle) {
        super.onSaveInstanceState(saveBundle);

        saveBundle.putBoolean(KeyWasCacheCleared, wasCacheCleared);
    }

    private class CacheItemsAdapter extends BaseAdapter {
        private List<CacheItem> cacheItems;
        private LayoutInflater mInflater;

        private static final String MB_SUFFIX = "MB";

        public CacheItemsAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCacheItems(List<CacheItem> cacheItems) {
            this.cacheItems = cacheItems;
        }

        @Override
        public int getCount() {
            // Fails if setCacheItems was never called.
            return cacheItems.size();
        }

        @Override
        public Object getItem(int position) {
            return cacheItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View view, final ViewGroup parent) {
            // Both branches bind the name, size and click listener; only the first inflates the
            // row and creates its holder.
            final CacheItem item = cacheItems.get(pos);

            if (view == null) {
                ViewHolder holder = new ViewHolder();
                view = mInflater.inflate(R.layout.clear_cache_item_row, null);
                holder.cacheName = (TextView) view.findViewById(R.id.clear_cache_item_name);
                holder.cacheSize = (TextView) view.findViewById(R.id.clear_cache_item_size);
                holder.clearButton = (ImageButton) view.findViewById(R.id.clear_cache_button);
                // Bytes to megabytes: 1,572,864 / 1,048,576 = 1.5 shows as 1.5MB, and 3,000,000
                // bytes gives 2.861... shown as 2.86MB. The #.## pattern keeps at most two
                // decimals, drops trailing zeros and uses the default locale's decimal separator.
                double fileSize = item.getFileSize() / 1048576.0;

                // Rounding
                DecimalFormat df = new DecimalFormat("#.##");
                String result = df.format(fileSize);

                holder.cacheName.setText(item.getCacheExt().nameResId);
                holder.cacheSize.setText(result + MB_SUFFIX);
                final CacheDbExtensions cacheExt = item.getCacheExt();
                holder.clearButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmClearCacheDialog(cacheExt);
                    }
                });
                view.setTag(holder);
            } else {
                ViewHolder holder = (ViewHolder) view.getTag();
                double fileSize = item.getFileSize() / 1048576.0;

                DecimalFormat df = new DecimalFormat("#.##");
                String result = df.format(fileSize);

                holder.cacheName.setText(item.getCacheExt().nameResId);
                holder.cacheSize.setText(result + "MB");

                final CacheDbExtensions cacheExt = item.getCacheExt();

                // The listener is set again on a recycled row, so the button deletes this row's
                // cache and not the one the view showed before.
                holder.clearButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmClearCacheDialog(cacheExt);
                    }
                });
            }
            return view;
        }
    }

    private void confirmClearCacheDialog(final CacheDbExtensions cacheExt) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle(getText(R.string.clear_cache_confirm_delete_title));
        builder.setMessage(getText(R.string.clear_cache_confirm_delete_description));
        // Only Yes deletes; No has an empty listener and just closes the confirmation.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                clearCache(cacheExt);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Closing DB for given extension, deleting files of clicked item and journal file
     *
     */
    private void clearCache(final CacheDbExtensions cacheExt) {
        // Each cache's database is closed before its files are deleted. An extension with no case
        // here throws, so a new CacheDbExtensions value needs its own close call.
        switch (cacheExt) {
        case AML:
            AMLDatabaseCache.closeDbInstance();
            break;
        case OSM:
            OSMDatabaseCache.closeDbInstance();
            break;
        case ARS:
            ARSDatabaseCache.closeDbInstance();
            break;
        case WMS:
            WMSDatabaseCache.closeDbInstance();
            break;
        default:
            throw new IllegalArgumentException("Unsupported cache extension: " + cacheExt);
        }

        // Delete results are ignored, and the journal is removed whether or not it exists.
        new File(cachePath + cacheExt.dbExtension).delete();
        new File(cachePath + cacheExt.dbExtension + FileAppendix).delete();

        // Marks the main tile provider for rebuilding when the view is torn down.
        wasCacheCleared = true;
        // Rescans the disk, which also refreshes cachePath.
        List<CacheItem> cacheItems = readCacheSize();

        if (cacheItems.size() == 0) {
            Toast.makeText(getActivity(), getText(R.string.clear_cache_no_cache_toast), Toast.LENGTH_SHORT).show();
            // Calling dismiss also runs onDismiss, so the host is still notified.
            dismiss();
        } else {
            // Hands the adapter a fresh scan and redraws the remaining rows.
            cacheItemsAdapter.setCacheItems(readCacheSize());
            cacheItemsAdapter.notifyDataSetChanged();
        }
    }
}
