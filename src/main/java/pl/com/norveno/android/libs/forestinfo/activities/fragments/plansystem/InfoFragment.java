/*
 * Lists the plan-level info rows, those with no subsystem number, for the plans selected in the
 * parent PlanSystemFragment in a three-column grid. It follows the same flow as the activity
 * table: selection changes are debounced on a Handler and start requestInfoData. That method
 * queries through an ORMLite query builder on a background AsyncTask and refills the adapter on
 * the UI thread. Only the task last stored in mInfoTask may update the grid, so results of
 * superseded queries are dropped.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanInfo;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class InfoFragment extends Fragment implements PlanSystemFragment.PlanSelectionChangedListener{

	private ForestInfoActivity mForestInfo = null;
	private PlanSystemFragment mPlanSystem = null;
	
	private TableGridView mInfoGrid;
	private TableGridView.TableGridAdapter<FPlanInfo> mInfoAdapter = null;
	
	private List<String> mSelectedPlans = null;
	private boolean mSearchRunning = false;
	/**
	 * Holds the most recently started task, and onPostExecute compares itself with it by identity
	 * to ignore superseded results.
	 */
	private AsyncTask<Void,Void,List<FPlanInfo>> mInfoTask = null;
	
	private Handler mHandler = new Handler();
	private Runnable mSearchRunnable = new Runnable() {
		
		@Override
		public void run() {
			requestInfoData();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if (container == null) {
			view = null;
		} else {
			mForestInfo = (ForestInfoActivity)getActivity();
			mPlanSystem = (PlanSystemFragment)getParentFragment();
			
			view = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);
			
			mInfoGrid = (TableGridView)view.findViewById(R.id.forestinfo_lower_tab_table);
			mInfoGrid.setHeaderContainer((ViewGroup)view.findViewById(R.id.forestinfo_lower_tab_table_header));
			mInfoGrid.setRowColorMode(2);
			mInfoAdapter = mInfoGrid.new TableGridAdapter<FPlanInfo>(mForestInfo) {
				
				@Override
				protected String[] prepareData(FPlanInfo el) {
					// The three values match the three columns set below: type, unit and text.
					return new String[]{el.getInfoTypeCd(), el.getUnitCd(), el.getInfo()};
				}

				@Override
				protected String getItemId(FPlanInfo item) {
					return item.getPlanPos().toString();
				}
			};
			mInfoAdapter.setColumns(new TableGridView.TableGridColumn[]{
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_info_type), 130.0f),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_info_unit), 50.0f),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_info_text), 180.0f)
			});

		}
		return view;
	}
	
	@Override
	public void onPlanSelectionChanged(List<String> selectedPlans, HashMap<String, Integer> selectedColors, boolean immediateRefresh) {
		mSelectedPlans = selectedPlans;
		mInfoGrid.setSelectedColors(selectedColors);
		// Each branch removes any pending search first, so rapid non-immediate changes collapse
		// into one query 500 ms after the last one.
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
		mPlanSystem.addPlanSelectionChangedListener(this);
		mSelectedPlans = mPlanSystem.getSelectedPlans();
		mInfoGrid.setSelectedColors(mPlanSystem.getSelectedColors());
		
		// An empty selection starts no query, so the grid keeps its previous rows.
		if (mSelectedPlans.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		mPlanSystem.removePlanSelectionChangedListener(this);
		super.onPause();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (mForestInfo != null) {
			// The indicator is shown only while this page is visible and its query has not
			// finished, and hidden otherwise.
			if (isVisibleToUser && mSearchRunning == true) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void requestInfoData() {
		mSearchRunning = true;
		if (getUserVisibleHint()) {
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		}
		// The selection is copied on the UI thread, so the background query sees a fixed list even
		// if the listener replaces mSelectedPlans.
		final List<String> selectedPlans = new ArrayList<String>(mSelectedPlans);
		AsyncTask<Void,Void,List<FPlanInfo>> asyncTask = new AsyncTask<Void,Void,List<FPlanInfo>>(){
			
			@Override
			protected List<FPlanInfo> doInBackground(Void... arg0) {
				try {
					// Only rows whose subsys_int_num is NULL are listed here. Info rows that carry
					// a subsystem number are the ones the activity table joins on int_num.
					List<FPlanInfo> lines = mForestInfo.getDb().getDao(FPlanInfo.class).queryBuilder()
							.orderBy("plan_pos", true)
							.orderBy("info_type_cd", true)
							.orderBy("unit_cd", true)
							.where().in("plan_pos", selectedPlans)
							.and()
							.isNull("subsys_int_num")
							.query();
					return lines;
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<FPlanInfo> info) {
				// A newer call of requestInfoData has replaced mInfoTask, so this result is
				// discarded and mSearchRunning stays set for the newer task to clear.
				if (mInfoTask != this) {
					return;
				}
				mInfoAdapter.clear();
				for (int i = 0; i < info.size(); i++) {
					mInfoAdapter.add(info.get(i));
				}
				
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		};
		// The task is stored before it starts, and onPostExecute runs later on the UI thread, so
		// the identity check always sees the latest assignment.
		mInfoTask = asyncTask;
		// From API 11, execute() is serial, so the pool executor is used to let an overlapping
		// newer query start without waiting.
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
}
