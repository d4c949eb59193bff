/*
 * Shows the cost entries of the activity's current arod in a six-column table. onCreateView builds
 * the grid and its adapter, then starts a background raw SQL query. Each result row is mapped into
 * an ACostEntry, and the entries are appended to the adapter on the UI thread. onResume sets the
 * action bar icon and a title that carries the arod's short forest address. The fragment depends
 * on the host activity being a ForestInfoActivity that supplies the database, the arod and the
 * action bar.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.ACostEntry;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class WorkFragment extends Fragment {
    /**
     * Set in onCreateView and dereferenced later by onResume and requestWorkData, so both rely on
     * onCreateView having run with a non-null container.
     */
    private ForestInfoActivity mForestInfo = null;

    private TableGridView mWorkGrid;
    private TableGridView.TableGridAdapter<ACostEntry> mWorkAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = null;

        // With no container there is nothing to attach a view to, so the grid is not built and no
        // query is started.
        if (container == null) {
            return null;
        } else {
            mForestInfo = (ForestInfoActivity) getActivity();

            view = inflater.inflate(R.layout.forestinfo_work, container, false);

            mWorkGrid = (TableGridView) view.findViewById(R.id.forestinfo_work_table);
            mWorkGrid.setHeaderContainer((ViewGroup) view
                    .findViewById(R.id.forestinfo_work_table_header));
            // The adapter is an inner class of the grid instance, hence the qualified new.
            // prepareData turns one entry into the cell strings, in the same order as the columns
            // set below.
            mWorkAdapter = Objects.requireNonNull(mWorkGrid).new TableGridAdapter<ACostEntry>(getActivity()) {
                @Override
                protected String[] prepareData(ACostEntry el) {
                    // A missing booking date or quantity becomes a null cell instead of throwing.
                    // A date is shown as four-digit year, month and day joined by dashes.
                    String[] rowData = new String[] {
                            el.getPlanPosToDisplay(),
                            el.getMeasureCd(),
                            (el.getBookingDat() instanceof Date) ? DateFormat.format("yyyy-MM-dd",
                                    el.getBookingDat()).toString() : null,
                            el.getActivityCd(), el.getQty1() != null ? el.getQty1().toString()
                                    : null,
                            el.getUnitCd(),
                    };

                    return rowData;
                }
            };
            // Six columns, one for each string produced by prepareData. Their order here must
            // match the order of the rowData array.
            mWorkAdapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_plan), 100.0f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_measure), 90.0f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_booking), 90.0f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_activity), 90.0f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_qty), 50.0f),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_unit), 50.0f), });

            // The query starts only after the adapter exists, because onPostExecute adds its
            // results to mWorkAdapter.
            this.requestWorkData();
        }

        return view;
    }

    /**
     * Runs on every resume, so the title is refreshed each time the page returns. It uses
     * mForestInfo, which is set in onCreateView.
     */
    public void onResume() {
        super.onResume();

        ActionBar actionBar = mForestInfo.getSupportActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_work);
        actionBar.setTitle(this.getString(R.string.forestinfo_work_title) + " ("
                + mForestInfo.getArod().getShortAddressForest() + ")");
    }

    /**
     * The lint suppression covers executeOnExecutor, which is only reached behind the SDK check at
     * the end of the method.
     */
    @SuppressLint("NewApi")
    private void requestWorkData() {

        // The spinner is switched on here and switched off in onPostExecute once the rows have
        // been added.
        mForestInfo.setProgressBarIndeterminateVisibility(true);
        AsyncTask<Void, Void, List<ACostEntry>> asyncTask = new AsyncTask<Void, Void, List<ACostEntry>>() {
            @Override
            protected List<ACostEntry> doInBackground(Void... arg0) {
                try {
                    // LEFT JOIN keeps cost entries that have no matching measure; their measure_cd
                    // comes back null. A cost entry that matches several measure rows appears once
                    // for each of them. The arod id is bound as a string to the single
                    // placeholder, and rows come back ordered by booking date.
                    return mForestInfo.getDb().getDao(ACostEntry.class)
                            .queryRaw(
                                    "SELECT"
                                            +
                                            " a_cost_entry.plan_pos,"
                                            +
                                            "f_object_measures.measure_cd,"
                                            +
                                            "a_cost_entry.booking_dat,"
                                            +
                                            "a_cost_entry.activity_cd,"
                                            +
                                            "a_cost_entry.qty_1,"
                                            +
                                            "a_cost_entry.unit_cd"
                                            +
                                            " FROM"
                                            +
                                            " a_cost_entry"
                                            +
                                            " LEFT JOIN f_object_measures ON"
                                            +
                                            " a_cost_entry.plan_pos=f_object_measures.plan_pos"
                                            +
                                            " WHERE"
                                            +
                                            " a_cost_entry.arodes_int_num=?"
                                            +
                                            " ORDER BY a_cost_entry.booking_dat",
                                    new RawRowMapper<ACostEntry>() {
                                        @Override
                                        public ACostEntry mapRow(String[] columnNames,
                                                String[] resultColumns) {
                                            // Indexes follow the SELECT list: 0 plan_pos, 1
                                            // measure_cd, 2 booking_dat, 3 activity_cd, 4 qty_1, 5
                                            // unit_cd. Reordering the SELECT means changing these
                                            // indexes too.
                                            ACostEntry cost = new ACostEntry();
                                            cost.setPlanPos(ParseHelper.parseLong(resultColumns[0]));
                                            cost.setMeasureCd(resultColumns[1]);
                                            cost.setBookingDat(ParseHelper
                                                    .parseDate(resultColumns[2]));
                                            cost.setActivityCd(resultColumns[3]);
                                            cost.setQty1(ParseHelper.parseFloat(resultColumns[4]));
                                            cost.setUnitCd(resultColumns[5]);

                                            return cost;
                                        }
                                    }, mForestInfo.getArod().getId().toString())
                            .getResults();
                } catch (SQLException e) {
                    // doInBackground cannot throw a checked exception, so the SQLException is
                    // wrapped in an unchecked one.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<ACostEntry> arodCues) {
                // Runs on the UI thread and appends entries in query order, that is, by booking
                // date.
                for (int i = 0; i < arodCues.size(); i++) {
                    mWorkAdapter.add(arodCues.get(i));
                }
                mForestInfo.setProgressBarIndeterminateVisibility(false);
            }
        };

        // Execute async task with different method
        if (Build.VERSION.SDK_INT >= 11) {
            // From API 11, execute() runs tasks one at a time on a single thread. The thread pool
            // lets this query run alongside tasks started elsewhere, while older platforms fall
            // back to execute().
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }
}
