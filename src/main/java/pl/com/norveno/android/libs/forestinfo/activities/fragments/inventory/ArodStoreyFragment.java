/*
 * Shows two linked tables for the current arod: its storeys in the upper grid, and the species of
 * the selected storeys in the lower grid. onCreateView builds both grids and starts the storey
 * query. When the storeys arrive, DRZEW or a lone storey is pre-selected, and the species query
 * runs with the selected storey codes if anything is selected. Tapping a storey toggles it and
 * schedules the species query 500 ms later through a shared Handler, so quick taps collapse into
 * one query. The context menu selects all storeys or none. The storey grid's selection colors are
 * handed to the species grid, and mSearchRunning decides whether the progress spinner shows when
 * the page becomes visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodStorey;
import pl.com.norveno.android.libs.forestinfo.data.models.FStoreySpecies;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ArodStoreyFragment extends Fragment {
    private ForestInfoActivity mForestInfo = null;

    private TableGridView mStoreysGrid;
    private TableGridView.TableGridAdapter<FArodStorey> mStoreysAdapter = null;
    private TableGridView mSpeciesGrid;
    private TableGridView.TableGridAdapter<FStoreySpecies> mSpeciesAdapter = null;

    /**
     * True from the start of either query until that query's onPostExecute. setUserVisibleHint
     * reads it to decide whether to show the spinner. Both queries share this one flag, so
     * whichever finishes first clears it.
     */
    private boolean mSearchRunning = false;

    /**
     * Created together with the fragment and bound to that thread's looper. Runnables posted to it
     * therefore run on that thread, where the grids can be touched.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept as one instance so that removeCallbacks can cancel a pending run before it is posted
     * again.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            requestSpeciesData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = null;

        // With no container there is no view to build, so neither grid is set up and no query
        // starts.
        if (container == null) {
            return null;
        } else {
            mForestInfo = (ForestInfoActivity) getActivity();

            view = inflater.inflate(R.layout.forestinfo_2x_table, container, false);

            // Storeys grid
            TextView storyTitie = (TextView) view.findViewById(R.id.forestinfo_upper_table_title);
            storyTitie.setText(R.string.forestinfo_inventory_arodstorey_storeys_title);
            mStoreysGrid = (TableGridView) view.findViewById(R.id.forestinfo_upper_table);
            mStoreysGrid.setHeaderContainer((ViewGroup) view
                    .findViewById(R.id.forestinfo_upper_table_header));
            mStoreysGrid.setRowColorMode(1);
            mStoreysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View itemView,
                        int itemPosition, long arg3) {
                    // The clicked storey's code serves as the selection key, the same key that
                    // getItemId returns for storey rows.
                    FArodStorey storey = (FArodStorey) mStoreysGrid
                            .getItemAtPosition(itemPosition);
                    String storeyCd = storey.getStoreyCd();

                    // Toggling updates the storey grid's selected rows and colors. The species
                    // grid then gets the same color map, so species rows, keyed by their storey
                    // code, can take their storey's color.
                    mStoreysGrid.toggleRowSelection(storeyCd);
                    mSpeciesGrid.setSelectedColors(mStoreysGrid.getSelectedColors());

                    // Removing the pending run before posting means only the last tap within 500
                    // ms triggers a query. For example, taps at 0 ms and 300 ms give one query at
                    // about 800 ms.
                    mHandler.removeCallbacks(mSearchRunnable);
                    mHandler.postDelayed(mSearchRunnable, 500); // Update data 500 ms after callback
                }
            });
            // prepareData yields five cells in column order, with null for a missing silvicultural
            // quality or stand density index. getItemId keys rows by storey code, which matches
            // the selection list.
            mStoreysAdapter = Objects.requireNonNull(mStoreysGrid).new TableGridAdapter<FArodStorey>(
                    mForestInfo) {
                @Override
                protected String[] prepareData(FArodStorey el) {
                    String[] rowData = new String[] {
                            el.getStoreyCd(),
                            el.getMixtureCd(),
                            el.getDensityCd(),
                            el.getSilvQualityCd() != null ? el.getSilvQualityCd().toString()
                                    : null,
                            el.getStanddensityIndex() != null ? el.getStanddensityIndex().toString()
                                    : null,
                    };

                    return rowData;
                }

                @Override
                protected String getItemId(FArodStorey item) {
                    return item.getStoreyCd();
                }
            };
            mStoreysAdapter.setColumns(new TableGridView.TableGridColumn[] {
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_storeys_storey), 105.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_storeys_mixture), 50.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_storeys_density), 50.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_storeys_silv_quality), 50.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_storeys_standdensity), 50.0f),
            });

            // Species grid
            TextView terrainTitle = (TextView) view.findViewById(R.id.forestinfo_lower_table_title);
            terrainTitle.setText(R.string.forestinfo_inventory_arodstorey_species_title);
            mSpeciesGrid = (TableGridView) view.findViewById(R.id.forestinfo_lower_table);
            mSpeciesGrid.setHeaderContainer((ViewGroup) view
                    .findViewById(R.id.forestinfo_lower_table_header));
            mSpeciesGrid.setRowColorMode(2);
            // getItemId returns the species' storey code, so all species of one storey share a
            // key, and that key looks up the storey's color in the map passed through
            // setSelectedColors.
            mSpeciesAdapter = Objects.requireNonNull(mSpeciesGrid).new TableGridAdapter<FStoreySpecies>(
                    mForestInfo) {
                @Override
                protected String[] prepareData(FStoreySpecies el) {
                    String[] rowData = new String[] {
                            el.getSpeciesCd(),
                            el.getPart(),
                            el.getSpeciesAge() != null ? el.getSpeciesAge().toString() : null,
                            el.getBhd() != null ? el.getBhd().toString() : null,
                            el.getHeight() != null ? el.getHeight().toString() : null,
                            el.getSiteClassCd(),
                            el.getTechnQualityCd(),
                            el.getVolume() != null ? String.valueOf(Math.round(el.getVolume()
                                    .floatValue())) : null,
                    };

                    return rowData;
                }

                @Override
                protected String getItemId(FStoreySpecies item) {
                    return item.getStoreyCd();
                }
            };
            mSpeciesAdapter.setColumns(new TableGridView.TableGridColumn[] {
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_species), 50.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_part), 50.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_age), 50.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_bhd), 50.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_height), 40.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_class), 50.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_techn_quality), 40.0f),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_volume), 80.0f),
            });

            // Only the storey grid gets the select-all and select-none context menu.
            registerForContextMenu(mStoreysGrid);
            // Started only after both adapters exist, because onPostExecute fills the storey
            // adapter and may then start the species query.
            this.requestStoreysData();
        }

        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is inflated with the host activity's inflater into the menu that is being
        // built.
        MenuInflater inflater = mForestInfo.getMenuInflater();
        inflater.inflate(R.menu.forestinfo_menu_inventory, menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context item selections are offered to fragments in turn. Returning false while this
        // page is not visible to the user leaves the event to the fragment that is.
        if (this.getUserVisibleHint() == false) {
            return false;
        }

        if (item.getItemId() == R.id.forestinfo_menu_select_all) {
            // Select all storeys
            ArrayList<String> selectedRows = mStoreysGrid.getSelectedRows();
            HashMap<String, Integer> selectedColors = mStoreysGrid.getSelectedColors();

            // Clears the current selection, then selects every storey in adapter order.
            selectedRows.clear();
            selectedColors.clear();

            int rowsCount = mStoreysAdapter.getCount();
            int colorsCount = TableGridView.ROW_COLORS.length;
            // Colors are assigned cyclically by position. With a palette of 3 colors and 5
            // storeys, the storeys get colors 0, 1, 2, 0 and 1.
            for (int i = 0; i < rowsCount; i++) {
                String itemId = mStoreysAdapter.getItem(i).getStoreyCd();
                selectedRows.add(itemId);
                selectedColors.put(itemId, TableGridView.ROW_COLORS[i % colorsCount]);
            }
            // Redraws the visible rows so that the new selection shows.
            mStoreysGrid.invalidateViews();

            mSpeciesGrid.setSelectedColors(mStoreysGrid.getSelectedColors());

            // Cancels any delayed query from earlier taps, and the plain post runs the query as
            // soon as this handler has returned.
            mHandler.removeCallbacks(mSearchRunnable);
            // Update data 0 ms after callback
            mHandler.post(mSearchRunnable);
        } else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
            // Clears both grids' selections and empties the species table directly, without
            // running a query.
            mStoreysGrid.getSelectedRows().clear();
            mStoreysGrid.invalidateViews();

            mSpeciesGrid.getSelectedRows().clear();
            mSpeciesAdapter.clear();
        }
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager calls this when the page's visibility changes. mForestInfo is still null
        // before onCreateView, so the spinner is left alone until then.
        super.setUserVisibleHint(isVisibleToUser);
        if (mForestInfo != null) {
            // Only a visible page with a query in flight keeps the activity's spinner on; every
            // other case turns it off.
            if (isVisibleToUser && mSearchRunning) {
                mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
            } else {
                mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    @SuppressLint("NewApi")
    private void requestStoreysData() {
        mSearchRunning = true;
        // The spinner is shown only if this page is visible; otherwise setUserVisibleHint shows it
        // later, because mSearchRunning is now true.
        if (this.getUserVisibleHint()) {
            mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
        }

        AsyncTask<Void, Void, List<FArodStorey>> asyncTask = new AsyncTask<Void, Void, List<FArodStorey>>() {
            @Override
            protected List<FArodStorey> doInBackground(Void... arg0) {
                try {
                    // The ORM query builder returns this arod's storeys in ascending
                    // storey_rank_order.
                    return mForestInfo.getDb().getDao(FArodStorey.class)
                            .queryBuilder()
                            .orderBy("storey_rank_order", true)
                            .where()
                            .eq("arodes_int_num", mForestInfo.getArod().getId())
                            .query();
                } catch (SQLException e) {
                    // doInBackground cannot throw checked exceptions, so the SQLException is
                    // wrapped in an unchecked one.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<FArodStorey> items) {
                // Each storey is added in rank order. The indexOf check stops toggleRowSelection
                // from switching DRZEW off again if it is already selected.
                for (int i = 0; i < items.size(); i++) {
                    FArodStorey item = items.get(i);
                    mStoreysAdapter.add(item);
                    // Set selected "DRZEW"
                    if (item.getStoreyCd().equals("DRZEW")
                            && mStoreysGrid.getSelectedRows().indexOf("DRZEW") == -1) {
                        mStoreysGrid.toggleRowSelection("DRZEW");
                        mStoreysGrid.invalidateViews();
                    }
                }
                // If there is one only storey select it
                if (1 == items.size()) {
                    // The contains check keeps a lone storey selected if the loop above has
                    // already selected it as DRZEW.
                    String storeyCd = items.get(0).getStoreyCd();
                    final ArrayList<String> selectedRows = mStoreysGrid.getSelectedRows();
                    if (!selectedRows.contains(storeyCd)) {
                        mStoreysGrid.toggleRowSelection(storeyCd);
                    }
                }

                // The colors are handed over after the pre-selection, so the species grid gets the
                // final selection.
                mSpeciesGrid.setSelectedColors(mStoreysGrid.getSelectedColors());

                // Cleared before requestSpeciesData, which sets the flag and the spinner again if
                // it runs.
                mSearchRunning = false;
                if (getUserVisibleHint()) {
                    mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
                }

                // Run species search
                if (mStoreysGrid.getSelectedRows().size() > 0) {
                    // Runs only when at least one storey is selected, because the species SQL
                    // needs one placeholder in its IN list for each selected storey.
                    requestSpeciesData();
                }
            }
        };

        // Execute async task with different method
        if (Build.VERSION.SDK_INT >= 11) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestSpeciesData() {
        mSearchRunning = true;
        if (this.getUserVisibleHint()) {
            mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
        }

        AsyncTask<Void, Void, List<FStoreySpecies>> asyncTask = new AsyncTask<Void, Void, List<FStoreySpecies>>() {
            @Override
            protected List<FStoreySpecies> doInBackground(Void... arg0) {
                try {
                    // Reads the storey grid's selection on the worker thread when the task runs,
                    // not when it was scheduled.
                    final ArrayList<String> storeysSelected = mStoreysGrid.getSelectedRows();

                    // First argument is the arod id, then one per selected storey
                    String[] queryArgs = new String[storeysSelected.size() + 1];
                    queryArgs[0] = mForestInfo.getArod().getId().toString();

                    // Builds one placeholder per selected storey, separated by commas. For a
                    // selection of A and B this gives "?,?" and the arguments [arodId, A, B].
                    String queryIs = "";
                    for (int i = 0; i < storeysSelected.size(); i++) {
                        queryIs += "?";
                        queryArgs[i + 1] = storeysSelected.get(i);
                        if (i < storeysSelected.size() - 1) {
                            queryIs += ",";
                        }
                    }

                    // Inner join of storeys and species on arod number and storey code, limited to
                    // this arod and the selected storeys. Ordering by storey rank and then species
                    // rank lists species grouped in the same order as the storey table.
                    return mForestInfo
                            .getDb()
                            .getDao(FStoreySpecies.class)
                            .queryRaw(
                                    "SELECT"
                                            + " species_cd,part_cd,species_age,bhd,height,site_class_cd,techn_quality_cd,volume,f_arod_storey.storey_cd"
                                            + " FROM f_arod_storey,f_storey_species"
                                            + " WHERE"
                                            + " f_arod_storey.arodes_int_num=f_storey_species.arodes_int_num"
                                            + " AND f_arod_storey.storey_cd=f_storey_species.storey_cd"
                                            + " AND f_arod_storey.arodes_int_num=?"
                                            + " AND f_arod_storey.storey_cd IN(" + queryIs + ")"
                                            + " ORDER BY"
                                            + " f_arod_storey.storey_rank_order,f_storey_species.species_rank_order",
                                    new RawRowMapper<FStoreySpecies>() {
                                        @Override
                                        public FStoreySpecies mapRow(String[] columnNames,
                                                String[] resultColumns) {
                                            // Indexes follow the SELECT list. Index 8 is
                                            // f_arod_storey.storey_cd, which becomes the row key
                                            // through getItemId.
                                            FStoreySpecies species = new FStoreySpecies();
                                            species.setSpeciesCd(resultColumns[0]);
                                            species.setPart(resultColumns[1]);
                                            species.setSpeciesAge(ParseHelper
                                                    .parseInt(resultColumns[2]));
                                            species.setBhd(ParseHelper.parseInt(resultColumns[3]));
                                            species.setHeight(ParseHelper
                                                    .parseFloat(resultColumns[4]));
                                            species.setSiteClassCd(resultColumns[5]);
                                            species.setTechnQualityCd(resultColumns[6]);
                                            species.setVolume(ParseHelper
                                                    .parseFloat(resultColumns[7]));
                                            species.setStoreyCd(resultColumns[8]);

                                            return species;
                                        }
                                    }, queryArgs).getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<FStoreySpecies> items) {
                // Clearing before adding makes each query replace the species table instead of
                // appending to it.
                mSpeciesAdapter.clear();

                for (int i = 0; i < items.size(); i++) {
                    mSpeciesAdapter.add(items.get(i));
                }

                // Clears the shared flag and hides the spinner if this page is visible.
                mSearchRunning = false;
                if (getUserVisibleHint()) {
                    mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
                }
            }
        };

        // Execute async task with different method
        if (Build.VERSION.SDK_INT >= 11) {
            // From API 11, execute() runs tasks one at a time on a single thread. The thread pool
            // lets this query run alongside other tasks, while older platforms use execute().
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }
}
