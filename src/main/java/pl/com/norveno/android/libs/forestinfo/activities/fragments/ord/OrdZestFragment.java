/*
 * Shows two linked tables loaded from the local database: upper rows are rn_zest_odb records tied
 * to the activity's current getArod() id, and lower rows are the RnZestPozOdb positions of
 * whichever upper rows are selected. onCreateView builds both grids and adapters and then starts
 * the upper query. When that query finishes it may auto-select a row and start the lower query.
 * Row clicks and the select-all menu item re-run the lower query with a snapshot of the selected
 * nr_zst keys and pass the upper grid's colour map to the lower grid. Queries run on AsyncTask
 * threads, and results reach the grids only in onPostExecute on the main thread, where the
 * mZestPozRequest counter drops detail results that a newer request has overtaken.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.ord;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZestOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZestPozOdb;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class OrdZestFragment extends Fragment {

    /**
     * Host activity, cast in onCreateView; it supplies the database, the arod id, the shared
     * progress indicator and the menu inflater, and stays null until a view is created.
     */
    private ForestInfoActivity mForestInfo = null;
    private TableGridView mZestGrid;
    /**
     * Upper adapter, created anew in each onCreateView and filled once by requestZestData.
     */
    private TableGridView.TableGridAdapter<RnZestOdb> mZestAdapter = null;
    private TableGridView mZestPozGrid;
    private TableGridView.TableGridAdapter<RnZestPozOdb> mZestPozAdapter = null;
    /**
     * Detail request counter, raised by every detail request and by select-none; it is only read
     * and written on the main thread, so it needs no synchronisation.
     */
    private int mZestPozRequest = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View zestView = null;

        // With no container there is no view to build, so nothing is set up and no query is
        // started.
        if (container == null) {
            return null;
        }

        mForestInfo = (ForestInfoActivity) getActivity();
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        zestView = inflater.inflate(R.layout.forestinfo_2x_table, container,
                false);

        ((TextView) zestView.findViewById(R.id.forestinfo_upper_table_title))
                .setText(R.string.forestinfo_ord_zest_title);

        mZestGrid = (TableGridView) zestView
                .findViewById(R.id.forestinfo_upper_table);
        mZestGrid
                .setHeaderContainer((ViewGroup) zestView
                        .findViewById(R.id.forestinfo_upper_table_header));
        mZestGrid.setRowColorMode(1);
        mZestGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The nr_zst string is the single key used for the grid's selection, its colour
                // map and the detail query's IN list.
                RnZestOdb item = (RnZestOdb) mZestGrid
                        .getItemAtPosition(position);
                String key = item.getNrZst().toString();
                // Toggling adds an unselected key or removes a selected one; the detail grid then
                // gets the updated colours and its rows are reloaded for the new selection.
                mZestGrid.toggleRowSelection(key);
                mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
                requestZestPozData();
            }
        });
        // The adapter is an inner instance bound to this grid; requireNonNull fails at once if the
        // layout lacks the view.
        mZestAdapter = Objects.requireNonNull(mZestGrid).new TableGridAdapter<RnZestOdb>(
                mForestInfo) {

            @Override
            protected String[] prepareData(RnZestOdb el) {
                // Cells are returned in the same order as the six columns passed to setColumns; a
                // missing number gives a null cell.
                String secondColumn = (el.getNrZst() != null ? el.getNrZst()
                        .toString() : null);
                String thirdColumn = (el.getNrZlc() != null ? el.getNrZlc()
                        .toString() : null);
                // instanceof is false for a null date, so an unset date gives a null cell instead
                // of a format error.
                String fourthColumn = el.getInsDat() instanceof Date ? DateFormat
                        .format("yyyy-MM-dd", el.getInsDat()).toString() : null;
                String fifthColumn = ((el.getUpdDat() instanceof Date) ? DateFormat
                        .format("yyyy-MM-dd", el.getUpdDat()).toString() : null);
                String sixthColumn = ((el.getNazwa1() != null ? el.getNazwa1() : " " + el
                        .getNazwa2() != null ? el.getNazwa2() : ""));
                String seventhColumn = el.getExpFl();

                return new String[]{secondColumn, thirdColumn, fourthColumn,
                        fifthColumn, sixthColumn, seventhColumn};
            }

            @Override
            protected String getItemId(RnZestOdb item) {
                // Same key as the click handler and select-all use, so the adapter's ids line up
                // with getSelectedRows entries.
                return item.getNrZst().toString();
            }
        };
        // Header titles and widths; the array order must stay in step with the cells from
        // prepareData.
        mZestAdapter
                .setColumns(new TableGridView.TableGridColumn[]{
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_nr_zst),
                                120),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_nr_zlc),
                                110),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_ins_dat),
                                110),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_upd_dat),
                                110),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_nazwa),
                                110),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_exp_fl),
                                60)});
        // ------ poz
        ((TextView) zestView.findViewById(R.id.forestinfo_lower_table_title))
                .setText(R.string.forestinfo_ord_zest_poz_title);

        mZestPozGrid = (TableGridView) zestView
                .findViewById(R.id.forestinfo_lower_table);
        mZestPozGrid
                .setHeaderContainer((ViewGroup) zestView
                        .findViewById(R.id.forestinfo_lower_table_header));
        mZestPozGrid.setRowColorMode(2);
        // Detail adapter; it is cleared and refilled by each detail result that is still current.
        mZestPozAdapter = Objects.requireNonNull(mZestPozGrid).new TableGridAdapter<RnZestPozOdb>(
                mForestInfo) {

            @Override
            protected String[] prepareData(RnZestPozOdb el) {
                // Nine cells, one per column set below, with null cells for missing numeric
                // values.
                return new String[]{
                        (el.getPlanPos() != null ? el.getPlanPos().toString()
                                : null), el.getActivityCd(),
                        (el.getIloscPlace() != null ? el.getIloscPlace()
                                .toString() : null), el.getPlaceUnitCd(),
                        (el.getIloscPlan() != null ? el.getIloscPlan()
                                .toString() : null),
                        el.getPlanUnitCd(),
                        (el.getStTrudnosci() != null ? el.getStTrudnosci()
                                .toString() : null),
                        (el.getExpFactorPerc() != null ? el.getExpFactorPerc()
                                .toString() : null), el.getUwaga()};
            }

            @Override
            protected String getItemId(RnZestPozOdb item) {
                // Returns the parent nr_zst, so all positions of one upper row share one id, which
                // is the key of the colour map copied from the upper grid.
                return item.getNrZst().toString();
            }
        };
        mZestPozAdapter
                .setColumns(new TableGridView.TableGridColumn[]{
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_poz_plan_pos),
                                110),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_poz_activity),
                                110),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_poz_ilosc_place),
                                80),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_poz_unit_place),
                                50),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_poz_ilosc_plan),
                                80),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_poz_unit_plan),
                                50),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_poz_st_trudnosci),
                                70),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_poz_exp_factor),
                                70),
                        new TableGridView.TableGridColumn(
                                getString(R.string.forestinfo_ord_zest_poz_uwaga),
                                100)});

        // Only the upper grid gets the select-all and select-none context menu.
        registerForContextMenu(mZestGrid);

        // Starts the upper query; the detail query follows from its onPostExecute if any row is
        // selected.
        requestZestData();

        return zestView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is inflated through the host activity's inflater, with the same resource
        // holding both selection items.
        MenuInflater inflater = mForestInfo.getMenuInflater();
        inflater.inflate(R.menu.forestinfo_menu_table, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        // If fragment is not visible do not process menu selections
        if (!getUserVisibleHint()) {
            // Returning false lets the context-item dispatch continue to other fragments, so only
            // the visible one acts.
            return handled;
        }

        if (item.getItemId() == R.id.forestinfo_menu_select_all) {
            // The grid's own selection list and colour map are changed in place, and
            // invalidateViews then redraws the rows with the new state.
            ArrayList<String> selectedRows = mZestGrid.getSelectedRows();
            HashMap<String, Integer> selectedColors = mZestGrid
                    .getSelectedColors();
            selectedRows.clear();
            selectedColors.clear();
            int count = mZestAdapter.getCount();

            for (int i = 0; i < count; i++) {
                String key = mZestAdapter.getItem(i).getNrZst().toString();
                selectedRows.add(key);
                // Colours cycle by row index; with four entries in ROW_COLORS, the fifth row (i =
                // 4) would reuse the first colour.
                selectedColors.put(key, TableGridView.ROW_COLORS[i
                        % TableGridView.ROW_COLORS.length]);
            }

            mZestGrid.invalidateViews();
            // The detail grid gets the rebuilt colour map before its rows are reloaded for every
            // key.
            mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
            requestZestPozData();
        } else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
            // Select-none clears the detail adapter itself instead of running a query, since no
            // keys remain; a detail query still running is made stale so it cannot refill it.
            ++mZestPozRequest;
            mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
            mZestGrid.getSelectedRows().clear();
            mZestGrid.invalidateViews();
            mZestPozGrid.getSelectedRows().clear();
            mZestPozAdapter.clear();
        }
        // Any item reaching this point is reported as handled, including ids other than the two
        // checked above.
        handled = true;

        return handled;
    }

    @SuppressLint("NewApi")
    private void requestZestData() {

        // The indicator stays on until onPostExecute, which hides it.
        mForestInfo.setSupportProgressBarIndeterminateVisibility(true);

        AsyncTask<Void, Void, List<RnZestOdb>> task;
        task = new AsyncTask<Void, Void, List<RnZestOdb>>() {

            @Override
            protected List<RnZestOdb> doInBackground(Void... params) {

                try {
                    Dao<RnZestOdb, ?> zestDao = mForestInfo
                            .getDb().getDao(RnZestOdb.class);
                    // The joins reach rn_zlc_poz_odb to filter by arod id, so one upper row can
                    // match many position rows; grouping by every selected column collapses those
                    // repeats into one row, and rows are ordered by ins_dat.
                    GenericRawResults<RnZestOdb> rawResults = zestDao
                            .queryRaw("SELECT rn_zest_odb.nr_zlc,rn_zest_odb.nr_zst,rn_zest_odb.ins_dat,rn_zest_odb.upd_dat,rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2,rn_zest_odb.exp_fl"
                                            + " FROM rn_zest_odb"
                                            + " INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst"
                                            + " INNER JOIN rn_zlc_odb ON rn_zest_odb.nr_zlc=rn_zlc_odb.nr_zlc"
                                            + " INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc"
                                            + " WHERE rn_zlc_poz_odb.arodes_int_num=?"
                                            + " GROUP BY rn_zest_odb.nr_zlc,rn_zest_odb.nr_zst,rn_zest_odb.ins_dat,rn_zest_odb.upd_dat,rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2,rn_zest_odb.exp_fl"
                                            + " ORDER BY rn_zest_odb.ins_dat",
                                    new RawRowMapper<RnZestOdb>() {
                                        @Override
                                        public RnZestOdb mapRow(String[] columnNames,
                                                                String[] resultColumns) {
                                            // resultColumns are read by position, so indices 0 to
                                            // 6 must follow the SELECT list order (nr_zlc, nr_zst,
                                            // ins_dat, upd_dat, nazwa_1, nazwa_2, exp_fl).
                                            RnZestOdb s = new RnZestOdb();
                                            s.setNrZlc(ParseHelper
                                                    .parseInt(resultColumns[0]));
                                            s.setNrZst(ParseHelper
                                                    .parseInt(resultColumns[1]));
                                            s.setInsDat(ParseHelper
                                                    .parseDate(resultColumns[2]));
                                            s.setUpdDat(ParseHelper
                                                    .parseDate(resultColumns[3]));
                                            s.setNazwa1(resultColumns[4]);
                                            s.setNazwa2(resultColumns[5]);
                                            s.setExpFl(resultColumns[6]);
                                            return s;
                                        }

                                    }, mForestInfo.getArod().getId().toString());
                    List<RnZestOdb> zestList = rawResults.getResults();
                    return zestList;
                } catch (SQLException e) {
                    // doInBackground cannot throw a checked exception, so the SQLException is
                    // wrapped in an unchecked one.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<RnZestOdb> items) {
                // Rows are appended without clearing because this adapter is new for each view and
                // this task runs once per view.
                for (int i = 0; i < items.size(); i++) {
                    mZestAdapter.add(items.get(i));
                }
                // A single result is selected automatically so its positions show without a click.
                if (items.size() == 1) {
                    String key = items.get(0).getNrZst().toString();
                    // The contains check keeps an already selected key from being toggled off.
                    if (!mZestGrid.getSelectedRows().contains(key)) {
                        mZestGrid.toggleRowSelection(key);
                        mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
                    }
                }

                // The indicator is hidden here, and requestZestPozData turns it back on if a
                // detail query follows.
                mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
                if (mZestGrid.getSelectedRows().size() > 0) {
                    requestZestPozData();
                }
            }
        };

        // From API 11 plain execute() runs tasks one after another, so the thread pool is named
        // explicitly; detail tasks can then finish out of order, which the request counter
        // handles.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestZestPozData() {

        mForestInfo.setSupportProgressBarIndeterminateVisibility(true);

        // The selection is copied on the main thread before the task starts, so the background
        // query never reads a list the grid is changing.
        final ArrayList<String> selectedRows = new ArrayList<String>(
                mZestGrid.getSelectedRows());
        // Captured per task; onPostExecute compares it with the field so only the newest request
        // may fill the grid.
        final int request = ++mZestPozRequest;

        AsyncTask<Void, Void, List<RnZestPozOdb>> task;
        task = new AsyncTask<Void, Void, List<RnZestPozOdb>>() {

            @Override
            protected List<RnZestPozOdb> doInBackground(Void... params) {

                try {
                    Dao<RnZestPozOdb, ?> zestPozDao = mForestInfo
                            .getDb().getDao(RnZestPozOdb.class);
                    // The IN list is a copy of the grid's selection taken when the task is
                    // requested, so a later click cannot change what this query returns.
                    List<RnZestPozOdb> zestPozList = zestPozDao.queryBuilder()
                            .where()
                            .in("nr_zst", selectedRows).query();
                    return zestPozList;
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<RnZestPozOdb> items) {
                // A newer detail request or a select-none has raised the counter since this task
                // began, so its rows are dropped and the newer request's onPostExecute clears the
                // indicator.
                if (request != mZestPozRequest) {
                    return;
                }
                // The whole result replaces the previous rows, so deselected keys lose their
                // positions.
                mZestPozAdapter.clear();
                for (int i = 0; i < items.size(); i++) {
                    mZestPozAdapter.add(items.get(i));
                }

                mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

}
