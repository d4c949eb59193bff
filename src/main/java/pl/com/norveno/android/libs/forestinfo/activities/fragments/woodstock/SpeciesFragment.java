/*
 * Shows the positions of the stocks selected in the parent WoodStockFragment, grouped by species,
 * with a position count and summed begin and stock quantities per species plus grand totals below
 * the grid. Like the positions tab, it listens for selection changes between onResume and onPause.
 * Each change schedules mSearchRunnable on mHandler, which calls requestSpeciesData. That method
 * builds a grouped raw SQL query with one placeholder per selected stock and runs it in an
 * AsyncTask. onPostExecute then refills the adapter and the totals. mSearchRunning and the
 * visibility hint control the activity's indeterminate progress indicator.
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

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class SpeciesFragment extends Fragment implements
		WoodStockFragment.WoodStockSelectionChangedListener {
	private ForestInfoActivity				mForestInfo			= null;
	private WoodStockFragment				mWoodStock			= null;
	private TableGridView					mSpeciesGrid;
	private TableGridView.TableGridAdapter<CWoodPos>	mSpeciesAdapter			= null;
	private List<String>					mSelectedStocks		= null;
	private TextView						mCountSummary;
	private TextView						mBeginQtySummary;
	private TextView						mStockQtySummary;
	/**
	 * True from the start of requestSpeciesData until onPostExecute; setUserVisibleHint uses it to
	 * restore the progress indicator when this tab becomes visible mid-query.
	 */
	private boolean							mSearchRunning		= false;
	private Handler							mHandler	= new Handler();
	/**
	 * Kept as one instance so removeCallbacks can cancel a query that is scheduled but not yet
	 * started.
	 */
	private Runnable						mSearchRunnable		= new Runnable() {
																	@Override
																	public void run() {
																		requestSpeciesData();
																	}
																};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container no view is built, and the view fields stay unset.
		if (container == null) {
			return null;
		}
		// The host must be a ForestInfoActivity and the parent a WoodStockFragment, or these casts
		// throw ClassCastException.
		mForestInfo = (ForestInfoActivity) getActivity();
		mWoodStock = ((WoodStockFragment) getParentFragment());

		View v = inflater.inflate(R.layout.forestinfo_woodstock_species,
				container, false);

		mSpeciesGrid = (TableGridView) v
				.findViewById(R.id.forestinfo_lower_tab_table);
		mSpeciesGrid.setHeaderContainer((ViewGroup) v
				.findViewById(R.id.forestinfo_lower_tab_table_header));
		mSpeciesGrid.setFooterContainer((ViewGroup) v
				.findViewById(R.id.forestinfo_lower_tab_table_footer));

		// Four cells per species row, in column order: species code, position count, then begin
		// and stock sums with two decimals in the default locale; null values become null cells.
		mSpeciesAdapter = mSpeciesGrid.new TableGridAdapter<CWoodPos>(
				mForestInfo) {
			@Override
			protected String[] prepareData(CWoodPos el) {
				return new String[] {
						el.getSpeciesCd(),
						el.getCount() != null ? ((Integer) el.getCount())
								.toString() : null,
						el.getBeginQty() != null ? String.format("%.2f",
								el.getBeginQty()) : null,
						el.getStockQty() != null ? String.format("%.2f",
								el.getStockQty()) : null, };
			}

			// The row id is taken from the stock number or original document number that mapRow
			// kept from one row of the species group.
			@Override
			protected String getItemId(CWoodPos el) {
				return (mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD && el
						.getWoodHead() != null) ? el.getWoodHead()
						.getOrigDocumentNr() : el.getStockNr();
			}
		};
		// Column order and widths must match prepareData; numeric columns are right-aligned.
		mSpeciesAdapter
				.setColumns(new TableGridView.TableGridColumn[] {
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_species_gat),
								110),
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_species_count),
								50, false, Gravity.RIGHT),
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_species_begin_qty),
								70, false, Gravity.RIGHT),
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_species_stock_qty),
								70, false, Gravity.RIGHT) });

		mCountSummary = (TextView) v
				.findViewById(R.id.forestinfo_woodstock_species_count_summary);
		mBeginQtySummary = (TextView) v
				.findViewById(R.id.forestinfo_woodstock_species_begin_qty_summary);
		mStockQtySummary = (TextView) v
				.findViewById(R.id.forestinfo_woodstock_species_stock_qty_summary);

		return v;
	}

	@Override
	public void onWoodStockSelectionChanged(List<String> selectedStocks,
			HashMap<String, Integer> selectedColors, boolean immediateRefresh) {
		// Unlike the positions tab, the selection colours are not passed on to the grid here; only
		// the stock list is stored for the next query.
		mSelectedStocks = selectedStocks;
		// Pending runs are removed first, so a burst of changes within 500 ms leads to one query
		// after the last change, while an immediate refresh runs on the next main-loop pass.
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
		// Registering first and then reading the selection catches changes made while paused; with
		// nothing selected no query is started and the old rows remain.
		mWoodStock.addWoodStockSelectionChangedListener(this);
		mSelectedStocks = mWoodStock.getSelectedWoodStocks();
		if (mSelectedStocks.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mWoodStock.removeWoodStockSelectionChangedListener(this);
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// mForestInfo is still null if the hint arrives before onCreateView, and then nothing is
		// done.
		if (mForestInfo != null)
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
	}

	@SuppressLint("NewApi")
	private void requestSpeciesData() {

		mSearchRunning = true;
		// Only the visible tab may turn on the shared activity indicator.
		if (getUserVisibleHint())
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);

		AsyncTask<Void, Void, List<CWoodPos>> asyncTask = new AsyncTask<Void, Void, List<CWoodPos>>() {

			@Override
			protected List<CWoodPos> doInBackground(Void... params) {
				try {
					String field_query;
					// ROD mode matches the head's original document number, otherwise the
					// position's stock number. Sorting is always by species code.
					if (mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD) {
						field_query = "c_wood_head.orig_document_nr";
					} else {
						field_query = "c_wood_pos.stock_nr";
					}
					// the first argument binds arodes_int_num, the rest the IN list
					List<String> queryArgs = new ArrayList<String>();
					queryArgs.add(mForestInfo.getArod().getId().toString());
					// For two stocks this yields "?,?", with the stock values bound after the arod
					// id in the same order.
					String selectedStockInClause = "";
					for (int i = 0; i < mSelectedStocks.size(); i++) {
						selectedStockInClause += "?";
						queryArgs.add(mSelectedStocks.get(i));
						if (i < mSelectedStocks.size() - 1) {
							selectedStockInClause += ",";
						}
					}
					String stockStockRequestedClauseExt = "";
					// The STOCK option restricts the grouping to positions with stock left.
					if (mWoodStock.getWoodStockOption() == WoodStockFragment.WoodStockOption.STOCK) {
						stockStockRequestedClauseExt = " AND c_wood_pos.stock_qty > 0 ";
					}
					// Grouping by species code gives one row per species. COUNT(*) counts its
					// positions after the optional stock filter, and the two SUMs add the
					// quantities.
					GenericRawResults<CWoodPos> selectResults = mForestInfo.getDb().getDao(CWoodPos.class)
							.queryRaw("SELECT c_wood_pos.species_cd, "
									+ "COUNT(*), "
									+ "SUM(c_wood_pos.begin_qty), "
									+ "SUM(c_wood_pos.stock_qty),"
									+ "c_wood_pos.stock_nr,"
									+ "c_wood_head.orig_document_nr "
									+ "FROM c_wood_pos,c_wood_head "
									+ "WHERE c_wood_head.stock_nr=c_wood_pos.stock_nr AND c_wood_head.arodes_int_num=? AND "
									+ field_query
									+ " IN("
									+ selectedStockInClause
									+ ")"
									+ stockStockRequestedClauseExt
									+ " GROUP BY c_wood_pos.species_cd "
									+ "ORDER BY c_wood_pos.species_cd",
									new RawRowMapper<CWoodPos>() {
										public CWoodPos mapRow(
												String[] columnNames,
												String[] resultColumns) {
											// Indices follow the SELECT order: species, count, the
											// two sums, then stock and original document numbers.
											CWoodPos s = new CWoodPos();
											s.setSpeciesCd(resultColumns[0]);
											s.setCount(ParseHelper
													.parseInt(resultColumns[1]));
											s.setBeginQty(ParseHelper
													.parseFloat(resultColumns[2]));
											s.setStockQty(ParseHelper
													.parseFloat(resultColumns[3]));
											s.setStockNr(resultColumns[4]);

											CWoodHead h = new CWoodHead();
											h.setOrigDocumentNr(resultColumns[5]);
											s.setWoodHead(h);
											return s;
										}
									}, queryArgs.toArray(new String[queryArgs.size()]));
					return selectResults.getResults();
				} catch (SQLException e) {
					// Wrapped unchecked because doInBackground cannot throw SQLException;
					// onPostExecute then does not run.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<CWoodPos> items) {
				// Rebuilt on every result. countSummary adds the per-species counts, so it gives
				// total positions, not species: counts 3 and 2 show "5". Null counts or sums add
				// 0.
				mSpeciesAdapter.clear();

				CWoodPos item;
				Integer countSummary = 0;
				float beginQtySummary = 0.0f;
				float stockQtySummary = 0.0f;

				for (int i = 0; i < items.size(); i++) {
					item = items.get(i);
					mSpeciesAdapter.add(item);

					countSummary += item.getCount() != null ? item.getCount()
							: 0;
					beginQtySummary += item.getBeginQty() != null ? item
							.getBeginQty() : 0;
					stockQtySummary += item.getStockQty() != null ? item
							.getStockQty() : 0;
				}

				mCountSummary.setText(countSummary.toString());
				mBeginQtySummary
						.setText(String.format("%.2f", beginQtySummary));
				mStockQtySummary
						.setText(String.format("%.2f", stockQtySummary));

				// Reset after the totals are shown; the indicator is hidden only when this tab is
				// visible.
				mSearchRunning = false;
				if (getUserVisibleHint())
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		};
		// From Honeycomb on, execute() is serial, so the thread-pool executor is chosen to run
		// this query alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
}
