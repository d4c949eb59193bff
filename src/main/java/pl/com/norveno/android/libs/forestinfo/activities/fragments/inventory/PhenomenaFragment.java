/*
 * Shows one table of phenomena records for the activity's current arod, sorted by rank order.
 * onCreateView builds the grid, adapter and columns, then starts a background query whose result
 * fills the adapter on the UI thread. mSearchRunning tracks that query, so setUserVisibleHint can
 * show or hide the activity's progress spinner when visibility changes while it runs.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodPhenomena;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class PhenomenaFragment extends Fragment {
	private ForestInfoActivity mForestInfo = null;
	/**
	 * True from query start until its results are added; read by setUserVisibleHint.
	 */
	private boolean mSearchRunning = false;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view, query or activity reference is set up, so
		// setUserVisibleHint does nothing.
		if (container == null) return null;
		mForestInfo = (ForestInfoActivity)getActivity();

		View rootView = inflater.inflate(R.layout.forestinfo_1x_table, container, false);
		((TextView)rootView.findViewById(R.id.forestinfo_table_title)).setText(R.string.forestinfo_inventory_phenomena_title);
		TableGridView arodPhenomenaGrid = (TableGridView)rootView.findViewById(R.id.forestinfo_table);
		arodPhenomenaGrid.setHeaderContainer((ViewGroup)rootView.findViewById(R.id.forestinfo_table_header));
		
		// The adapter is a local variable captured by onPostExecute, which fills it once the query
		// returns.
		TableGridAdapter<FArodPhenomena> phenomenaAdapter = arodPhenomenaGrid.new TableGridAdapter<FArodPhenomena>(mForestInfo) {
			@Override
			protected String[] prepareData(FArodPhenomena el) {
				// The species column falls back to the plant code when the species code is null.
				// Value order must match the columns below.
				return new String[] {
					el.getPhenRankOrder() != null ? el.getPhenRankOrder().toString() : null,
					el.getPhenomenaCd(),
					el.getSpeciesCd() != null ? el.getSpeciesCd() : el.getPlantCd(),
					el.getNatureMonFl(),
					el.getLocationCd(),
					el.getPhenArea() != null ? el.getPhenArea().toString() : null,
					el.getPhenNum() != null ? el.getPhenNum().toString() : null
				};
			}
		};
		phenomenaAdapter.setColumns(new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_nr), 40f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_phenomena), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_species), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_nature_mon), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_location), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_area), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_num), 90f),
		});
		
		// The spinner shows only if the page is visible, but the flag is set either way so a later
		// visibility change can show it.
		if (getUserVisibleHint() == true) {
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		}
		mSearchRunning = true;
		AsyncTask<Void,Void,List<FArodPhenomena>> asyncTask = new AsyncTask<Void, Void, List<FArodPhenomena>>() {
			@Override
			protected List<FArodPhenomena> doInBackground(Void... voids) {
				try {
					// Ascending by phen_rank_order, filtered to the current arod's id.
					return mForestInfo.getDb().getDao(FArodPhenomena.class).queryBuilder()
						.orderBy("phen_rank_order",true)
						.where().eq("arodes_int_num", mForestInfo.getArod().getId())
						.query();
				} catch (SQLException e) {
					// Rethrown unchecked, so onPostExecute is never called on failure and the
					// table stays empty.
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
			protected void onPostExecute(List<FArodPhenomena> arodPhenomena) {
				// Runs on the UI thread, where adapter changes are made.
				for (int i = 0; i < arodPhenomena.size(); i++) {
					phenomenaAdapter.add(arodPhenomena.get(i));
				}
				// Cleared before the spinner check so that later hint changes hide it.
				mSearchRunning = false;
				if (getUserVisibleHint() == true) {
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		};
		// From API 11, plain execute runs tasks one at a time, so the thread-pool executor keeps
		// this query from waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
		
		return rootView;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// mForestInfo is null until onCreateView runs; until then only the superclass records the
		// hint.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
}
