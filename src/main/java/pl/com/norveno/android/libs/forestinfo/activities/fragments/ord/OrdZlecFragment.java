/*
 * Shows two linked tables: the upper one lists orders that have at least one position for the
 * activity's current arod, and the lower one lists the positions of the orders selected above.
 * onCreateView builds both grids and their adapters, then starts the order query. Each query runs
 * in an AsyncTask and fills its adapter on the UI thread. A tap, the select-all menu item, or
 * finding exactly one order copies the upper grid's selection colors to the lower grid and reloads
 * the positions. A counter shared by the position loads and the clear action lets only the newest
 * result reach the lower table.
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

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcPozOdb;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Fragment pokazujący listę zleceń.
 */
public class OrdZlecFragment extends Fragment {
	
	/**
	 * Host activity, cast in onCreateView; it supplies the database, the current arod and the
	 * progress indicator used by both queries.
	 */
	private ForestInfoActivity mForestInfo;
	
	private TableGridView mZlecGrid;
	private TableGridView.TableGridAdapter<RnZlcOdb> mZlecAdapter;
	private TableGridView mZlecPozGrid;
	private TableGridView.TableGridAdapter<RnZlcPozOdb> mZlecPozAdapter;
	/**
	 * Number of the latest position request; it is raised on each position load and on clearing,
	 * so older results can be recognised and dropped.
	 */
	private int mZlecPozRequest = 0;
	
