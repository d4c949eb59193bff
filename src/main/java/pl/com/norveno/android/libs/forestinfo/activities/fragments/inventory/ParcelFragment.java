/*
 * Shows two linked tables for the activity's current arod: an upper grid of parcels tied to it
 * through f_arod_land_use, and a lower grid of land uses for whichever parcels the user selects.
 * onCreateView builds both grids and adapters, then starts the parcel query. When that query
 * finishes, a lone parcel is selected automatically, and any selection triggers the land-use
 * query. Row clicks and the context menu change the parcel selection, hand its colour map to the
 * lower grid and schedule the land-use reload through a Handler. Both queries set mSearchRunning,
 * which setUserVisibleHint reads to show or hide the activity's progress spinner.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodLandUse;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcel;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcelLandUse;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class ParcelFragment extends Fragment {
	private ForestInfoActivity mForestInfo = null;
	private TableGridView mParcelGrid;
	private TableGridAdapter<FParcel> mParcelsAdapter = null;
	private TableGridView mParcelLandUseGrid;
	private TableGridAdapter<FParcelLandUse> mParcelLandUsesAdapter = null;
	/**
	 * True while a background query is in flight, so that setUserVisibleHint can bring the spinner
	 * back if the page becomes visible before the query ends.
	 */
	private boolean mSearchRunning = false;
	/**
	 * Binds to the Looper of the thread that creates the fragment; it is used only to delay and
	 * coalesce land-use reloads.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Posted instead of called directly, so a burst of selection changes can cancel earlier
	 * pending posts and trigger a single query.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		public void run() {
			requestParcelLandUseData();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container the view would not be attached, so no UI is built, no query starts
		// and mForestInfo stays null.
		if (container == null) return null;
		mForestInfo = (ForestInfoActivity)getActivity();
		
		View rootView = inflater.inflate(R.layout.forestinfo_2x_table, container, false);
		
		// Parcels table
		((TextView)rootView.findViewById(R.id.forestinfo_upper_table_title)).setText(R.string.forestinfo_inventory_parcel_title);
		mParcelGrid = (TableGridView)rootView.findViewById(R.id.forestinfo_upper_table);
		mParcelGrid.setHeaderContainer((ViewGroup)rootView.findViewById(R.id.forestinfo_upper_table_header));
		mParcelGrid.setRowColorMode(1);
		mParcelGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				FParcel parcel = (FParcel)mParcelGrid.getItemAtPosition(pos);
				// The row key is the parcel number as text, the same value getItemId returns, so
				// selection state lines up with adapter ids.
				String parcelIntNum = parcel.getParcelIntNum().toString();
				mParcelGrid.toggleRowSelection(parcelIntNum);
				// The lower grid gets the parcel grid's colour map, which is keyed by parcel
				// number; its own getItemId also returns the parcel number.
				mParcelLandUseGrid.setSelectedColors(mParcelGrid.getSelectedColors());
				mHandler.removeCallbacks(mSearchRunnable);
				// Debounce: three clicks 200 ms apart cancel the first two posts, and one query
				// runs 500 ms after the last click.
				mHandler.postDelayed(mSearchRunnable, 500);
			}
		});
		mParcelsAdapter = mParcelGrid.new TableGridAdapter<FParcel>(mForestInfo) {
			@Override
			protected String[] prepareData(FParcel el) {
				String regNr = "";
				try {
					// All four parses run before anything is appended, so the catch branch starts
					// from an empty string. parseInt throws on null or non-numeric text. Example:
					// codes "2", "6", "1", "3" and parcel "45/2" give "020601_3.45/2".
					Integer countyCd = Integer.parseInt(el.getCountyCd());
					Integer districtCd = Integer.parseInt(el.getDistrictCd());
					Integer municipatyCd = Integer.parseInt(el.getMunicipalityCd());
					Integer communityCd = Integer.parseInt(el.getCommunityCd());
					if (countyCd != null) regNr += String.format("%02d", countyCd);
					if (districtCd != null) regNr += String.format("%02d", districtCd);
					if (municipatyCd != null) regNr += String.format("%02d", municipatyCd);
					regNr += "_";
					if (communityCd != null) regNr += communityCd.toString();
					regNr += ".";
				} catch(NumberFormatException e) {
					// Fallback joins the raw codes unpadded, e.g. "02", "06", "1a", "3" give
					// "02061a_3.".
					regNr += el.getCountyCd() + el.getDistrictCd() + el.getMunicipalityCd() + "_" + el.getCommunityCd() + ".";
				}
				// Value order must match the column order set below.
				return new String[] {
					regNr + el.getParcelNr(),
					el.getParcelArea() != null ? el.getParcelArea().toString() : null,
					el.getDistCourtRegNr(),
					el.getLandRegisterNr(),
					el.getParcelAddInfo()
				};
			}
			@Override
			protected String getItemId(FParcel item) {
				// Selection and colour maps are keyed by this value.
				return item.getParcelIntNum().toString();
			}
		};
		mParcelsAdapter.setColumns(new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_reg_nr), 180f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_area), 80f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_dist_court_reg_nr), 150f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_land_register_nr), 60f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_add_info), 150f),
		});
		
		// Parcels land uses table
		((TextView)rootView.findViewById(R.id.forestinfo_lower_table_title)).setText(R.string.forestinfo_inventory_parcel_land_use_title);
		mParcelLandUseGrid = (TableGridView)rootView.findViewById(R.id.forestinfo_lower_table);
		mParcelLandUseGrid.setHeaderContainer((ViewGroup)rootView.findViewById(R.id.forestinfo_lower_table_header));
		mParcelLandUseGrid.setRowColorMode(2);
		mParcelLandUsesAdapter = mParcelLandUseGrid.new TableGridAdapter<FParcelLandUse>(mForestInfo) {
			@Override
			protected String[] prepareData(FParcelLandUse el) {
				return new String[] {
					el.getAreaUseCd(),
					el.getSoilQualityCd(),
					el.getLandUseArea() != null ? el.getLandUseArea().toString() : null,
					el.getArodLandUseArea() != null ? el.getArodLandUseArea().toString() : null
				};
			}
			@Override
			protected String getItemId(FParcelLandUse item) {
				return item.getParcelIntNum().toString();
			}
		};
		mParcelLandUsesAdapter.setColumns(new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_land_use_area_use), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_land_use_soil_quality), 80f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_land_use_parcel_area), 80f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_land_use_arod_area), 80f),
		});
		
		// Only the parcel grid offers the select-all / select-none menu.
		registerForContextMenu(mParcelGrid);
		
		requestParcelsData();
		return rootView;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_inventory, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context-menu selections are offered to each fragment in turn until one returns true, so
		// only the fragment the user can see handles it. The others return false to pass it on.
		if (getUserVisibleHint() == true) {
			if (item.getItemId() == R.id.forestinfo_menu_select_all) {
		    	ArrayList<String> selectedRows = mParcelGrid.getSelectedRows();
		    	HashMap<String,Integer> selectedColors = mParcelGrid.getSelectedColors();
		    	// The lists are cleared and refilled in place and the grid is redrawn, so this
		    	// relies on the getters returning the grid's own lists.
		    	selectedRows.clear();
		    	selectedColors.clear();
		    	for (int i = 0, count = mParcelsAdapter.getCount(); i < count; i++) {
		    		String key = mParcelsAdapter.getItem(i).getParcelIntNum().toString();
		    		selectedRows.add(key);
		    		// Colours cycle by position: with three colours, rows 0 to 4 get colours 0, 1,
		    		// 2, 0, 1.
		    		selectedColors.put(key, TableGridView.ROW_COLORS[i%TableGridView.ROW_COLORS.length]);
		    	}
				mParcelGrid.invalidateViews();
				mParcelLandUseGrid.setSelectedColors(mParcelGrid.getSelectedColors());
				mHandler.removeCallbacks(mSearchRunnable);
				// Posted without delay after removing any pending click-triggered reload, so
				// exactly one land-use query follows.
				mHandler.post(mSearchRunnable);
			} else
			if (item.getItemId() == R.id.forestinfo_menu_select_none) {
				// Clearing the selection empties the land-use table directly, without running a
				// query.
				mParcelGrid.getSelectedRows().clear();
				mParcelGrid.invalidateViews();
				mParcelLandUseGrid.getSelectedRows().clear();
				mParcelLandUsesAdapter.clear();
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// mForestInfo is set only in onCreateView; before that, the hint is only recorded by the
		// superclass.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void requestParcelsData() {
		// Set before the task starts, so a visibility change during the query shows the spinner.
		mSearchRunning = true;
		if (getUserVisibleHint() == true) {
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		}
		AsyncTask<Void,Void,List<FParcel>> asyncTask = new AsyncTask<Void, Void, List<FParcel>>() {
			@Override
			protected List<FParcel> doInBackground(Void... voids) {
				try {
					// Joins parcels to the current arod's land-use rows. The GROUP BY covers every
					// selected column, so a parcel with several land-use rows for this arod
					// appears once. The arod id is bound as text.
					return mForestInfo.getDb().getDao(FParcel.class).queryRaw(
						"SELECT f_parcel.parcel_int_num," +
							"county_cd," +
							"district_cd," +
							"municipality_cd," +
							"community_cd," +
							"parcel_nr," +
							"parcel_area," +
							"dist_court_reg_nr," +
							"land_register_nr," +
							"parcel_add_info" +
						" FROM f_parcel,f_arod_land_use WHERE f_parcel.parcel_int_num=f_arod_land_use.parcel_int_num AND f_arod_land_use.arodes_int_num=?" +
						" GROUP BY f_parcel.parcel_int_num,county_cd,district_cd,municipality_cd,community_cd,parcel_nr,parcel_area,dist_court_reg_nr,land_register_nr,parcel_add_info" +
						" ORDER BY f_parcel.parcel_int_num",
						new RawRowMapper<FParcel>() {
							@Override
							public FParcel mapRow(String[] columnNames, String[] resultColumns) {
								FParcel s = new FParcel();
								// Indexes follow the SELECT column order; changing the query means
								// changing these indexes too.
								s.setParcelIntNum(ParseHelper.parseLong(resultColumns[0]));
								s.setCountyCd(resultColumns[1]);
								s.setDistrictCd(resultColumns[2]);
								s.setMunicipalityCd(resultColumns[3]);
								s.setCommunityCd(resultColumns[4]);
								s.setParcelNr(resultColumns[5]);
								s.setParcelArea(ParseHelper.parseFloat(resultColumns[6]));
								s.setDistCourtRegNr(resultColumns[7]);
								s.setLandRegisterNr(resultColumns[8]);
								s.setParcelAddInfo(resultColumns[9]);
								return s;
							}
						},
						mForestInfo.getArod().getId().toString()
					).getResults();
				} catch (SQLException e) {
					// Rethrown unchecked, so a failed query never reaches onPostExecute.
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
			protected void onPostExecute(List<FParcel> items) {
				// Rows are appended; the adapter is not cleared first.
				for (int i = 0; i < items.size(); i++) {
					mParcelsAdapter.add(items.get(i));
				}

				// Exactly one parcel is selected automatically. The contains check stops the
				// toggle from deselecting a key that is already selected.
				if (items.size() == 1) {
					String key = items.get(0).getParcelIntNum().toString();
					if (mParcelGrid.getSelectedRows().contains(key) == false) {
						mParcelGrid.toggleRowSelection(key);
					}
				}

				// Re-sent after a possible auto-selection so the lower grid sees the updated
				// colour map.
				mParcelLandUseGrid.setSelectedColors(mParcelGrid.getSelectedColors());
				mSearchRunning = false;
				if (getUserVisibleHint() == true) {
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				}
				// Runs the land-use query at once, bypassing the Handler delay, but only when
				// something is selected.
				if (mParcelGrid.getSelectedRows().size() > 0) {
					requestParcelLandUseData();
				}
			}
		};
		// From API 11, plain execute runs tasks one at a time, so the thread-pool executor lets
		// this query run alongside other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestParcelLandUseData() {
		mSearchRunning = true;
		if (getUserVisibleHint() == true) {
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		}
		AsyncTask<Void,Void,List<FParcelLandUse>> asyncTask = new AsyncTask<Void, Void, List<FParcelLandUse>>() {
			@Override
			protected List<FParcelLandUse> doInBackground(Void... voids) {
				try {
					// Selected parcel numbers are read from the grid on the background thread and
					// used in an IN clause.
					List<FParcelLandUse> parcelLandUses = mForestInfo.getDb().getDao(FParcelLandUse.class).queryBuilder()
						.where().in("parcel_int_num", mParcelGrid.getSelectedRows())
						.query();
					for (int i = 0, size = parcelLandUses.size(); i < size; i++) {
						FParcelLandUse parcel = parcelLandUses.get(i);
						// For each land use, it looks up the arod land-use row with the same
						// parcel, shape number and current arod. queryForFirst returns null when
						// none matches, and that land use then keeps no arod area, shown as a
						// blank cell.
						FArodLandUse arodLandUse = mForestInfo.getDb().getDao(FArodLandUse.class).queryBuilder()
							.where().eq("parcel_int_num", parcel.getParcelIntNum()).and()
							.eq("shape_nr", parcel.getShapeNr()).and()
							.eq("arodes_int_num", mForestInfo.getArod().getId()).queryForFirst();
						if (arodLandUse != null) {
							parcel.setArodLandUseArea(arodLandUse.getArodLandUseArea());
						}
					}
					return parcelLandUses;
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
			protected void onPostExecute(List<FParcelLandUse> parcelLandUses) {
				// Cleared first, so each reload replaces the lower table instead of adding to it.
				mParcelLandUsesAdapter.clear();
				for (int i = 0; i < parcelLandUses.size(); i++) {
					mParcelLandUsesAdapter.add(parcelLandUses.get(i));
				}
				mSearchRunning = false;
				if (getUserVisibleHint() == true) {
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
}
