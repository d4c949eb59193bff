/*
 * Shows two linked tables for the current arod: an upper table of MliMeasures rows and a lower
 * table of MliMeasuresGoal rows for whichever upper rows are selected. onCreateView builds both
 * grids and calls requestActivityData, whose task fills the upper table and calls
 * requestProductData if any row is selected. Clicking an upper row toggles its selection and
 * schedules requestProductData through mHandler 500 ms later; the context menu selects all rows or
 * none. The lower grid is given the upper grid's selection colours, and both tasks share
 * mSearchRunning for the spinner.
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

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.MliMeasures;
import pl.com.norveno.android.libs.forestinfo.data.models.MliMeasuresGoal;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class HistFragment extends Fragment {
	private ForestInfoActivity mForestInfo = null;
	private TableGridView mActivityGrid;
	private TableGridAdapter<MliMeasures> mActivityAdapter = null;
	private TableGridView mProductGrid;
	private TableGridAdapter<MliMeasuresGoal> mProductAdapter = null;
	/**
	 * One flag for both queries: either request method sets it, and whichever task finishes clears
	 * it.
	 */
	private boolean mSearchRunning = false;
	
	/**
	 * Built with the Looper of the thread that constructs the fragment; it only posts
	 * mSearchRunnable.
	 */
	private Handler mHandler = new Handler();
	/**
	 * A single shared instance, so removeCallbacks can cancel a queued product query before
	 * another is posted.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			requestProductData();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		mForestInfo = (ForestInfoActivity) getActivity();
		View v = inflater.inflate(R.layout.forestinfo_2x_table, container, false);

		((TextView) v.findViewById(R.id.forestinfo_upper_table_title)).setText(R.string.forestinfo_inventory_hist_activity_title);
		
		mActivityGrid = (TableGridView) v.findViewById(R.id.forestinfo_upper_table);
		mActivityGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_upper_table_header));
		mActivityGrid.setRowColorMode(1);
		mActivityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MliMeasures measures = (MliMeasures) mActivityGrid.getItemAtPosition(position);
				// The row's MliMeasuresId string is the selection key, the same value getItemId
				// returns below.
				String item = measures.getMliMeasuresId().toString();
				mActivityGrid.toggleRowSelection(item);
				// The lower grid gets the upper grid's colour map. It is keyed by MliMeasuresId,
				// which the product adapter's getItemId also returns.
				mProductGrid.setSelectedColors(mActivityGrid.getSelectedColors());
				// Any pending product query is dropped and rescheduled 500 ms out; for example,
				// three clicks 200 ms apart lead to one query, 500 ms after the last click.
				mHandler.removeCallbacks(mSearchRunnable);
				mHandler.postDelayed(mSearchRunnable, 500);
			}
		});
		mActivityAdapter = mActivityGrid.new TableGridAdapter<MliMeasures>(mForestInfo) {
			@Override
			protected String[] prepareData(MliMeasures el) {
				// Year, measure code and two area values, null where a field is null; these must
				// match the four columns below.
				return new String[] {
					(el.getPlanYear() != null) ? el.getPlanYear().toString() : null,
					el.getMeasureCd(),
					(el.getArea() != null) ? el.getArea().toString() : null,
					(el.getAreaOdn() != null) ? el.getAreaOdn().toString() : null,
				};
			}

			@Override
			protected String getItemId(MliMeasures item) {
				return item.getMliMeasuresId().toString();
			}
		};
		mActivityAdapter.setColumns(
		new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_activity_year), 85),
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_activity_measure), 90),
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_activity_area), 50),
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_activity_area_odn), 80)
		});
		
		((TextView) v.findViewById(R.id.forestinfo_lower_table_title)).setText(R.string.forestinfo_inventory_hist_product_title);

		mProductGrid = (TableGridView) v.findViewById(R.id.forestinfo_lower_table);
		mProductGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_lower_table_header));
		mProductGrid.setRowColorMode(2);
		mProductAdapter = mProductGrid.new TableGridAdapter<MliMeasuresGoal>(mForestInfo) {
			@Override
			protected String[] prepareData(MliMeasuresGoal el) {
				return new String[] {
					el.getSpeciesCd(),
					(el.getQuant() != null) ? el.getQuant().toString() : null,
				};
			}

			// This returns the parent activity's id, not a per-goal id. All products of one
			// activity therefore share that activity's key.
			@Override
			protected String getItemId(MliMeasuresGoal item) {
				return item.getMliMeasuresId().toString();
			}
		};
		mProductAdapter.setColumns(
		new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_product_species), 120),
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_product_quant), 120)
		});
		
		// A long press on the upper grid opens the inventory menu that onContextItemSelected
		// handles.
		registerForContextMenu(mActivityGrid);
		
		requestActivityData();

	    return v;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_inventory, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item callbacks are offered to the activity's fragments, so only the visible one
		// acts; returning false leaves the item to others.
		if(getUserVisibleHint()) {
			if(item.getItemId() == R.id.forestinfo_menu_select_all) {
				ArrayList<String> selectedRows = mActivityGrid.getSelectedRows();
				HashMap<String, Integer> selectedColors = mActivityGrid.getSelectedColors();
				// The collections returned by the grid are emptied and refilled in place, then
				// invalidateViews redraws the rows.
				selectedRows.clear();
				selectedColors.clear();
				int count = mActivityAdapter.getCount();
				for(int i = 0; i < count; i++) {
					String id = mActivityAdapter.getItem(i).getMliMeasuresId().toString();
					selectedRows.add(id);
					// Colours cycle through ROW_COLORS by position; with four colours, the fifth
					// row (i = 4) gets the first colour again.
					selectedColors.put(id, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
				}
				mActivityGrid.invalidateViews();
				mProductGrid.setSelectedColors(mActivityGrid.getSelectedColors());
				mHandler.removeCallbacks(mSearchRunnable);
				// Select-all runs the product query at once with post, after removing any query a
				// click has scheduled.
				mHandler.post(mSearchRunnable);
			} else if(item.getItemId() == R.id.forestinfo_menu_select_none) {
				// Select-none clears both selections and empties the product table directly,
				// without running a query.
				mActivityGrid.getSelectedRows().clear();
				mActivityGrid.invalidateViews();
				mProductGrid.getSelectedRows().clear();
				mProductAdapter.clear();
			}
			// Returns true whenever the fragment is visible, even for item ids not matched above.
			return true;
		}
		return false;
	}

	
	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		if(mForestInfo != null) {
			if(visible && mSearchRunning) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void requestActivityData() {
		// The flag and spinner are set on the UI thread before the task starts, so a visibility
		// change in between already sees the search as running.
		mSearchRunning = true;
		if(getUserVisibleHint()) {
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		}
		
		AsyncTask<Void, Void, List<MliMeasures>> task = new AsyncTask<Void, Void, List<MliMeasures>>() {
			@Override
		  	protected List<MliMeasures> doInBackground(Void... params) {
				try {
			    	QueryBuilder<MliMeasures, ?> queryBuilder = mForestInfo.getDb().getDao(MliMeasures.class).queryBuilder();
			    	// Sorted by plan_year, then measure_cd, both ascending.
			    	queryBuilder.orderBy("plan_year", true).orderBy("measure_cd", true);
			    	Where<MliMeasures, ?> where = queryBuilder.where();
			    	where.eq("arodes_int_num", mForestInfo.getArod().getId());
			    	return queryBuilder.query();
				} catch (SQLException e) {
			    	throw new RuntimeException("Database query error", e);
				}
		 	}
			
		 	@Override
		 	protected void onPostExecute(List<MliMeasures> items) {
		 		for(int i = 0; i < items.size(); i++) {
		 			mActivityAdapter.add(items.get(i));
		 		}
		 		// select the first result (if there's just one result)
		 		if(items.size() == 1) {
		 			String id = items.get(0).getMliMeasuresId().toString();
		 			if(!mActivityGrid.getSelectedRows().contains(id)) {
		 				mActivityGrid.toggleRowSelection(id);
		 			}
		 		}
		 		// Colours are passed after the possible auto-selection, so the map includes it.
		 		mProductGrid.setSelectedColors(mActivityGrid.getSelectedColors());
		 		mSearchRunning = false;
				if(getUserVisibleHint()) {
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				}
				// The product query runs only when at least one activity is selected.
				if(mActivityGrid.getSelectedRows().size() > 0) {
					requestProductData();
				}
		 	}
		};

		if(Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestProductData() {
		mSearchRunning = true;
		if(getUserVisibleHint()) {
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		}
		
		AsyncTask<Void, Void, List<MliMeasuresGoal>> task = new AsyncTask<Void, Void, List<MliMeasuresGoal>>() {
			@Override
		  	protected List<MliMeasuresGoal> doInBackground(Void... params) {
				try {
					// build IN list of selected activity IDs
					ArrayList<String> selectedMeasures = mActivityGrid.getSelectedRows();
					// queryArgs holds the arod id at index 0, then one id per selected activity,
					// and selectedIN gets one placeholder per id. For example, selected ids 7 and
					// 9 give "?,?" and [arodId, "7", "9"].
					String[] queryArgs = new String[selectedMeasures.size() + 1];
					queryArgs[0] = mForestInfo.getArod().getId().toString();
					String selectedIN = "";
			    	for(int i = 0; i < selectedMeasures.size(); i++) {
			    		selectedIN += "?";
			    		queryArgs[i + 1] = selectedMeasures.get(i);
						if(i < selectedMeasures.size()-1) {
							selectedIN += ",";
						}
			    	}
					// Joins measures to goals on both arod and measure id, keeps only the selected
					// measure ids, and orders by plan_year, measure_cd, then species. All values
					// are bound as ? parameters.
					GenericRawResults<MliMeasuresGoal> rawResults = mForestInfo.getDb().getDao(MliMeasuresGoal.class).queryRaw(
						"SELECT mli_measures_goal.species_cd,mli_measures_goal.quant,mli_measures.mli_measures_id FROM mli_measures,mli_measures_goal WHERE " +
						"mli_measures.arodes_int_num=mli_measures_goal.arodes_int_num AND mli_measures.mli_measures_id=mli_measures_goal.mli_measures_id AND " +
						"mli_measures.arodes_int_num=? AND mli_measures.mli_measures_id IN(" + selectedIN + ") " +
						"ORDER BY mli_measures.plan_year,mli_measures.measure_cd,mli_measures_goal.species_cd",
						new RawRowMapper<MliMeasuresGoal>() {
							@Override
							public MliMeasuresGoal mapRow(String[] columnNames, String[] resultColumns) {
								MliMeasuresGoal measures = new MliMeasuresGoal();
								measures.setSpeciesCd(resultColumns[0]);
								measures.setQuant(ParseHelper.parseFloat(resultColumns[1]));
								measures.setMliMeasuresId(ParseHelper.parseInt(resultColumns[2]));
								return measures;
							}
						},
						queryArgs);
					return rawResults.getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
		 	}
			
		 	@Override
		 	protected void onPostExecute(List<MliMeasuresGoal> items) {
		 		// Each product query replaces the whole lower table, so old rows are cleared
		 		// first; the upper table is only ever appended to.
		 		mProductAdapter.clear();
		 		for(int i = 0; i < items.size(); i++) {
		 			mProductAdapter.add(items.get(i));
		 		}
		 		mSearchRunning = false;
				if(getUserVisibleHint()) {
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				}
		 	}
		};

		// From API 11 the task runs on the thread pool instead of the serial default executor.
		if(Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
}
