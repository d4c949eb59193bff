/*
 * Shows the AS and KW rows for the stocks selected in the parent WoodStockFragment as a table
 * grid, with a count and quantity totals underneath. The parent reports selection changes through
 * the listener method, and onResume reads the current selection directly. Each path posts one
 * shared runnable on a main-thread Handler, either at once or after a 500 ms delay. The runnable
 * starts an AsyncTask that runs a raw SQL union query on a worker thread and maps each row into a
 * CWoodPos with small head and position objects attached. onPostExecute fills the adapter and the
 * summary views. The listener is registered in onResume and removed in onPause, and mSearchRunning
 * decides whether the activity's progress indicator is shown when the tab's visibility changes.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.COrdHead;
import pl.com.norveno.android.libs.forestinfo.data.models.COrdPos;
import pl.com.norveno.android.libs.forestinfo.data.models.CQuittHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CQuittPos;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Registered as a selection listener on the parent fragment only between onResume and onPause, so
 * it receives changes only while resumed.
 */
public class ExpendFragment extends Fragment implements WoodStockFragment.WoodStockSelectionChangedListener {
    private ForestInfoActivity mForestInfo = null;
    private WoodStockFragment mWoodStock = null;
    private TableGridView mExpendsGrid;
    private TextView mPosSummary, mBeginQtySummary, mOrderQtySummary, mStockQtySummary;
    private TableGridView.TableGridAdapter<CWoodPos> mExpendsAdapter = null;
    /**
     * Written on the main thread by the listener and onResume, and read on the worker thread in
     * doInBackground. Its order sets the order of the bound query arguments.
     */
    private List<String> mSelectedStocks = null;
    private String mPosSummaryTitle = null;
    /**
     * True from the start of a request until onPostExecute. setUserVisibleHint uses it to show the
     * progress indicator again when the tab becomes visible while a query is still running.
     */
    private boolean mSearchRunning = false;
    /**
     * Created with the fragment on the main thread, so posted runnables run there and can safely
     * touch views and start the AsyncTask.
     */
    private Handler mHandler = new Handler();

