/*
 * Shows a table of plan inspections for the plans selected in the parent PlanSystemFragment.
 * onCreateView builds the grid and its six columns. onResume registers this fragment for selection
 * changes and onPause removes it. Each selection change stores the new plan list and posts
 * mSearchRunnable on the main-thread Handler, either at once or after 500 ms. That runnable starts
 * requestInspectionData, which queries the database on a background AsyncTask and refills the
 * adapter on the main thread. mSearchRunning and mSearchSeq track whether a query is in progress
 * and which one is newest.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FInout;
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanInspection;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class InspectionFragment extends Fragment implements PlanSystemFragment.PlanSelectionChangedListener {
	// Activity fields
	private ForestInfoActivity mForestInfo = null;
	private PlanSystemFragment mPlanSystem = null;
	// Table fields
	private TableGridView mInspectionGrid;
	private TableGridView.TableGridAdapter<FPlanInspection> mInspectionAdapter = null;
	/**
	 * Latest selection pushed by the parent; each query works on its own copy of it.
	 */
	private List<String> mSelectedPlans = null;
	/**
	 * True from the start of a query until the newest query's results are shown;
	 * setUserVisibleHint reads it to decide whether to show the progress indicator.
	 */
	private boolean mSearchRunning = false;
	/**
	 * Incremented once per query; results from a query whose number no longer matches are dropped.
	 */
	private int mSearchSeq = 0;
	// Handlers
	private Handler mHandler = new Handler();
	/**
	 * One shared runnable instance, so removeCallbacks can cancel a pending refresh before a new
	 * one is posted.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		public void run() {
			requestInspectionData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// Without a container nothing is inflated, and the fields set below stay null.
		if (container == null) return (null);
		else {
			// get Activity and parent Fragment
			mForestInfo = (ForestInfoActivity) getActivity();
			// The parent must be a PlanSystemFragment, because onResume and onPause call it
			// directly.
			mPlanSystem = (PlanSystemFragment) getParentFragment();

			// inflate layout
			v = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);

			// initialize TableGrid adapter
			mInspectionGrid = (TableGridView) v.findViewById(R.id.forestinfo_lower_tab_table);
			mInspectionGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_lower_tab_table_header));
			mInspectionGrid.setRowColorMode(2);
			// prepareData returns one string per column, in the order of setColumns below; a
			// missing FInout gives null cells, and a missing name half becomes "" (ProtName1 "A",
			// ProtName2 null gives "A ").
			mInspectionAdapter = mInspectionGrid.new TableGridAdapter<FPlanInspection>(mForestInfo) {
				@Override
				protected String[] prepareData(FPlanInspection el) {
					String[] ret = new String[] {
						el.getInout() instanceof FInout ? el.getInout().getProtDesc() : null,
						el.getInspDate() instanceof Date ? DateFormat.format("yyyy-MM-dd", el.getInspDate()).toString() : null,
						el.getInspDesc(),
						el.getInout() instanceof FInout ? (el.getInout().getProtName1() != null ? el.getInout().getProtName1() : "")
								+ " " + (el.getInout().getProtName2() != null ? el.getInout().getProtName2() : "") : null,
						el.getInout() instanceof FInout ? (el.getInout().getCheckName1() != null ? el.getInout().getCheckName1() : "")
								+ " " + (el.getInout().getCheckName2() != null ? el.getInout().getCheckName2() : "") : null,
						el.getInout() instanceof FInout && el.getInout().getProtDate() instanceof Date ?
								DateFormat.format("yyyy-MM-dd", el.getInout().getProtDate()).toString() : null
					};
					return ret;
				}
				@Override
				protected String getItemId(FPlanInspection item) {
					// Rows are identified by their plan position as text.
					return item.getPlanPos().toString();
				}
			};

			// set columns definitions
			mInspectionAdapter.setColumns(
			new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_prot), 80),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_date), 110),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_desc), 320),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_created), 110),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_checked), 110),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_prot_date), 110),
			});

		} // else of null container
		return (v);
	}

	@Override
	public void onPlanSelectionChanged(List<String> selectedPlans, HashMap<String, Integer> selectedColors, boolean immediateRefresh) {
		mSelectedPlans = selectedPlans;
		mInspectionGrid.setSelectedColors(selectedColors);
		// Both branches first drop any pending refresh, so a burst of changes within 500 ms ends
		// in a single query.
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
		// add Plan selection listener and update
		mPlanSystem.addPlanSelectionChangedListener(this);
		// Changes made while paused were not delivered, so the current selection is pulled from
		// the parent here.
		mSelectedPlans = mPlanSystem.getSelectedPlans();
		mInspectionGrid.setSelectedColors(mPlanSystem.getSelectedColors());
		if (mSelectedPlans.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// remove Plan selection listener
		mPlanSystem.removePlanSelectionChangedListener(this);
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before onCreateView has set mForestInfo, so the indicator is only
		// touched once it exists.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}

	@SuppressLint("NewApi")
	private void requestInspectionData() {
		mSearchRunning = true;
		// The indicator is shown only while this fragment is the visible one.
		if (getUserVisibleHint()) mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		// The number is captured in the task, so onPostExecute can tell whether a newer request
		// has started since.
		final int seq = ++mSearchSeq;
		// The background query gets its own copy, so later changes to mSelectedPlans do not reach
		// it.
		final List<String> selectedPlans = new ArrayList<String>(mSelectedPlans);
		
		AsyncTask<Void, Void, List<FPlanInspection>> action = new AsyncTask<Void, Void, List<FPlanInspection>>() {
			@Override
			protected List<FPlanInspection> doInBackground(Void... params) {
				try {
					QueryBuilder<FInout, ?> subQ = mForestInfo.getDb().getDao(FInout.class).queryBuilder();
					// The left join keeps inspections that have no matching FInout row; results
					// are ordered by insp_date ascending and limited to the selected plan
					// positions.
					Where<FPlanInspection, ?> q = mForestInfo.getDb().getDao(FPlanInspection.class)
							.queryBuilder()
							.leftJoin(subQ)
							.orderBy("insp_date", true)
							.where().in("plan_pos", selectedPlans);
					// launch query
					return (q.query());
				} catch (SQLException ex) {
					// The failure is rethrown on the worker thread, so onPostExecute does not run
					// for this query.
					throw new RuntimeException("Database query error", ex);
				}
			}
			@Override
			protected void onPostExecute(List<FPlanInspection> inspections) {
				// A stale result returns early and leaves mSearchRunning true, because the newer
				// query still owns that flag and will clear it.
				if (seq != mSearchSeq) return;
				mInspectionAdapter.clear();
				for (int i=0; i < inspections.size(); i++) mInspectionAdapter.add(inspections.get(i));
				mSearchRunning = false;
				if (getUserVisibleHint()) mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		};
		// On API 11 and above the task runs on the shared thread pool.
		if (Build.VERSION.SDK_INT >= 11) action.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else action.execute();
	}
}
