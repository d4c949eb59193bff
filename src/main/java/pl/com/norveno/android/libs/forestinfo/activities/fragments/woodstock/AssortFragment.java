/*
 * Shows, for the selected wood stocks of the current arod, one table row per species and
 * assortment code pair with its position count and summed begin and stock quantities, plus footer
 * totals. Selection, mode and option come from the parent WoodStockFragment. This fragment listens
 * to it only while resumed and runs requestAssortsData through a Handler runnable, at once or
 * after a 500 ms delay. The grouped query runs on an AsyncTask worker and onPostExecute rebuilds
 * the adapter and totals on the UI thread. mSearchRunning links the running query to the progress
 * indicator that setUserVisibleHint switches with tab visibility.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class AssortFragment extends Fragment implements WoodStockFragment.WoodStockSelectionChangedListener
{
	/**
	 * Assigned in onCreateView; mForestInfo stays null before that, hence the null test in
	 * setUserVisibleHint.
	 */
	private ForestInfoActivity mForestInfo = null;
	private WoodStockFragment mWoodStock = null;
	private TableGridView mAssortsGrid;
	private TableGridView.TableGridAdapter<CWoodPos> mAssortsAdapter = null;
	private TextView mCountSummary;
	private TextView mBeginQtySummary;
	private TextView mStockQtySummary;

	/**
	 * Identifiers compared with orig_document_nr in ROD mode and with stock_nr otherwise;
	 * overwritten by the listener and by onResume.
	 */
	private List<String> mSelectedStocks = null;

	/**
	 * Tracks a query between requestAssortsData and onPostExecute so that showing the tab
	 * mid-query brings the indicator back.
	 */
	private boolean mSearchRunning = false;

    /**
     * One shared runnable, so each scheduling call can first cancel whatever query is still
     * pending.
     */
    private Handler mHandler = new Handler();
	private Runnable mSearchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			requestAssortsData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without a container nothing is inflated and the fields below remain null.
		if(container == null)
		{
			return null;
		}
		
		mForestInfo = (ForestInfoActivity) getActivity();
		mWoodStock = (WoodStockFragment) getParentFragment();

		View assortView = inflater.inflate(R.layout.forestinfo_woodstock_assort, container, false);

		mAssortsGrid = (TableGridView) assortView.findViewById(R.id.forestinfo_lower_tab_table);
		mAssortsGrid.setHeaderContainer((ViewGroup) assortView.findViewById(R.id.forestinfo_lower_tab_table_header));
		mAssortsGrid.setFooterContainer((ViewGroup) assortView.findViewById(R.id.forestinfo_lower_tab_table_footer));
		
		// Built with the qualified new because the adapter is an inner class of the grid; the
		// first cell joins species and assortment codes with a space, e.g. "SO" and "WC0" give "SO
		// WC0", and quantities are shown with two decimals.
		mAssortsAdapter = Objects.requireNonNull(mAssortsGrid).new TableGridAdapter<CWoodPos>(mForestInfo)
		{
			@Override
			protected String[] prepareData(CWoodPos el)
			{
				return new String[] { el.getSpeciesCd() + " " + el.getAssortCd(), (el.getCount() != null ? el.getCount().toString() : null), (el.getBeginQty() != null ? String.format("%.2f", el.getBeginQty()) : null), (el.getStockQty() != null ? String.format("%.2f", el.getStockQty()) : null) };
			}

			// ROD mode keys a row by its head's origDocumentNr, always attached by the row mapper;
			// other modes key it by stockNr.
			@Override
			protected String getItemId(CWoodPos el)
			{
				if(mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD && el.getWoodHead() != null)
					return el.getWoodHead().getOrigDocumentNr();
				else
					return el.getStockNr();
			}
		};

		// The columns must stay in the same order as the cells from prepareData; numeric ones are
		// right-aligned.
		mAssortsAdapter.setColumns(new TableGridView.TableGridColumn[]
		{ new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_assort_sort), 110),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_assort_count), 50, false, Gravity.RIGHT),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_assort_begin_qty), 70, false, Gravity.RIGHT),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_assort_stock_qty), 70, false, Gravity.RIGHT)
		});

		mCountSummary = (TextView) assortView.findViewById(R.id.forestinfo_woodstock_assort_count_summary);
		mBeginQtySummary = (TextView) assortView.findViewById(R.id.forestinfo_woodstock_assort_begin_qty_summary);
		mStockQtySummary = (TextView) assortView.findViewById(R.id.forestinfo_woodstock_assort_stock_qty_summary);

		return assortView;
	}

	@Override
	public void onWoodStockSelectionChanged(List<String> selectedStocks, HashMap<String, Integer> selectedColors, boolean immediateRefresh)
	{
		// Saved first so that whichever run fires uses the latest selection.
		mSelectedStocks = selectedStocks;
		
		if(immediateRefresh)
		{
			// Immediate call
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		else
		{
			// Delayed call; a newer selection change replaces the pending one
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, 500);
		}
	}

	@Override
	public void onResume()
	{
		// The listener is active only between this call and onPause, so the selection is fetched
		// again here to catch changes made while paused.
		mWoodStock.addWoodStockSelectionChangedListener(this);

		mSelectedStocks = mWoodStock.getSelectedWoodStocks();
		
		// An empty selection starts no query and leaves the old rows in place.
		if(mSelectedStocks.size() > 0)
		{
			// Immediate call
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}

		super.onResume();
	}

	@Override
	public void onPause()
	{
		mWoodStock.removeWoodStockSelectionChangedListener(this);

		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// Installing/removing progress bar when checked/unchecked tab
		if(mForestInfo != null)
		{
			// The indicator is on only while this tab is visible with a query in progress.
			if(isVisibleToUser && mSearchRunning)
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			else
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@SuppressLint("NewApi")
	private void requestAssortsData()
	{
		// Raised before the task starts so a tab switch during the query sees it.
		mSearchRunning = true;

		if(getUserVisibleHint())
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		
		AsyncTask<Void, Void, List<CWoodPos>> task = new AsyncTask<Void, Void, List<CWoodPos>>()
		{
			@Override
			protected List<CWoodPos> doInBackground(Void... params)
			{
				try
				{
					String woodStockField;

					// In ROD mode the filter uses the head's original document number instead of
					// the position's stock number.
					if(mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD)
						woodStockField = "c_wood_head.orig_document_nr";
					else
						woodStockField = "c_wood_pos.stock_nr";

					String assorts = "";
					// First argument is the arod id, the selected stocks follow
					String[] queryArgs = new String[mSelectedStocks.size() + 1];

					for(int i = 0; i < mSelectedStocks.size(); i++)
					{
						assorts += "?";
						queryArgs[i + 1] = mSelectedStocks.get(i);

						if(i < mSelectedStocks.size() - 1)
							assorts += ",";
					}

					String stockCondition = "";

					// The STOCK option keeps only positions whose stock quantity is above zero.
					if(mWoodStock.getWoodStockOption() == WoodStockFragment.WoodStockOption.STOCK)
						stockCondition = " AND c_wood_pos.stock_qty > 0 ";

					Dao<CWoodPos, Integer> posDao = mForestInfo.getDb().getDao(CWoodPos.class);

					// Fills arodes_int_num=?, the first placeholder in the SQL text.
					queryArgs[0] = mForestInfo.getArod().getId().toString();
					
					// Groups joined positions by species and assortment code, ordered the same
					// way; stock_nr and orig_document_nr come along for getItemId.
					List<CWoodPos> woodAssorts = posDao.queryRaw("SELECT c_wood_pos.species_cd,c_wood_pos.assort_cd, COUNT(*), SUM(c_wood_pos.begin_qty), SUM(c_wood_pos.stock_qty),c_wood_pos.stock_nr,c_wood_head.orig_document_nr FROM c_wood_pos,c_wood_head WHERE c_wood_head.stock_nr=c_wood_pos.stock_nr AND c_wood_head.arodes_int_num=? AND "+woodStockField+" IN("+assorts+")"+stockCondition+" GROUP BY c_wood_pos.species_cd,c_wood_pos.assort_cd ORDER BY c_wood_pos.species_cd,c_wood_pos.assort_cd", new RawRowMapper<CWoodPos>()
					{
						@Override
						public CWoodPos mapRow(String[] columnNames, String[] resultColumns)
						{
							// Indices follow the SELECT list: two codes, count, two sums, stock
							// number, original document number.
							CWoodPos s = new CWoodPos();
							s.setSpeciesCd(resultColumns[0]);
							s.setAssortCd(resultColumns[1]);
							s.setCount(ParseHelper.parseInt(resultColumns[2]));
							s.setBeginQty(ParseHelper.parseFloat(resultColumns[3]));
							s.setStockQty(ParseHelper.parseFloat(resultColumns[4]));
							s.setStockNr(resultColumns[5]);
							CWoodHead h = new CWoodHead();
							h.setOrigDocumentNr(resultColumns[6]);
							s.setWoodHead(h);
							return s;
						}
					}, queryArgs).getResults();

					return woodAssorts;
				}
				catch(SQLException e)
				{
					// Rethrown unchecked because doInBackground cannot declare SQLException, so no
					// list is returned.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<CWoodPos> woodAssorts)
			{
				// Clearing first keeps rows of an earlier query out; null counts and quantities
				// add 0 to the totals, e.g. stock quantities 4.0 and null total "4.00".
				mAssortsAdapter.clear();

				Integer count = 0;
				float beginQty = 0;
				float stockQty = 0;

				for(int i = 0; i < woodAssorts.size(); i++)
				{
					CWoodPos woodAssort = woodAssorts.get(i);

					mAssortsAdapter.add(woodAssort);

					count += (woodAssort.getCount() != null ? woodAssort.getCount() : 0);
					beginQty += (woodAssort.getBeginQty() != null ? woodAssort.getBeginQty() : 0);
					stockQty += (woodAssort.getStockQty() != null ? woodAssort.getStockQty() : 0);
				}

				mCountSummary.setText(count.toString());
				mBeginQtySummary.setText(String.format("%.2f", beginQty));
				mStockQtySummary.setText(String.format("%.2f", stockQty));

				mSearchRunning = false;
				
				// A hidden tab had its indicator turned off already by setUserVisibleHint.
				if(getUserVisibleHint())
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		};

		// execute is serial from Honeycomb on, so later versions use the thread pool executor
		// instead; the NewApi suppression rests on this version check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}
}
