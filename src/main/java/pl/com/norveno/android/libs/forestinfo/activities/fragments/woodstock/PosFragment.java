/*
 * Lists the individual wood positions (rows of c_wood_pos joined to c_wood_head) that belong to
 * the stocks selected in the parent WoodStockFragment, with a row count and begin and stock
 * quantity totals below the grid. The fragment registers as the parent's selection listener in
 * onResume and unregisters in onPause, and each selection change schedules mSearchRunnable on
 * mHandler. That runnable calls requestPosData, which builds a raw SQL query with one placeholder
 * per selected stock and runs it in an AsyncTask. The task's onPostExecute then refills the grid
 * adapter and the summary labels. mSearchRunning together with the fragment's visibility hint
 * decides whether the activity's indeterminate progress indicator is shown.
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
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class PosFragment extends Fragment implements
		WoodStockFragment.WoodStockSelectionChangedListener {
	private ForestInfoActivity					mForestInfo				= null;
	private WoodStockFragment					mWoodStock				= null;
	private TableGridView						mPosGrid;
	private TableGridView.TableGridAdapter<CWoodPos>	mPosAdapter				= null;
	private List<String>						mSelectedStocks			= null;
	private TextView							mPosSummary;
	private String								mPosSummaryTitle		= null;
	private TextView							mBeginQtySummary;
	private TextView							mStockQtySummary;
	/**
	 * Set when requestPosData starts and cleared in onPostExecute; setUserVisibleHint reads it so
	 * the progress indicator comes back if this tab becomes visible while a query is still
	 * running.
	 */
	private boolean								mSearchRunning			= false;
	private Handler								mHandler				= new Handler();
	/**
	 * A single shared instance, so removeCallbacks can cancel a query that has been scheduled but
	 * has not started yet.
	 */
	private Runnable							mSearchRunnable			= new Runnable() {
																			@Override
																			public void run() {
																				requestPosData();
																			}
																		};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nothing to attach, so no view is built and the view fields
		// below stay unset.
		if (container == null) {
			return null;
		}
		// Both casts require this fragment to be hosted by a ForestInfoActivity and nested in a
		// WoodStockFragment; any other host throws ClassCastException.
		mForestInfo = (ForestInfoActivity) getActivity();
		mWoodStock = ((WoodStockFragment) getParentFragment());

		View v = inflater.inflate(R.layout.forestinfo_woodstock_pos, container,
				false);

		mPosGrid = (TableGridView) v
				.findViewById(R.id.forestinfo_lower_tab_table);
		mPosGrid.setHeaderContainer((ViewGroup) v
				.findViewById(R.id.forestinfo_lower_tab_table_header));
		mPosGrid.setFooterContainer((ViewGroup) v
				.findViewById(R.id.forestinfo_lower_tab_table_footer));
		mPosGrid.setRowColorMode(2);

		// Turns each position into seven cells, in the same order as the columns set below; a null
		// field gives a null cell. Quantities and lengths use two decimals in the default locale,
		// e.g. 3.456 becomes "3.46" (or "3,46"), and the instanceof test also yields null for a
		// missing date.
		mPosAdapter = mPosGrid.new TableGridAdapter<CWoodPos>(mForestInfo) {
			@Override
			protected String[] prepareData(CWoodPos el) {
				return new String[] {
						el.getSubStockNr(),
						el.getArtNr(),
						el.getDm() != null ? ((Integer) el.getDm()).toString()
								: null,
						el.getTreeLength() != null ? String.format("%.2f",
								el.getTreeLength()) : null,
						el.getBeginQty() != null ? String.format("%.2f",
								el.getBeginQty()) : null,
						el.getStockQty() != null ? String.format("%.2f",
								el.getStockQty()) : null,
						el.getQuittDat() instanceof Date ? DateFormat.format(
								"yyyy-MM-dd", el.getQuittDat()).toString()
								: null, };
			}

			// The row id is the same value the query filtered on (orig document number in ROD
			// mode, stock number otherwise), so it matches an entry of the selection. mapRow
			// always attaches a head, so the null check only matters for items built elsewhere.
			@Override
			protected String getItemId(CWoodPos el) {
				return (mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD && el
						.getWoodHead() != null) ? el.getWoodHead()
						.getOrigDocumentNr() : el.getStockNr();
			}
		};
		// Widths and right alignment for the numeric columns; the array order must stay in step
		// with prepareData.
		mPosAdapter
				.setColumns(new TableGridView.TableGridColumn[] {
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_pos_sub_stock_nr),
								100),
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_pos_art_nr),
								100),
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_pos_dm),
								60, false, Gravity.RIGHT),
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_pos_tree_length),
								60, false, Gravity.RIGHT),
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_pos_begin_qty),
								70, false, Gravity.RIGHT),
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_pos_stock_qty),
								70, false, Gravity.RIGHT),
						new TableGridView.TableGridColumn(
								getString(R.string.forestinfo_woodstock_pos_quitt_dat),
								100), });

		// Prefix for the row-count label, which onPostExecute turns into e.g. "<title> 12".
		mPosSummaryTitle = getText(R.string.forestinfo_summary_table_text)
				.toString();
		mPosSummary = (TextView) v
				.findViewById(R.id.forestinfo_woodstock_pos_summary);
		mBeginQtySummary = (TextView) v
				.findViewById(R.id.forestinfo_woodstock_pos_begin_qty_summary);
		mStockQtySummary = (TextView) v
				.findViewById(R.id.forestinfo_woodstock_pos_stock_qty_summary);

		return v;
	}

	@Override
	public void onWoodStockSelectionChanged(List<String> selectedStocks,
			HashMap<String, Integer> selectedColors, boolean immediateRefresh) {
		// The list reference is read later by doInBackground on a worker thread.
		mSelectedStocks = selectedStocks;
		mPosGrid.setSelectedColors(selectedColors);
		// Both branches drop any pending run first. Three changes within 500 ms therefore trigger
		// a single query, 500 ms after the last one, while an immediate refresh runs on the next
		// pass of the main loop.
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
		// The listener is registered before the current selection is read, so changes made while
		// paused are picked up here. A query runs only when something is selected, which keeps the
		// placeholder list non-empty.
		mWoodStock.addWoodStockSelectionChangedListener(this);
		mSelectedStocks = mWoodStock.getSelectedWoodStocks();
		mPosGrid.setSelectedColors(mWoodStock.getSelectedColors());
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

		// The hint can arrive before onCreateView has set mForestInfo; in that case the indicator
		// is left alone.
		if (mForestInfo != null)
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
	}

	private void requestPosData() {

		mSearchRunning = true;
		// The indicator is shared by the activity, so only the visible tab may turn it on.
		if (getUserVisibleHint())
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);

		// executeOnExecutor needs API 11; the SDK_INT check below guards that call.
		@SuppressLint("NewApi")
		AsyncTask<Void, Void, List<CWoodPos>> asyncTask = new AsyncTask<Void, Void, List<CWoodPos>>() {

			@Override
			protected List<CWoodPos> doInBackground(Void... params) {
				try {
					String field_query;
					String field_order;
					// ROD mode matches the head's original document number and sorts by its date;
					// any other mode matches the position's stock number and sorts by the head's
					// wood date.
					if (mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD) {
						field_query = "c_wood_head.orig_document_nr";
						field_order = "c_wood_head.orig_document_dat";
					} else {
						field_query = "c_wood_pos.stock_nr";
						field_order = "c_wood_head.wood_dat";
					}
					// the first argument binds arodes_int_num, the rest the IN list
					List<String> queryArgs = new ArrayList<String>();
					queryArgs.add(mForestInfo.getArod().getId().toString());
					// Builds one "?" per selected stock with commas only between them: for three
					// stocks i=0 gives "?,", i=1 "?,?," and i=2 "?,?,?". The values are bound in
					// the same order after the arod id.
					String selectedStockInClause = "";
					for (int i = 0; i < mSelectedStocks.size(); i++) {
						selectedStockInClause += "?";
						queryArgs.add(mSelectedStocks.get(i));
						if (i < mSelectedStocks.size() - 1) {
							selectedStockInClause += ",";
						}
					}
					String stockStockRequestedClauseExt = "";
					// The STOCK option keeps only positions that still have a positive stock
					// quantity.
					if (mWoodStock.getWoodStockOption() == WoodStockFragment.WoodStockOption.STOCK) {
						stockStockRequestedClauseExt = " AND c_wood_pos.stock_qty > 0 ";
					}
					GenericRawResults<CWoodPos> selectResults = mForestInfo.getDb().getDao(CWoodPos.class)
							.queryRaw("SELECT c_wood_pos.sub_stock_nr,c_wood_pos.art_nr,"
									+ "c_wood_pos.dm,c_wood_pos.tree_length,c_wood_pos.begin_qty,"
									+ "c_wood_pos.stock_qty,c_wood_pos.quitt_dat,c_wood_pos.stock_nr,"
									+ "c_wood_head.orig_document_nr "
									+ "FROM c_wood_head,c_wood_pos "
									+ "WHERE c_wood_head.stock_nr=c_wood_pos.stock_nr AND c_wood_head.arodes_int_num=? AND "
									+ field_query
									+ " IN("
									+ selectedStockInClause
									+ ")"
									+ stockStockRequestedClauseExt
									+ " ORDER BY " + field_order,
									new RawRowMapper<CWoodPos>() {
										public CWoodPos mapRow(
												String[] columnNames,
												String[] resultColumns) {
											// Indices follow the SELECT column order, so adding or
											// reordering selected columns needs matching changes
											// here.
											CWoodPos s = new CWoodPos();
											s.setSubStockNr(resultColumns[0]);
											s.setArtNr(resultColumns[1]);
											s.setDm(ParseHelper
													.parseInt(resultColumns[2]));
											s.setTreeLength(ParseHelper
													.parseFloat(resultColumns[3]));
											s.setBeginQty(ParseHelper
													.parseFloat(resultColumns[4]));
											s.setStockQty(ParseHelper
													.parseFloat(resultColumns[5]));
											s.setQuittDat(ParseHelper
													.parseDate(resultColumns[6]));
											s.setStockNr(resultColumns[7]);
											// The head only carries the original document number,
											// which is all getItemId needs in ROD mode.
											CWoodHead h = new CWoodHead();
											h.setOrigDocumentNr(resultColumns[8]);
											s.setWoodHead(h);
											return s;
										}
									}, queryArgs.toArray(new String[queryArgs.size()]));
					return selectResults.getResults();
				} catch (SQLException e) {
					// Rethrown unchecked because doInBackground cannot declare SQLException; it
					// escapes the worker thread, and onPostExecute is not reached.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<CWoodPos> items) {
				// The grid is rebuilt from scratch on every result. Totals count a null quantity
				// as 0, e.g. begin quantities 1.5, null and 2.25 show "3.75".
				mPosAdapter.clear();

				CWoodPos item;
				float beginQtySummary = 0.0f;
				float stockQtySummary = 0.0f;

				for (int i = 0; i < items.size(); i++) {
					item = items.get(i);
					mPosAdapter.add(item);

					beginQtySummary += item.getBeginQty() != null ? item
							.getBeginQty() : 0;
					stockQtySummary += item.getStockQty() != null ? item
							.getStockQty() : 0;
				}

				mPosSummary.setText(mPosSummaryTitle + " " + items.size());
				mBeginQtySummary
						.setText(String.format("%.2f", beginQtySummary));
				mStockQtySummary
						.setText(String.format("%.2f", stockQtySummary));

				// Cleared only after the labels are updated, and the indicator is hidden only if
				// this tab is the visible one.
				mSearchRunning = false;
				if (getUserVisibleHint())
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		};
		// Since Honeycomb, plain execute() runs tasks one at a time; the thread-pool executor lets
		// this query run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}

	}
}
