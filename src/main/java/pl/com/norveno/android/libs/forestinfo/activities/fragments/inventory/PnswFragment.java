/*
 * Shows two linked tables for the arod that the hosting ForestInfoActivity currently holds. The
 * upper table lists that arod's special-area rows, loaded in the background and ordered by area
 * order. Selecting rows in the upper table loads the matching species rows (species code and age)
 * into the lower table. A click-driven search is debounced through a Handler. Both background
 * loads share one running flag, which drives the activity's progress indicator only while this
 * page is visible.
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodSpecArea;
import pl.com.norveno.android.libs.forestinfo.data.models.FSpeciesSparea;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class PnswFragment extends Fragment {
	private ForestInfoActivity mForestInfo = null;

	private TableGridView mArodSpecAreaGrid;
	private TableGridView mSpeciesSpareaGrid;

	private TableGridView.TableGridAdapter<FArodSpecArea> mArodSpecAreaAdapter = null;
	private TableGridView.TableGridAdapter<FSpeciesSparea> mSpeciesSpareaAdapter = null;

	/**
	 * Set to true when either query starts and back to false in that query's onPostExecute. Both
	 * queries share this one flag, so the first to finish clears it. setUserVisibleHint reads it
	 * to decide whether to show the spinner.
	 */
	private boolean mSearchRunning = false;

	private Handler mHandler = new Handler();
	/**
	 * Posted both by row clicks (delayed) and by select-all (immediate). Removing it before each
	 * post keeps at most one search pending.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		public void run() {
			requestSpeciesSpareaData();
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;

		// With no container, no view is built and no query is started, so the grid and adapter
		// fields stay null.
		if (container == null) return null;

		mForestInfo = (ForestInfoActivity) getActivity();
		view = inflater.inflate(R.layout.forestinfo_2x_table, container, false);

		((TextView) view.findViewById(R.id.forestinfo_upper_table_title)).setText(R.string.forestinfo_inventory_arod_spec_area_title);
		mArodSpecAreaGrid = (TableGridView) view.findViewById(R.id.forestinfo_upper_table);
		mArodSpecAreaGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_upper_table_header));
		mArodSpecAreaGrid.setRowColorMode(1);
		mArodSpecAreaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FArodSpecArea arodSpecArea = (FArodSpecArea) mArodSpecAreaGrid.getItemAtPosition(position);
				// The area order, as a string, is the single row key here. getItemId, the
				// selection list and select-all all build it the same way, so they must stay in
				// step.
				String arodSpareaOrder = arodSpecArea.getArodSpareaOrder().toString();

				mArodSpecAreaGrid.toggleRowSelection(arodSpareaOrder);
				// Passes the upper grid's color map to the lower grid. The lower adapter's ids use
				// the same order key, so species rows can be matched to their area's color.
				mSpeciesSpareaGrid.setSelectedColors(mArodSpecAreaGrid.getSelectedColors());

				/* Use handle to combine several requests in a short moment  */
				mHandler.removeCallbacks(mSearchRunnable);
				// Each click cancels any pending search and restarts the 500 ms delay. Three
				// clicks 200 ms apart therefore give one query, run 500 ms after the last click,
				// using the final selection.
				mHandler.postDelayed(mSearchRunnable, 500);
			}
		});

		mArodSpecAreaAdapter = mArodSpecAreaGrid.new TableGridAdapter<FArodSpecArea>(mForestInfo) {
			@Override
			protected String[] prepareData(FArodSpecArea el) {
				// Null numeric fields become null cells instead of throwing. The cell order must
				// match the six columns set below.
				return new String[]{
						(el.getArodSpareaOrder() != null ? el.getArodSpareaOrder().toString() : null),
						el.getSpecialAreaCd(),
						el.getLocationCd(),
						(el.getSpecialArea() != null ? el.getSpecialArea().toString() : null),
						(el.getSpecialAreaYear() != null ? el.getSpecialAreaYear().toString() : null),
						(el.getSpecialAreaNum() != null ? el.getSpecialAreaNum().toString() : null)
				};
			}

			@Override
			protected String getItemId(FArodSpecArea item) {
				// Calls toString on the order without a null check, so a row without an order
				// fails here.
				return item.getArodSpareaOrder().toString();
			}
		};
		mArodSpecAreaAdapter.setColumns(new TableGridView.TableGridColumn[]{
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_order), 60),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_area_cd), 90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_location), 40),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_area), 50),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_year), 70),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_num), 70)
		});


		((TextView) view.findViewById(R.id.forestinfo_lower_table_title)).setText(R.string.forestinfo_inventory_species_sparea_title);
		mSpeciesSpareaGrid = (TableGridView) view.findViewById(R.id.forestinfo_lower_table);
		mSpeciesSpareaGrid.setHeaderContainer((ViewGroup)view.findViewById(R.id.forestinfo_lower_table_header));
		mSpeciesSpareaGrid.setRowColorMode(2);

		mSpeciesSpareaAdapter = mSpeciesSpareaGrid.new TableGridAdapter<FSpeciesSparea>(mForestInfo) {
			@Override
			protected String[] prepareData(FSpeciesSparea el) {
				return new String[]{
						el.getSpeciesCd(),
						(el.getSpAge() != null ? el.getSpAge().toString() : null)
				};
			}

			@Override
			protected String getItemId(FSpeciesSparea item) {
				// Uses the parent area's order as the id, so all species rows of one area share
				// the same id.
				return item.getArodSpareaOrder().toString();
			}

		};
		mSpeciesSpareaAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_species_sparea_species), 120),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_species_sparea_age), 120)
		});


		// Only the upper grid opens the context menu, so select-all and select-none always act on
		// area rows.
		registerForContextMenu(mArodSpecAreaGrid);

		// Started last because onPostExecute adds rows into both adapters and uses both grids.
		requestArodSpecAreasData();

		return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, android.view.View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_inventory, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;

		// When this page is not visible, false is returned so another fragment can handle the same
		// menu item.
		if (this.getUserVisibleHint()) {
			processed = true;
			if (item.getItemId() == R.id.forestinfo_menu_select_all) {
				ArrayList<String> selectedRows = mArodSpecAreaGrid.getSelectedRows();
				HashMap<String, Integer> selectedColors = mArodSpecAreaGrid.getSelectedColors();

				int count;
				String key;
				// Rebuilds the selection from scratch in adapter order, with colors cycling
				// through ROW_COLORS. For example, with 4 colors the row at index 5 gets
				// ROW_COLORS[1].
				selectedRows.clear();
				selectedColors.clear();
				count = mArodSpecAreaAdapter.getCount();
				for(int i = 0; i < count; i++)
				{
					key = mArodSpecAreaAdapter.getItem(i).getArodSpareaOrder().toString();
					selectedRows.add(key);
					selectedColors.put(key, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
				}
				// The lists were changed in place rather than through toggleRowSelection, so the
				// rows must be redrawn by hand.
				mArodSpecAreaGrid.invalidateViews();
				mSpeciesSpareaGrid.setSelectedColors(mArodSpecAreaGrid.getSelectedColors());

				/* Use handle to combine several requests in a short moment  */
				mHandler.removeCallbacks(mSearchRunnable);
				// Runs the search without the click delay, after cancelling any click-triggered
				// search still pending.
				mHandler.post(mSearchRunnable);
			}
			else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
				// Select-none clears both grids' selections and empties the lower table directly,
				// without running a query.
				mArodSpecAreaGrid.getSelectedRows().clear();
				mArodSpecAreaGrid.invalidateViews();

				mSpeciesSpareaGrid.getSelectedRows().clear();
				mSpeciesSpareaAdapter.clear();
			}
		}
		else processed = false;

		return processed;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The visibility hint can arrive before onCreateView has set mForestInfo, and then it is
		// ignored.
		if (null != mForestInfo)
		{
			// Any other case hides the spinner, so leaving this page turns off the activity-wide
			// indicator even while a query still runs.
			if (isVisibleToUser && mSearchRunning) mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			else mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
		}
	}


	/**
	 * The lint suppression covers executeOnExecutor, which is only reached behind the SDK version
	 * check below.
	 */
	@SuppressLint("NewApi")
	private void requestArodSpecAreasData()
	{
		mSearchRunning = true;
		if (this.getUserVisibleHint()) mForestInfo.setSupportProgressBarIndeterminateVisibility(true);

		AsyncTask<Void, Void, List<FArodSpecArea>> asyncTask = new AsyncTask<Void, Void, List<FArodSpecArea>>() {
			@Override
			protected List<FArodSpecArea> doInBackground(Void... args) {
				try {
					// Selects only the current arod's areas, ascending by area order, which fixes
					// the row order used by select-all coloring.
					return mForestInfo.getDb().getDao(FArodSpecArea.class).queryBuilder().orderBy("arod_sparea_order", true).
							where().eq("arodes_int_num", mForestInfo.getArod().getId()).query();
				}
				catch (SQLException e) {
					// Wraps the checked SQLException because doInBackground cannot throw it.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<FArodSpecArea> items) {
				// Appends to the adapter without clearing it first.
				int count = items.size();
				for (int i = 0; i < count; i++) {
					mArodSpecAreaAdapter.add(items.get(i));
				}
				// A lone area is selected automatically. The indexOf check stops
				// toggleRowSelection from deselecting it when it is already selected.
				if (items.size() == 1) {
					// The only area is selected by default
					String key = items.get(0).getArodSpareaOrder().toString();
					if (mArodSpecAreaGrid.getSelectedRows().indexOf(key) == -1)
						mArodSpecAreaGrid.toggleRowSelection(key);
				}
				// Runs after the possible auto-select, so the lower grid gets the updated color
				// map.
				mSpeciesSpareaGrid.setSelectedColors(mArodSpecAreaGrid.getSelectedColors());

				mSearchRunning = false;
				if (PnswFragment.this.getUserVisibleHint())
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);

				/* We also load species for the selected areas. */
				if (mArodSpecAreaGrid.getSelectedRows().size() > 0)
					requestSpeciesSpareaData();
			}
		};

		// On API 11 and later the thread-pool executor is chosen explicitly, so this task can run
		// alongside others. Older versions use plain execute.
		if (Build.VERSION.SDK_INT >= 11)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}

	@SuppressLint("NewApi")
	private void requestSpeciesSpareaData()
	{
		mSearchRunning = true;
		if (this.getUserVisibleHint()) mForestInfo.setSupportProgressBarIndeterminateVisibility(true);

		AsyncTask<Void, Void, List<FSpeciesSparea>> asyncTask = new AsyncTask<Void, Void, List<FSpeciesSparea>>() {
			@Override
			protected List<FSpeciesSparea> doInBackground(Void... args) {
				try {
					// Reads the live selection list from the background thread at the moment the
					// task runs.
					ArrayList<String> arodSpareaOrders = mArodSpecAreaGrid.getSelectedRows();
					String arodSpareaIn = "";
					// Builds a quoted, comma-separated list. Orders "2" and "5" give "2","5", and
					// an empty selection gives an empty IN list.
					for(int i = 0; i < arodSpareaOrders.size(); i++) {
						arodSpareaIn += "\"" + arodSpareaOrders.get(i).toString() + "\"";
						if (i < arodSpareaOrders.size() - 1) arodSpareaIn += ",";
					}

					// Joins areas to species on both arod and area order. The arod is a bound
					// parameter and the selected orders are inlined. Results are sorted by area
					// order, then species rank.
					GenericRawResults<FSpeciesSparea> rawResults =
							mForestInfo.getDb().getDao(FSpeciesSparea.class).queryRaw(
									"SELECT f_species_sparea.species_cd,f_species_sparea.sp_age,f_arod_spec_area.arod_sparea_order " +
											"FROM f_arod_spec_area,f_species_sparea " +
											"WHERE f_arod_spec_area.arodes_int_num=f_species_sparea.arodes_int_num " +
											"AND f_arod_spec_area.arod_sparea_order=f_species_sparea.arod_sparea_order " +
											"AND f_arod_spec_area.arodes_int_num=? " +
											"AND f_arod_spec_area.arod_sparea_order IN(" + arodSpareaIn + ") " +
											"ORDER BY f_arod_spec_area.arod_sparea_order,f_species_sparea.sp_rank_order",
									new RawRowMapper<FSpeciesSparea>() {
										@Override
										public FSpeciesSparea mapRow(String[] columnNames, String[] resultColumns) {
											// Reads cells by position, so indexes 0 to 2 must
											// follow the SELECT column order. Age and order are
											// parsed into numbers through ParseHelper.
											FSpeciesSparea speciesSparea = new FSpeciesSparea();
											speciesSparea.setSpeciesCd(resultColumns[0]);
											speciesSparea.setSpAge(ParseHelper.parseInt(resultColumns[1]));
											speciesSparea.setArodSpareaOrder(ParseHelper.parseInt(resultColumns[2]));
											return speciesSparea;
										}
									},
									mForestInfo.getArod().getId().toString());

					return rawResults.getResults();
				}
				catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<FSpeciesSparea> speciesSparea) {
				// Clears first, so each result replaces the earlier species list instead of adding
				// to it.
				mSpeciesSpareaAdapter.clear();
				int count = speciesSparea.size();
				for (int i = 0; i < count; i++) {
					mSpeciesSpareaAdapter.add(speciesSparea.get(i));
				}

				mSearchRunning = false;
				if (PnswFragment.this.getUserVisibleHint())
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		};

		if (Build.VERSION.SDK_INT >= 11)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}

}
