/*
 * Shows a three-column table (gat, s2ka, s2kb) for the locations selected in the parent
 * SzacFragment. Selection changes arrive through onSzacSelectionChanged, which schedules
 * requestParcelData on a Handler, either right away or after a 500 ms debounce. requestParcelData
 * runs one raw SQL query in an AsyncTask and maps each row to AcUdzPrj or AcSwsp by its typ_szac.
 * It then turns those into ParcelData and refills the adapter on the UI thread. mSearchRunning and
 * the user-visible hint together decide whether the activity's progress spinner shows, and the
 * listener is registered only between onResume and onPause.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcSwsp;
import pl.com.norveno.android.libs.forestinfo.data.models.AcUdzPrj;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ParcelFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {

    /**
     * Set in onCreateView and null until then, which is why setUserVisibleHint checks it before
     * touching the progress bar.
     */
    private ForestInfoActivity mForestInfo = null;
    private SzacFragment mSzac = null;
    private TableGridView mParcelGrid;
    private TableGridView.TableGridAdapter<ParcelData> mParcelAdapter = null;
    /**
     * True from the start of requestParcelData until onPostExecute, so a tab that becomes visible
     * mid-query can turn the spinner back on.
     */
    private boolean mSearchRunning = false;
    /**
     * Built with no looper argument, so it posts to the thread that created the fragment. Calling
     * removeCallbacks on this same handler is what lets a new selection cancel a pending search.
     */
    private Handler mHandler = new Handler();
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            requestParcelData();
        }
    };


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = null;

        // With no container to attach to, no view is returned and the grid and adapter fields stay
        // null.
        if (container == null)
            return ret;

        mForestInfo = (ForestInfoActivity) getActivity();
        // The parent must be a SzacFragment or this cast fails; onResume, onPause and the search
        // task all rely on mSzac being set here.
        mSzac = (SzacFragment)getParentFragment();

        ret = layoutInflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);
        mParcelGrid = (TableGridView)ret.findViewById(R.id.forestinfo_lower_tab_table);
        mParcelGrid.setHeaderContainer((ViewGroup) ret.findViewById(R.id.forestinfo_lower_tab_table_header));
        mParcelGrid.setRowColorMode(2);

        // The three cells from prepareData line up with the three columns set below, and getItemId
        // uses the lok text as the row's id.
        mParcelAdapter = mParcelGrid.new TableGridAdapter<ParcelData>(mForestInfo) {
            @Override
            protected String[] prepareData(ParcelData local_data) {
                return new String[] {
                    local_data.gat,
                    local_data.s2ka,
                    local_data.s2kb
                };
            }

            @Override
            protected String getItemId(ParcelData local_data) {
                return local_data.lok;
            }
        };

        // The header order and count must match the array built in prepareData.
        mParcelAdapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_gat), 60),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2a_kr), 90),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2b_kr), 90)
        });

        return ret;
    }

    /**
     * Both branches cancel any pending search first, so a burst of changes yields one query: three
     * changes 100 ms apart run the search once, 500 ms after the last. The immediate case still
     * goes through post, so the search runs on a later loop pass, not inside this callback.
     */
    @Override
    public void onSzacSelectionChanged(List<String> szac_ids, HashMap<String, Integer> colors_map, boolean refresh_immediately) {
        mParcelGrid.setSelectedColors(colors_map);
        if (refresh_immediately) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        } else {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.postDelayed(mSearchRunnable,500);
        }
    }

    @Override
    public void onResume() {
        // Because the listener is added here and removed in onPause, the current selection and
        // colors are pulled directly so that changes made while paused are not missed.
        mSzac.addSzacSelectionChangedListener(this);
        List<String> szac_ids = mSzac.getSelectedSzac();
        mParcelGrid.setSelectedColors(mSzac.getSelectedColors());
        // With nothing selected, no query starts and the grid keeps its previous rows.
        if (szac_ids.size() > 0) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        mSzac.removeSzacSelectionChangedListener(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before onCreateView, while mForestInfo is still null.
        if (mForestInfo == null)
            return;

        // The spinner belongs to the activity, so it shows only for the visible tab with a search
        // in flight and is cleared in every other case.
        if (isVisibleToUser && mSearchRunning) {
            mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
        } else {
            mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    @SuppressLint("NewApi")
    private void requestParcelData() {
        // Set on the UI thread before the task starts; onPostExecute clears it.
        mSearchRunning = true;
        if (getUserVisibleHint())
            mForestInfo.setSupportProgressBarIndeterminateVisibility(true);

        AsyncTask<Void, Void, List<ParcelData>> parcel_search = new AsyncTask<Void, Void, List<ParcelData>>() {
            @Override
            protected List<ParcelData> doInBackground(Void... voids) {
                List<Object> local_data = new ArrayList<>();

                try {
                    List<AcLok> szac_data = mSzac.getSelectedSzacData();
                    String lok_in = "";

                    // Builds a comma-separated list of quoted lok values for the IN clause, so lok
                    // 101 and 205 give "101","205".
                    for (int i=0;i<szac_data.size();i++) {
                        lok_in += "\"" + szac_data.get(i).getLok().toString() + "\"";
                        if (i < szac_data.size() - 1)
                            lok_in += ",";
                    }

                    // Each LEFT JOIN is gated by typ_szac, so S and M rows carry only ac_udz_prj
                    // columns and Z rows only ac_swsp columns, with the others null. A lok with
                    // several joined rows yields several result rows, ordered by lok. mapRow reads
                    // the columns by position, so the SELECT list order must stay as it is.
                    String query = "SELECT ac_lok.typ_szac,ac_udz_prj.gat_kod_o,ac_udz_prj.gat_kod_p,ac_udz_prj.s2a_kr_obl,ac_udz_prj.s2a_kr_prj," +
                            "ac_udz_prj.s2b_kr_obl,ac_udz_prj.s2b_kr_prj,ac_swsp.gat_kod,ac_lok.lok,ac_swsp.s2a_kr,ac_swsp.s2b_kr" +
                            " FROM ac_lok" +
                            " LEFT JOIN ac_udz_prj ON ac_udz_prj.lok=ac_lok.lok AND ac_lok.typ_szac IN ('S','M')" +
                            " LEFT JOIN ac_swsp ON ac_swsp.lok=ac_lok.lok AND ac_lok.typ_szac='Z'" +
                            " WHERE ac_lok.lok IN(" + lok_in + ") ORDER BY ac_lok.lok";

                    // The mapper below builds the model objects itself from the raw strings,
                    // whichever DAO runs the query.
                    GenericRawResults<Object> raw_result = mForestInfo.getDb().getDao(AcUdzPrj.class).queryRaw(query, new RawRowMapper<Object>() {
                        @Override
                        public Object mapRow(String[] columnNames, String[] resultColumns) {
                            // Rows with no typ_szac, or a type other than S, M or Z, map to null.
                            // The conversion loop drops them, because null fails both instanceof
                            // tests.
                            if (resultColumns[0] == null)
                                return null;

                            // typ_szac decides which model the row is mapped to
                            if (resultColumns[0].equals("S") || resultColumns[0].equals("M")) {
                                AcUdzPrj data = new AcUdzPrj();
                                data.setGatKodO(ParseHelper.parseInt(resultColumns[1]));
                                data.setGatKodP(ParseHelper.parseInt(resultColumns[2]));
                                data.setS2aKrObl(ParseHelper.parseInt(resultColumns[3]));
                                data.setS2aKrPrj(ParseHelper.parseInt(resultColumns[4]));
                                data.setS2bKrObl(ParseHelper.parseInt(resultColumns[5]));
                                data.setS2bKrPrj(ParseHelper.parseInt(resultColumns[6]));
                                // Column 8 is ac_lok.lok, which both branches read.
                                data.setLok(ParseHelper.parseInt(resultColumns[8]));
                                return data;
                            } else
                            if (resultColumns[0].equals("Z")) {
                                AcSwsp data = new AcSwsp();
                                data.setGatKod(resultColumns[7]);
                                data.setLok(ParseHelper.parseInt(resultColumns[8]));
                                data.setS2aKr(ParseHelper.parseInt(resultColumns[9]));
                                data.setS2bKr(ParseHelper.parseInt(resultColumns[10]));
                                return data;
                            }
                            return null;
                        }
                    });

                    local_data = raw_result.getResults();

                } catch (SQLException e) {
                    // Rethrown unchecked on the worker thread, so onPostExecute does not run and
                    // the grid is not refreshed.
                    throw new RuntimeException("Database query error", e);
                }

                List<ParcelData> retal = new ArrayList<>();

                for (int i=0;i<local_data.size();i++) {
                    if (local_data.get(i) instanceof AcUdzPrj) {
                        AcUdzPrj el = (AcUdzPrj)local_data.get(i);
                        ParcelData pdata = new ParcelData();
                        pdata.lok = el.getLok().toString();
                        // Each pair shows as first/second only when both halves exist: gat_kod_o 3
                        // and gat_kod_p 7 give "3/7", while a null on either side leaves the cell
                        // null.
                        pdata.gat = (el.getGatKodO() != null && el.getGatKodP() != null) ? el.getGatKodO() + "/" + el.getGatKodP() : null;
                        pdata.s2ka = (el.getS2aKrObl() != null && el.getS2aKrPrj() != null) ? el.getS2aKrObl() + "/" + el.getS2aKrPrj() : null;
                        pdata.s2kb = (el.getS2bKrObl() != null && el.getS2bKrPrj() != null) ? el.getS2bKrObl() + "/" + el.getS2bKrPrj() : null;
                        retal.add(pdata);
                    } else
                    if (local_data.get(i) instanceof AcSwsp) {
                        AcSwsp el = (AcSwsp)local_data.get(i);
                        ParcelData pdata = new ParcelData();
                        pdata.lok = el.getLok().toString();
                        // Z rows have single values, shown as they are.
                        pdata.gat = el.getGatKod();
                        pdata.s2ka = el.getS2aKr() != null ? el.getS2aKr().toString() : null;
                        pdata.s2kb = el.getS2bKr() != null ? el.getS2bKr().toString() : null;
                        retal.add(pdata);
                    }
                }

                return retal;
            }

            @Override
            protected void onPostExecute(List<ParcelData> parcels) {
                // Runs on the UI thread and replaces the whole grid with the new rows.
                mParcelAdapter.clear();

                for (int i=0;i<parcels.size();i++)
                    mParcelAdapter.add(parcels.get(i));

                // The flag is cleared even when the tab is hidden, so a later setUserVisibleHint
                // does not show the spinner.
                mSearchRunning = false;
                if (getUserVisibleHint())
                    mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
            }
        };

        // From Honeycomb on, THREAD_POOL_EXECUTOR lets this query run alongside other AsyncTasks
        // instead of queuing on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            parcel_search.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            parcel_search.execute();
    }

    /**
     * One grid row: lok is the row id and the other three fields are display cells, any of which
     * may be null.
     */
    private class ParcelData {
        public String lok;
        public String gat;
        public String s2ka;
        public String s2kb;
    }
}