	/**
	 * Konstruktor domyślny.
	 */
	public OrdZlecFragment() {
		mForestInfo = null;
		mZlecAdapter = null;
		mZlecPozAdapter = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View zlecView;

		// Without a container no view is built, and none of the grid or adapter fields are set.
		if (container == null) {
			zlecView = null;
		} else {
			mForestInfo = (ForestInfoActivity) getActivity();

			zlecView = inflater.inflate(R.layout.forestinfo_2x_table, container, false);

			// Inicjacja widoku górnego
			((TextView) zlecView.findViewById(R.id.forestinfo_upper_table_title))
					.setText(R.string.forestinfo_ord_zlec_title);
			mZlecGrid = (TableGridView) zlecView.findViewById(R.id.forestinfo_upper_table);
			mZlecGrid.setHeaderContainer((ViewGroup) zlecView.findViewById(R.id.forestinfo_upper_table_header));
			mZlecGrid.setRowColorMode(1);
		    mZlecGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            // Rows are toggled by order number; the lower grid takes the upper grid's
		            // colors before the positions are reloaded for the new selection.
		            RnZlcOdb item = (RnZlcOdb) mZlecGrid.getItemAtPosition(position);
					String key = item.getNrZlc().toString();
					mZlecGrid.toggleRowSelection(key);
					mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());
					requestZlecPozData();
		        }
		    });
		    mZlecAdapter = mZlecGrid.new TableGridAdapter<RnZlcOdb>(mForestInfo) {
				@Override
				protected String[] prepareData(RnZlcOdb el) {
					// A null order number or a missing date gives a null cell. The name joins both
					// parts with a space and turns an absent part into an empty string, so two
					// nulls give a single space.
					return new String[] {
							el.getNrZlc() != null ? el.getNrZlc().toString() : null,
							el.getInsDat() instanceof Date ? DateFormat.format("yyyy-MM-dd", el.getInsDat()).toString() : null,
							el.getUpdDat() instanceof Date ? DateFormat.format("yyyy-MM-dd", el.getUpdDat()).toString() : null,
							(el.getNazwa1() != null ? el.getNazwa1() : "") + " " + (el.getNazwa2() != null ? el.getNazwa2() : ""),
							el.getExpFl(),
					};
				}
				@Override
				protected String getItemId(RnZlcOdb item) {
					// The order number is the row key that selection and colors refer to.
					return item.getNrZlc().toString();
				}
		    };
		    mZlecAdapter.setColumns(new TableGridView.TableGridColumn[] {
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_nr_zlc), 120),
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_ins_dat), 110),
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_upd_dat), 110),
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_nazwa), 110),
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_exp_fl), 60),
		    });

		    // Inicjacja widoku dolnego
			((TextView) zlecView.findViewById(R.id.forestinfo_lower_table_title))
					.setText(R.string.forestinfo_ord_zlec_poz_title);
			mZlecPozGrid = (TableGridView) zlecView.findViewById(R.id.forestinfo_lower_table);
			mZlecPozGrid.setHeaderContainer((ViewGroup) zlecView.findViewById(R.id.forestinfo_lower_table_header));
			mZlecPozGrid.setRowColorMode(2);
		    mZlecPozAdapter = mZlecPozGrid.new TableGridAdapter<RnZlcPozOdb>(mForestInfo) {
				@Override
				protected String[] prepareData(RnZlcPozOdb el) {
					return new String[] {
							el.getPlanPos() != null ? el.getPlanPos().toString() : null,
							el.getMeasureCd(),
							el.getActivityCd(),
							el.getIlosc() != null ? el.getIlosc().toString() : null,
							el.getUnitCd(),
							el.getUwaga(),
					};
				}
				@Override
				protected String getItemId(RnZlcPozOdb item) {
					// Positions are keyed by their order number, not by anything of their own, so
					// all positions of one order share the key used in the upper grid's selection
					// and colors.
					return item.getNrZlc().toString();
				}
		    };
		    mZlecPozAdapter.setColumns(new TableGridView.TableGridColumn[] {
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_plan_pos), 110),
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_measure), 110),
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_activity), 110),
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_ilosc), 50),
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_unit), 50),
		    		new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_uwaga), 100),
		    });

		    // Only the upper grid offers the select-all and select-none menu.
		    registerForContextMenu(mZlecGrid);

			requestZlecData();
		}
		
		return zlecView;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_table, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;

		// Context item events are offered to each fragment in turn; a fragment that is not visible
		// returns false so the event can reach the visible one.
		if (getUserVisibleHint()) {
			if (item.getItemId() == R.id.forestinfo_menu_select_all) {
				ArrayList<String> selectedRows = mZlecGrid.getSelectedRows();
				HashMap<String, Integer> selectedColors = mZlecGrid.getSelectedColors();
				int rows;
				String key;

				// The grid's own selection list and color map are cleared and refilled in place,
				// and invalidateViews then redraws the rows with the new state.
				selectedRows.clear();
				selectedColors.clear();

				rows = mZlecAdapter.getCount();
				for (int itemIdx = 0; itemIdx < rows; itemIdx++) {
					key = mZlecAdapter.getItem(itemIdx).getNrZlc().toString();
					selectedRows.add(key);
					// Colors cycle by row index: if ROW_COLORS held four entries, row 5 would take
					// entry 1.
					selectedColors.put(key, TableGridView.ROW_COLORS[itemIdx % TableGridView.ROW_COLORS.length]);
				}

				mZlecGrid.invalidateViews();
				mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());
				requestZlecPozData();
			} else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
				// Clearing the selection also empties the lower table directly instead of running
				// a query with no order numbers; a query still running is made stale.
				++mZlecPozRequest;
				// The indicator is hidden here because a query that is still running will now
				// return before hiding it.
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				mZlecGrid.getSelectedRows().clear();
				mZlecGrid.invalidateViews();

				mZlecPozGrid.getSelectedRows().clear();
				mZlecPozAdapter.clear();
			}

			result = true;
		} else {
			result = false;
		}

		return result;
	}

	@SuppressLint("NewApi")
	private void requestZlecData() {
		mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		
		AsyncTask<Void, Void, List<RnZlcOdb>> asyncTask = new AsyncTask<Void, Void, List<RnZlcOdb>>() {
			@Override
			protected List<RnZlcOdb> doInBackground(Void... params) {
				try {
					// The join with the position table keeps only orders that have a position for
					// the current arod, whose id is bound as the single parameter. GROUP BY
					// collapses an order with many positions into one row, and rows come sorted by
					// insertion date.
					return mForestInfo.getDb().getDao(RnZlcOdb.class).queryRaw(
							"SELECT rn_zlc_odb.nr_zlc,rn_zlc_odb.ins_dat,rn_zlc_odb.upd_dat,"
									+ "rn_zlc_odb.nazwa_1,rn_zlc_odb.nazwa_2,rn_zlc_odb.exp_fl"
									+ " FROM rn_zlc_odb"
									+ " INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc"
									+ " WHERE rn_zlc_poz_odb.arodes_int_num=?"
									+ " GROUP BY rn_zlc_odb.nr_zlc,rn_zlc_odb.ins_dat,rn_zlc_odb.upd_dat,"
									+ "rn_zlc_odb.nazwa_1,rn_zlc_odb.nazwa_2,rn_zlc_odb.exp_fl"
									+ " ORDER BY rn_zlc_odb.ins_dat",
							new RawRowMapper<RnZlcOdb>() {
								@Override
								public RnZlcOdb mapRow(String[] columnNames, String[] resultColumns) {
									RnZlcOdb zlc = new RnZlcOdb();
									// Indexes follow the SELECT list order; the numbers and dates
									// arrive as text and are converted by ParseHelper.
									zlc.setNrZlc(ParseHelper.parseInt(resultColumns[0]));
									zlc.setInsDat(ParseHelper.parseDate(resultColumns[1]));
									zlc.setUpdDat(ParseHelper.parseDate(resultColumns[2]));
									zlc.setNazwa1(resultColumns[3]);
									zlc.setNazwa2(resultColumns[4]);
									zlc.setExpFl(resultColumns[5]);
									return zlc;
								}
							},
							mForestInfo.getArod().getId().toString()).getResults();
				} catch (SQLException e) {
					// A failed query is rethrown unchecked from the background thread.
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<RnZlcOdb> items) {
				// Results are appended to the adapter, which is not cleared first.
				for (int itemIdx = 0; itemIdx < items.size(); itemIdx++) {
					mZlecAdapter.add(items.get(itemIdx));
				}
				// A lone order is selected automatically. The contains check keeps a row that is
				// already selected from being toggled off.
				if (items.size() == 1) {
					String key = items.get(0).getNrZlc().toString();
					if (!mZlecGrid.getSelectedRows().contains(key)) {
						mZlecGrid.toggleRowSelection(key);
						mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());
					}
				}

				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);

				// Positions are only loaded when at least one order is selected.
				if (mZlecGrid.getSelectedRows().size() > 0)
					requestZlecPozData();
			}
		};
		
		// From Honeycomb on, plain execute runs tasks one after another, so the thread pool lets
		// the queries run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

	@SuppressLint("NewApi")
	private void requestZlecPozData() {
		mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		// The selection is copied on the UI thread, so later taps cannot change the list this
		// query uses.
		final ArrayList<String> selectedRows = new ArrayList<String>(mZlecGrid.getSelectedRows());
		// For example, tapping order A starts request 1 and tapping B starts request 2; if request
		// 1 finishes last, it finds the counter at 2 and is ignored.
		final int request = ++mZlecPozRequest;
		
		AsyncTask<Void, Void, List<RnZlcPozOdb>> asyncTask = new AsyncTask<Void, Void, List<RnZlcPozOdb>>() {
			@Override
			protected List<RnZlcPozOdb> doInBackground(Void... params) {
				try {
					// The IN list is a copy of the upper grid's selection taken on the UI
					// thread; an empty selection yields a query over no order numbers.
					return mForestInfo.getDb().getDao(RnZlcPozOdb.class).queryBuilder().where()
							.in("nr_zlc", selectedRows).query();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<RnZlcPozOdb> items) {
				// A stale result returns early and leaves the progress indicator to the newer
				// request.
				if (request != mZlecPozRequest) {
					return;
				}
				// Unlike the order list, the position list is replaced, not appended to.
				mZlecPozAdapter.clear();
				for (int itemIdx = 0; itemIdx < items.size(); itemIdx++) {
					mZlecPozAdapter.add(items.get(itemIdx));
				}

				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		};
		
		// The same executor choice as the order query.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

}