    /**
     * A single shared instance, so removeCallbacks can cancel a pending delayed request before a
     * new one is posted.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            requestExpendsData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and the view fields
        // stay unset.
        if (container == null) {
            return null;
        }

        mForestInfo = (ForestInfoActivity) getActivity();
        // The parent fragment must be a WoodStockFragment, or this cast fails.
        mWoodStock = (WoodStockFragment) getParentFragment();

        View expendView = inflater.inflate(R.layout.forestinfo_woodstock_expend, container, false);

        mExpendsGrid = (TableGridView) expendView.findViewById(R.id.forestinfo_lower_tab_table);
        mExpendsGrid.setHeaderContainer((ViewGroup) expendView.findViewById(R.id.forestinfo_lower_tab_table_header));
        mExpendsGrid.setFooterContainer((ViewGroup) expendView.findViewById(R.id.forestinfo_lower_tab_table_footer));
        mExpendsGrid.setRowColorMode(2);
        mExpendsAdapter = mExpendsGrid.new TableGridAdapter<CWoodPos>(mForestInfo) {

            @Override
            protected String getItemId(CWoodPos el) {
                // The row id uses the same field the query filters on: the head's original
                // document number in ROD mode, otherwise the stock number. Rows from the query
                // always carry a head, so the stock-number fallback is used in ROD mode only for
                // rows built elsewhere.
                return mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD && el.getWoodHead() != null
                        ? el.getWoodHead().getOrigDocumentNr()
                        : el.getStockNr();
            }

            @Override
            protected String[] prepareData(CWoodPos el)
            {
                // Returns eight cells in the column order set below. Cells four and five depend on
                // the type: AS rows show the order number and date, KW rows show the quittance
                // number and date, and any other row gets null. Quantities use two decimals in the
                // default locale, for example 12.5 becomes "12.50".
                return new String[] {
                        el.getSubStockNr(),
                        el.getArtNr(),
                        el.getType(),
                        el.getType().equals("AS") && el.getOrdHead() != null && el.getOrdHead().getOrdNr() != null
                                ? el.getOrdHead().getOrdNrToDisplay()
                                : el.getType().equals("KW")  && el.getQuittHead() != null && el.getQuittHead().getQuittNr() != null ? el.getQuittHead().getQuittNr().toString() : null,
                        el.getType().equals("AS") && el.getOrdHead() != null && el.getOrdHead().getOrdDat() instanceof Date
                                ? DateFormat.format("yyyy-MM-dd", el.getOrdHead().getOrdDat()).toString()
                                : el.getType().equals("KW") && el.getQuittHead() != null && el.getQuittHead().getQuittDat() instanceof Date
                                ? DateFormat.format("yyyy-MM-dd", el.getQuittHead().getQuittDat()).toString() : null,
                        el.getBeginQty() != null ? String.format("%.2f", el.getBeginQty()) : null,
                        el.getType().equals("AS") && el.getOrdPos() != null && el.getOrdPos().getOrderQty() != null
                                ? String.format("%.2f", el.getOrdPos().getOrderQty())
                                : el.getType().equals("KW") && el.getQuittPos() != null && el.getQuittPos().getQuittQty() != null
                                ? String.format("%.2f", el.getQuittPos().getQuittQty()) : null,
                        el.getStockQty() != null ? String.format("%.2f", el.getStockQty()) : null
                };
            }
        };

        // Column order must match the array from prepareData. The three quantity columns are
        // right-aligned.
        mExpendsAdapter.setColumns(
                new TableGridView.TableGridColumn[] {
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_sub_stock_nr), 100f),
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_art_nr), 100f),
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_type), 50f),
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_ord_nr), 120f),
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_ord_dat), 100f),
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_begin_qty), 70f, false, Gravity.RIGHT),
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_order_qty), 70f, false, Gravity.RIGHT),
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_stock_qty), 70f, false, Gravity.RIGHT)
                });

        //szukanie textview wybranych elementów
        mPosSummaryTitle = getText(R.string.forestinfo_summary_table_text).toString();
        // These views are only located here; onPostExecute writes the row count and the three
        // totals into them.
        mPosSummary = (TextView) expendView.findViewById(R.id.forestinfo_woodstock_expend_summary);
        mBeginQtySummary = (TextView) expendView.findViewById(R.id.forestinfo_woodstock_expend_begin_qty_summary);
        mOrderQtySummary = (TextView) expendView.findViewById(R.id.forestinfo_woodstock_expend_order_qty_summary);
        mStockQtySummary = (TextView) expendView.findViewById(R.id.forestinfo_woodstock_expend_stock_qty_summary);

        return expendView;
    }

    /**
     * Debounces changes. Without immediateRefresh, each call cancels the pending request and
     * schedules a new one 500 ms later, so three changes 200 ms apart lead to a single query 500
     * ms after the last one. With immediateRefresh, the query is posted at once.
     */
    public void onWoodStockSelectionChanged(List<String> selectedStocks, HashMap<String, Integer> selectedColors, boolean immediateRefresh) {
        mSelectedStocks = selectedStocks;
        mExpendsGrid.setSelectedColors(selectedColors);

        if (immediateRefresh) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        } else {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.postDelayed(mSearchRunnable, 500);
        }
    }

    @Override
    public void onResume() {
        // Changes made while paused were not delivered, so the current selection and colours are
        // read here.
        mWoodStock.addWoodStockSelectionChangedListener(this);
        mSelectedStocks = mWoodStock.getSelectedWoodStocks();
        mExpendsGrid.setSelectedColors(mWoodStock.getSelectedColors());

        // With an empty selection no query starts, and the grid keeps whatever rows it already
        // shows.
        if(mSelectedStocks.size() > 0)
        {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        }

        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // mForestInfo is only set in onCreateView, so calls that arrive before the view exists
        // leave the progress indicator alone.
        if(mForestInfo != null) {
            if(isVisibleToUser
                    && mSearchRunning) {
                mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
            } else {
                mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    @Override
    public void onPause() {
        mWoodStock.removeWoodStockSelectionChangedListener(this);
        super.onPause();
    }

    @SuppressLint("NewApi")
    private void requestExpendsData()
    {
        // Set before the task starts, so a tab that becomes visible meanwhile shows the indicator.
        mSearchRunning = true;

        if(getUserVisibleHint()) {
            mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
        }

        AsyncTask<Void, Void, List<CWoodPos>> asyncTask = new AsyncTask<Void, Void, List<CWoodPos>>() {
            @Override
            protected List<CWoodPos> doInBackground(Void... params) {
                try {
                    // Runs on a worker thread and reads mSelectedStocks, the mode and the current
                    // arod from there.
                    Dao<CWoodPos, Long> dao = mForestInfo.getDb().getDao(CWoodPos.class);
                    GenericRawResults<CWoodPos> entries = null;

                    // The field used in IN() and ORDER BY depends on the mode and matches the key
                    // used by getItemId.
                    String matchFieldName = "c_wood_pos.stock_nr";
                    if(mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD) {
                        matchFieldName = "c_wood_head.orig_document_nr";
                    }

                    // one placeholder per selected stock, values are bound as arguments
                    String selectedStocksIn = "";
                    // Builds one placeholder per selected stock, for example "?,?,?" for three
                    // stocks.
                    for(int i = 0; i < mSelectedStocks.size(); i++) {
                        selectedStocksIn += "?";
                        if(i < mSelectedStocks.size() - 1) selectedStocksIn += ",";
                    }

                    // The current arod id is bound as text for c_wood_head.arodes_int_num in both
                    // halves of the union.
                    String arodesIntNum = mForestInfo.getArod().getId().toString();

                    // arguments in placeholder order for both parts of the union
                    List<String> queryArgs = new ArrayList<String>();
                    // With two stocks the list is [id, s1, s2, id, s1, s2], which fills the six
                    // placeholders in the order they appear.
                    queryArgs.add(arodesIntNum);
                    queryArgs.addAll(mSelectedStocks);
                    queryArgs.add(arodesIntNum);
                    queryArgs.addAll(mSelectedStocks);

                    // Two SELECTs with the same 13 columns are joined by UNION ALL. The literal
                    // 'AS' or 'KW' in column nine tells the mapper which branch a row came from.
                    // The arod and stock filters sit in the last join's ON clause, which with
                    // inner joins filters the same way as a WHERE. ORDER BY applies to the
                    // combined result.
                    entries = dao.queryRaw("SELECT c_wood_pos.sub_stock_nr,c_wood_pos.art_nr,c_wood_pos.dm,c_wood_pos.tree_length,c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_pos.quitt_dat,c_wood_pos.stock_nr,'AS',c_wood_head.orig_document_nr,c_ord_head.ord_nr,c_ord_head.ord_dat,c_ord_pos.order_qty FROM c_wood_head INNER JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr INNER JOIN c_ord_pos ON c_ord_pos.stock_nr=c_wood_pos.stock_nr AND c_ord_pos.sub_stock_nr=c_wood_pos.sub_stock_nr INNER JOIN c_ord_head ON c_ord_head.ord_nr=c_ord_pos.ord_nr AND c_wood_head.arodes_int_num=? AND " + matchFieldName + " IN(" + selectedStocksIn + ") UNION ALL " + " SELECT c_wood_pos.sub_stock_nr,c_wood_pos.art_nr,c_wood_pos.dm,c_wood_pos.tree_length,c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_pos.quitt_dat,c_wood_pos.stock_nr,'KW',c_wood_head.orig_document_nr,c_quitt_head.quitt_nr,c_quitt_head.quitt_dat,c_quitt_pos.quitt_qty FROM c_wood_head INNER JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr INNER JOIN c_quitt_pos ON c_quitt_pos.stock_nr=c_wood_pos.stock_nr AND c_quitt_pos.sub_stock_nr=c_wood_pos.sub_stock_nr INNER JOIN c_quitt_head ON c_quitt_head.quitt_nr=c_quitt_pos.quitt_nr AND c_wood_head.arodes_int_num=? AND " + matchFieldName + " IN(" + selectedStocksIn + ") ORDER BY " + matchFieldName, new RawRowMapper<CWoodPos>() {
                        @Override
                        public CWoodPos mapRow(String[] columnNames, String[] resultColumns) {

                            // Column indexes follow the SELECT list order, so changing the query
                            // means changing these indexes too.
                            CWoodPos s = new CWoodPos();
                            s.setSubStockNr(resultColumns[0]);
                            s.setArtNr(resultColumns[1]);
                            s.setDm(ParseHelper.parseInt(resultColumns[2]));
                            s.setTreeLength(ParseHelper.parseFloat(resultColumns[3]));
                            s.setBeginQty(ParseHelper.parseFloat(resultColumns[4]));
                            s.setStockQty(ParseHelper.parseFloat(resultColumns[5]));
                            s.setQuittDat(ParseHelper.parseDate(resultColumns[6]));
                            s.setStockNr(resultColumns[7]);
                            s.setType(resultColumns[8]);

                            // The head carries only the original document number, which getItemId
                            // needs in ROD mode.
                            CWoodHead h = new CWoodHead();
                            h.setOrigDocumentNr(resultColumns[9]);
                            s.setWoodHead(h);

                            // Columns 10 to 12 mean different things per branch. The order number
                            // is parsed as a long, while the quittance number is kept as text.
                            if("AS".equals(s.getType()))
                            {
                                COrdHead oh = new COrdHead();
                                oh.setOrdNr(ParseHelper.parseLong(resultColumns[10]));
                                oh.setOrdDat(ParseHelper.parseDate(resultColumns[11]));
                                s.setOrdHead(oh);

                                COrdPos op = new COrdPos();
                                op.setOrderQty(ParseHelper.parseFloat(resultColumns[12]));
                                s.setOrdPos(op);
                            }
                            else if("KW".equals(s.getType()))
                            {
                                CQuittHead qh = new CQuittHead();
                                qh.setQuittNr(resultColumns[10]);
                                qh.setQuittDat(ParseHelper.parseDate(resultColumns[11]));
                                s.setQuittHead(qh);

                                CQuittPos qp = new CQuittPos();
                                qp.setQuittQty(ParseHelper.parseFloat(resultColumns[12]));
                                s.setQuittPos(qp);
                            }

                            return s;
                        }

                    }, queryArgs.toArray(new String[queryArgs.size()]));

                    // Reads every mapped row into a list before returning to onPostExecute.
                    return entries.getResults();
                } catch (SQLException e) {
                    // The checked exception is wrapped and thrown from the worker thread, so
                    // onPostExecute does not run for this request.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<CWoodPos> items) {
                // Runs on the main thread and replaces all previous rows before adding the new
                // ones.
                mExpendsAdapter.clear();
                float beginQtySum = 0;
                float orderQtySum = 0;
                float stockQtySum = 0;

                for(int i = 0; i < items.size(); i++)
                {
                    CWoodPos item = items.get(i);
                    mExpendsAdapter.add(item);

                    // Null quantities count as zero, so a row with no begin quantity leaves the
                    // sum unchanged.
                    beginQtySum += (item.getBeginQty() != null ? item.getBeginQty() : 0);
                    // Follows the same type rule as the order quantity column. For example, an AS
                    // row with order quantity 3.0 and a KW row with quittance quantity 2.5 add up
                    // to "5.50".
                    orderQtySum += item.getType().equals("AS") && item.getOrdPos() != null && item.getOrdPos().getOrderQty() != null
                                ? item.getOrdPos().getOrderQty()
                                : item.getType().equals("KW") && item.getQuittPos() != null && item.getQuittPos().getQuittQty() != null ? item.getQuittPos().getQuittQty() : 0;
                    stockQtySum += (item.getStockQty() != null ? item.getStockQty() : 0);
                }

                // Shows the summary title followed by the number of rows returned.
                mPosSummary.setText(mPosSummaryTitle + " " + items.size());
                mBeginQtySummary.setText(String.format("%.2f", beginQtySum));
                mOrderQtySummary.setText(String.format("%.2f", orderQtySum));
                mStockQtySummary.setText(String.format("%.2f", stockQtySum));

                // Cleared before the indicator is hidden. When the tab is not visible,
                // setUserVisibleHint has already hidden it.
                mSearchRunning = false;

                if(getUserVisibleHint()) {
                    mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
                }
            }
        };

        // From API 11 the plain execute runs tasks one at a time, so the thread pool executor is
        // used to let queries run in parallel. Older versions run execute in parallel already.
        if(Build.VERSION.SDK_INT >= 11)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        else
            asyncTask.execute(new Void[0]);
    }
}
