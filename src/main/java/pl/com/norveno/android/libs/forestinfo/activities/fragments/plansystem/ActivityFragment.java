/*
 * Shows a table of plan activities for the plans selected in the parent PlanSystemFragment, with
 * planned and done values side by side and column totals in summary labels. Selection changes
 * arrive through onPlanSelectionChanged and are coalesced on a Handler into a single call of
 * requestActivitiesData, either at once or after 500 ms. That method copies the selection and runs
 * a raw SQL join on a background AsyncTask. In onPostExecute, each "M"-tagged row is merged into
 * the done columns of a matching "R" row just before it, or of itself. The adapter is then
 * refilled and the totals summed, but only by the most recently started query, which a generation
 * counter picks out.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem;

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
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanActivity;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Registered as a selection listener only between onResume and onPause, so onResume re-reads the
 * parent's selection to catch changes made while it was not listening.
 */
public class ActivityFragment extends Fragment implements PlanSystemFragment.PlanSelectionChangedListener {
	
	/**
	 * Both references are set in onCreateView, and the casts there throw unless the host is a
	 * ForestInfoActivity and the parent is a PlanSystemFragment.
	 */
	private ForestInfoActivity mForestInfo = null;
	private PlanSystemFragment mPlanSystem = null;
	
	private TableGridView mActivitiesGrid;
	private TextView mActAmntSummary;
	private TextView mActAmntDoneSummary;
	private TextView mCostAmntSummary;
	private TextView mCostAmntDoneSummary;
	private TextView mPlanInfoSummary;
	private TextView mPlanInfoDoneSummary;
	
	private TableGridView.TableGridAdapter<FPlanActivity> mActivitiesAdapter = null;
	
	private List<String> mSelectedPlans = null;
	/**
	 * True from the start of a query until a current result is shown, and read by
	 * setUserVisibleHint to restore the progress indicator.
	 */
	private boolean mSearchRunning = false;
	/**
	 * Each query takes the next number, and its result is used only if no later query has started.
	 * For example, if queries 3 and 4 overlap and 3 finishes last, 3 != 4, so it returns without
	 * touching the grid.
	 */
	private int mSearchGeneration = 0;
	
	/**
	 * The Handler binds to the looper of the constructing thread, and all searches go through this
	 * one runnable so that pending ones can be cancelled and replaced.
	 */
	private Handler mHandler = new Handler();
	private Runnable mSearchRunnable = new Runnable() {
		
		@Override
		public void run() {
			requestActivitiesData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// With no container there is nothing to attach to, so no view is built and the view fields
		// stay null.
		if (container == null) {
			view = null;
		} else {
			mForestInfo = (ForestInfoActivity)getActivity();
			mPlanSystem = (PlanSystemFragment)getParentFragment();
			
			view = inflater.inflate(R.layout.forestinfo_plansystem_activity, container, false);
			
			mActivitiesGrid = (TableGridView)view.findViewById(R.id.forestinfo_lower_tab_table);
			mActivitiesGrid.setHeaderContainer((ViewGroup)view.findViewById(R.id.forestinfo_lower_tab_table_header));
			mActivitiesGrid.setFooterContainer((ViewGroup)view.findViewById(R.id.forestinfo_lower_tab_table_footer));
			mActivitiesGrid.setRowColorMode(2);
			// prepareData returns one string per column, in the same order as setColumns below.
			// Numbers are formatted with two decimals in the default locale, and missing values
			// stay null.
			mActivitiesAdapter = mActivitiesGrid.new TableGridAdapter<FPlanActivity>(mForestInfo) {
				
				@Override
				protected String[] prepareData(FPlanActivity el) {
					return new String[]{el.getActivityCd(), el.getUnitCd(), el.getRelevantActFl(),
							el.getActAmnt() != null ? String.format("%.2f", el.getActAmnt()) : null,
							el.getActAmntDone() != null ? String.format("%.2f", el.getActAmntDone()) : null,
							el.getCostAmnt() != null ? String.format("%.2f", el.getCostAmnt()) : null,
							el.getCostAmntDone() != null ? String.format("%.2f", el.getCostAmntDone()) : null,
							el.getDiffCd(), el.getDiffCdDone(),
							el.getExpFactorPerc() != null ? String.format("%.2f", el.getExpFactorPerc()) : null,
							el.getExpFactorPercDone() != null ? String.format("%.2f", el.getExpFactorPercDone()) : null,
							el.getPlanInfo() != null ? String.format("%.2f", el.getPlanInfo()) : null,
							el.getPlanInfoDone() != null ? String.format("%.2f", el.getPlanInfoDone()) : null
					};
				}

				@Override
				protected String getItemId(FPlanActivity item) {
					// The id is the plan position, so all rows of one plan share it, and it has
					// the same string form as the plan keys bound into the query.
					return item.getPlanPos().toString();
				}
			};
			// Thirteen columns, one per value returned by prepareData, pairing each planned value
			// with its done counterpart.
			mActivitiesAdapter.setColumns(new TableGridView.TableGridColumn[]{
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_cd), 100.0f),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_unit), 50.0f),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_relevant), 50.0f),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_amnt_plan), 90.0f, false, Gravity.RIGHT),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_amnt_done), 90.0f, false, Gravity.RIGHT),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_cost_plan), 90.0f, false, Gravity.RIGHT),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_cost_done), 90.0f, false, Gravity.RIGHT),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_diff_plan), 80.0f, false, Gravity.RIGHT),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_diff_done), 80.0f, false, Gravity.RIGHT),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_fact_plan), 90.0f, false, Gravity.RIGHT),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_fact_done), 90.0f, false, Gravity.RIGHT),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_info_plan), 90.0f, false, Gravity.RIGHT),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_activity_info_done), 90.0f, false, Gravity.RIGHT)
			});
			
			// These labels receive the column totals computed in onPostExecute.
			mActAmntSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_activity_amnt_plan_summary);
			mActAmntDoneSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_activity_amnt_done_summary);
			mCostAmntSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_activity_cost_plan_summary);
			mCostAmntDoneSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_activity_cost_done_summary);
			mPlanInfoSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_activity_info_plan_summary);
			mPlanInfoDoneSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_activity_info_done_summary);
		}
		return view;
	}
	
	@Override
	public void onPlanSelectionChanged(List<String> selectedPlans, HashMap<String, Integer> selectedColors, boolean immediateRefresh) {
		// The list is kept as given; requestActivitiesData copies it on the UI thread before the
		// query runs on a background thread.
		mSelectedPlans = selectedPlans;
		// Row colours change at once, while the data reload goes through the Handler.
		mActivitiesGrid.setSelectedColors(selectedColors);
		// Every branch first drops a pending search, so a burst of non-immediate changes less than
		// 500 ms apart produces one query, 500 ms after the last change.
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
		mActivitiesGrid.setSelectedColors(mPlanSystem.getSelectedColors());

		// An empty selection starts no query here, so the grid keeps what it last showed.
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
		// mForestInfo is null until onCreateView runs, so earlier calls only store the hint. After
		// that, the shared progress indicator is on only when this page becomes visible while its
		// query is still running.
		super.setUserVisibleHint(isVisibleToUser);
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning == true) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void requestActivitiesData() {
		// The flag and the generation are set on the UI thread before the task starts, so
		// onPostExecute can compare against them without locking.
		mSearchRunning = true;
		final int generation = ++mSearchGeneration;
		// Only a visible page switches the shared progress indicator on, so a hidden page does not
		// show progress for its own work.
		if (getUserVisibleHint()) {
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		}
		final List<String> selectedPlans = new ArrayList<String>(mSelectedPlans);
		AsyncTask<Void,Void,List<FPlanActivity>> asyncTask = new AsyncTask<Void,Void,List<FPlanActivity>>(){
			
			@Override
			protected List<FPlanActivity> doInBackground(Void... arg0) {
				try {
					// first argument is the info type, the rest are the selected plans
					String plansIn = "";
					// Builds one "?" per plan, joined by commas. Each argument is shifted by one
					// slot because the info type fills the placeholder in the JOIN. For plans
					// ["7","9"], plansIn is "?,?" and args has three entries, with "7" and "9" in
					// slots 1 and 2.
					String[] args = new String[selectedPlans.size() + 1];
					args[0] = "IL AKORD";
					for (int i = 0; i < selectedPlans.size(); i++) {
						plansIn += "?";
						args[i + 1] = selectedPlans.get(i);
						if (i < selectedPlans.size() - 1) {
							plansIn += ",";
						}
					}					
					
					// The LEFT JOIN keeps activities that have no matching info row, leaving
					// column 10 null. The ORDER BY puts rows with the same plan, activity and unit
					// next to each other, with tag_act_fl descending, so an "R" row sorts before
					// an "M" row in such a group. The pairing in onPostExecute relies on this
					// order.
					GenericRawResults<FPlanActivity> results = mForestInfo.getDb().getDao(FPlanActivity.class).queryRaw(
							"SELECT f_plan_activity.plan_pos,f_plan_activity.int_num,f_plan_activity.activity_cd,f_plan_activity.unit_cd,f_plan_activity.relevant_act_fl,f_plan_activity.tag_act_fl,f_plan_activity.act_amnt,f_plan_activity.cost_amnt,f_plan_activity.diff_cd,f_plan_activity.exp_factor_perc,f_plan_info.info"
							+ " FROM f_plan_activity"
							+ " LEFT JOIN f_plan_info"
							+ " ON f_plan_activity.plan_pos=f_plan_info.plan_pos AND f_plan_activity.int_num=f_plan_info.subsys_int_num AND f_plan_info.info_type_cd=?"
							+ " WHERE f_plan_activity.plan_pos IN(" + plansIn + ")"
							+ " ORDER BY f_plan_activity.plan_pos,f_plan_activity.activity_cd,f_plan_activity.unit_cd,f_plan_activity.tag_act_fl DESC,f_plan_activity.relevant_act_fl"
							, new RawRowMapper<FPlanActivity>(){
								@Override
								public FPlanActivity mapRow(String[] columnNames, String[] resultColumns) {
									// Columns are read by position in SELECT order, and the done
									// fields are left unset for onPostExecute to fill.
									FPlanActivity s = new FPlanActivity();
									s.setPlanPos(ParseHelper.parseLong(resultColumns[0]));
									s.setIntNum(ParseHelper.parseLong(resultColumns[1]));
									s.setActivityCd(resultColumns[2]);
									s.setUnitCd(resultColumns[3]);
									s.setRelevantActFl(resultColumns[4]);
									s.setTagActFl(resultColumns[5]);
									s.setActAmnt(ParseHelper.parseFloat(resultColumns[6]));
									s.setCostAmnt(ParseHelper.parseFloat(resultColumns[7]));
									s.setDiffCd(resultColumns[8]);
									s.setExpFactorPerc(ParseHelper.parseFloat(resultColumns[9]));
									s.setPlanInfo(ParseHelper.parseFloat(resultColumns[10]));
									return s;
								}
							}, args
					);

					return results.getResults();
				} catch (SQLException e) {
					// Wrapping the checked SQLException lets a failed query escape the background
					// thread instead of returning a list.
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<FPlanActivity> planActivities) {
				// A stale result returns before touching mSearchRunning, and the newer task clears
				// it when it finishes.
				if (generation != mSearchGeneration) return;
				mActivitiesAdapter.clear();
				float actAmntSum = 0, actAmntDoneSum = 0, costAmntSum = 0, costAmntDoneSum = 0, planInfoSum = 0, planInfoDoneSum = 0;
				for (int i = 0; i < planActivities.size(); i++) {
					FPlanActivity elPlan = planActivities.get(i);
					
					// An "M" row with no "R" row paired before it shows its values only in the
					// done columns. Its plan columns are emptied, so they add nothing to the
					// planned totals.
					if (elPlan.getTagActFl().equals("M")) {
						elPlan.setActAmntDone(elPlan.getActAmnt());
						elPlan.setCostAmntDone(elPlan.getCostAmnt());
						elPlan.setDiffCdDone(elPlan.getDiffCd());
						elPlan.setExpFactorPercDone(elPlan.getExpFactorPerc());
						elPlan.setPlanInfoDone(elPlan.getPlanInfo());

						elPlan.setActAmnt(null);
						elPlan.setCostAmnt(null);
						elPlan.setDiffCd("");
						elPlan.setExpFactorPerc(null);
						elPlan.setPlanInfo(null);
					} else if (planActivities.size() > i + 1) {
						FPlanActivity elNext = planActivities.get(i + 1);
						if (elPlan.getTagActFl().equals("R") && elNext.getTagActFl().equals("M") && elNext.getPlanPos().equals(elPlan.getPlanPos()) && elNext.getActivityCd().equals(elPlan.getActivityCd()) && elNext.getUnitCd().equals(elPlan.getUnitCd())) {
							elPlan.setActAmntDone(elNext.getActAmnt());
							elPlan.setCostAmntDone(elNext.getCostAmnt());
							elPlan.setDiffCdDone(elNext.getDiffCd());
							elPlan.setExpFactorPercDone(elNext.getExpFactorPerc());
							elPlan.setPlanInfoDone(elNext.getPlanInfo());
							
							//items already added
							i++;
						}
					}
					mActivitiesAdapter.add(elPlan);
					
					// Null values add zero, so each row counts only toward the totals of the
					// columns it actually has.
					actAmntSum += elPlan.getActAmnt() != null ? elPlan.getActAmnt() : 0;
					actAmntDoneSum += elPlan.getActAmntDone() != null ? elPlan.getActAmntDone() : 0;
					costAmntSum += elPlan.getCostAmnt() != null ? elPlan.getCostAmnt() : 0;
					costAmntDoneSum += elPlan.getCostAmntDone() != null ? elPlan.getCostAmntDone() : 0;
					planInfoSum += elPlan.getPlanInfo() != null ? elPlan.getPlanInfo() : 0;
					planInfoDoneSum += elPlan.getPlanInfoDone() != null ? elPlan.getPlanInfoDone() : 0;
				}
				
				mActAmntSummary.setText(String.format("%.2f", actAmntSum));
				mActAmntDoneSummary.setText(String.format("%.2f", actAmntDoneSum));
				mCostAmntSummary.setText(String.format("%.2f", costAmntSum));
				mCostAmntDoneSummary.setText(String.format("%.2f", costAmntDoneSum));
				mPlanInfoSummary.setText(String.format("%.2f", planInfoSum));
				mPlanInfoDoneSummary.setText(String.format("%.2f", planInfoDoneSum));
				
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		};
		// From API 11, execute() runs tasks one at a time, so the thread pool executor is
		// requested explicitly to let queries overlap. Below API 11, execute() already uses a
		// pool.
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
}
