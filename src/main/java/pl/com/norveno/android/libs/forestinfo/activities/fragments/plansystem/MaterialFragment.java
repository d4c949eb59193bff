/*
 * Shows the material lines of the selected plans, with planned and done amounts side by side and
 * footer totals. It follows the same selection, debounce and stale-result pattern as the
 * inspection table. The query is raw SQL that joins three kinds of plan info to each material row.
 * Rows come back sorted, so that a planned row ("R") sits directly before its done row ("M").
 * onPostExecute merges such adjacent pairs into one grid row, moves lone done rows into the done
 * columns, and adds up six totals for the summary views.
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
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanMaterial;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class MaterialFragment extends Fragment implements PlanSystemFragment.PlanSelectionChangedListener {
	// Activity fields
	private ForestInfoActivity mForestInfo = null;
	private PlanSystemFragment mPlanSystem = null;
	// Table fields
	private TableGridView mMaterialsGrid;
	private TableGridView.TableGridAdapter<FPlanMaterial> mMaterialsAdapter = null;
	private List<String> mSelectedPlans = null;
	private boolean mSearchRunning = false;
	/**
	 * Incremented per query; only the task holding the current value may update the grid and the
	 * totals.
	 */
	private int mSearchGeneration = 0;
	// Summary elements
	private TextView mMatAmntSummary;
	/**
	 * The six summary views are filled in onPostExecute from the totals of all rows added to the
	 * grid.
	 */
	private TextView mMatAmntDoneSummary;
	private TextView mCostAmntSummary;
	private TextView mCostAmntDoneSummary;
	private TextView mPowSummary;
	private TextView mPowDoneSummary;
	// Handlers
	private Handler mHandler = new Handler();
	private Runnable mSearchRunnable = new Runnable() {
		public void run() {
			requestMaterialsData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		if (container == null) return (null);
		else {
			// get Activity and parent Fragment
			mForestInfo = (ForestInfoActivity) getActivity();
			mPlanSystem = (PlanSystemFragment) getParentFragment();

			// inflate layout
			v = inflater.inflate(R.layout.forestinfo_plansystem_material, container, false);

			// initialize TableGrid adapter
			mMaterialsGrid = (TableGridView) v.findViewById(R.id.forestinfo_lower_tab_table);
			mMaterialsGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_lower_tab_table_header));
			// Unlike the inspection table, this grid also gets a footer container, which holds the
			// summary row.
			mMaterialsGrid.setFooterContainer((ViewGroup) v.findViewById(R.id.forestinfo_lower_tab_table_footer));
			mMaterialsGrid.setRowColorMode(2);
			mMaterialsAdapter = mMaterialsGrid.new TableGridAdapter<FPlanMaterial>(mForestInfo) {
				@Override
				protected String[] prepareData(FPlanMaterial el) {
					// Ten cells in the column order below; amounts are shown with two decimals,
					// and null amounts give empty (null) cells.
					String[] ret = new String[] {
						el.getCsPlanGrpCd(),
						el.getUnitCd(),
						el.getMatAmnt() != null ? String.format("%.2f", el.getMatAmnt()) : null,
						el.getMatAmntDone() != null ? String.format("%.2f", el.getMatAmntDone()) : null,
						el.getCostAmnt() != null ? String.format("%.2f", el.getCostAmnt()) : null,
						el.getCostAmntDone() != null ? String.format("%.2f", el.getCostAmntDone()) : null,
						el.getSwiadInfo() != null ? el.getSwiadInfo().toString() : null,
						el.getWiezbaInfo(),
						el.getPow(),
						el.getPowDone()
					};
					return ret;
				}
				@Override
				protected String getItemId(FPlanMaterial item) {
					// The row id is the plan position as text, so the merged planned and done rows
					// share one id.
					return item.getPlanPos().toString();
				}
			};

			// set columns definitions
			mMaterialsAdapter.setColumns(
			new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_plan_grp), 120),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_unit), 50),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_amnt_plan), 90, false, 5),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_amnt_done), 90, false, 5),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_cost_plan), 90, false, 5),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_cost_done), 90, false, 5),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_piswiad), 110, false, 5),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_piwiezba), 110, false, 5),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_area_plan), 140, false, 5),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_area_done), 140, false, 5),
			});

			mMatAmntSummary = (TextView) v.findViewById(R.id.forestinfo_plansystem_material_amnt_plan_summary);
			mMatAmntDoneSummary = (TextView) v.findViewById(R.id.forestinfo_plansystem_material_amnt_done_summary);
			mCostAmntSummary = (TextView) v.findViewById(R.id.forestinfo_plansystem_material_cost_plan_summary);
			mCostAmntDoneSummary = (TextView) v.findViewById(R.id.forestinfo_plansystem_material_cost_done_summary);
			mPowSummary = (TextView) v.findViewById(R.id.forestinfo_plansystem_material_area_plan_summary);
			mPowDoneSummary = (TextView) v.findViewById(R.id.forestinfo_plansystem_material_area_done_summary);

		} // else of null container
		return (v);
	}

	@Override
	public void onPlanSelectionChanged(List<String> selectedPlans, HashMap<String, Integer> selectedColors, boolean immediateRefresh) {
		mSelectedPlans = selectedPlans;
		mMaterialsGrid.setSelectedColors(selectedColors);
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
		mSelectedPlans = mPlanSystem.getSelectedPlans();
		mMaterialsGrid.setSelectedColors(mPlanSystem.getSelectedColors());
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
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}

	@SuppressLint("NewApi")
	private void requestMaterialsData() {
		mSearchRunning = true;
		// The generation is captured before the task starts, so onPostExecute can compare it with
		// the field after any later requests.
		final int generation = ++mSearchGeneration;
		if (getUserVisibleHint()) mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		
		// The copy fixes the plan list for this query, so both the placeholder count and the
		// argument values come from the same list.
		final List<String> selectedPlans = new ArrayList<String>(mSelectedPlans);
		AsyncTask<Void, Void, List<FPlanMaterial>> action = new AsyncTask<Void, Void, List<FPlanMaterial>>() {
			@Override
			protected List<FPlanMaterial> doInBackground(Void... params) {
				try {
					// join info types first, then one bound parameter per selected plan
					String planInFlt = "";
					// The first three args bind, in SQL order, the info type of the pipow join,
					// the LIKE pattern of the piswiad join and the info type of the piwiezba join;
					// the rest bind the IN list, one "?" each (plans "10","11" give planInFlt
					// "?,?" and five args).
					String[] args = new String[3 + selectedPlans.size()];
					args[0] = "POW M";
					args[1] = "%%WIAD";
					args[2] = "UWAGI M";
					for (int i=0; i < selectedPlans.size(); i++) {
						planInFlt += "?";
						args[3 + i] = selectedPlans.get(i);
						if (i < selectedPlans.size() - 1) planInFlt += ",";
					}
					// The SELECT lists exactly ten columns, which mapRow reads by index 0 to 9.
					// Sorting by plan_pos, group and unit, then tag_act_fl descending, puts an "R"
					// row just before an "M" row with the same key, which the merge in
					// onPostExecute relies on.
					GenericRawResults<FPlanMaterial> raw = mForestInfo.getDb()
							.getDao(FPlanMaterial.class)
							.queryRaw("SELECT f_plan_material.plan_pos,f_plan_material.int_num,f_plan_material.cs_plan_grp_cd,"
										+ "f_plan_material.unit_cd,f_plan_material.tag_act_fl,f_plan_material.mat_amnt,f_plan_material.cost_amnt,"
										+ "pipow.info,piswiad.info,piwiezba.info "
									+ "FROM f_plan_material "
									+ "LEFT JOIN f_plan_info pipow ON f_plan_material.plan_pos=pipow.plan_pos AND f_plan_material.int_num=pipow.subsys_int_num AND pipow.info_type_cd=? "
									+ "LEFT JOIN f_plan_info piswiad ON f_plan_material.plan_pos=piswiad.plan_pos AND f_plan_material.int_num=piswiad.subsys_int_num AND piswiad.info_type_cd LIKE ? "
									+ "LEFT JOIN f_plan_info piwiezba ON f_plan_material.plan_pos=piwiezba.plan_pos AND f_plan_material.int_num=piwiezba.subsys_int_num AND piwiezba.info_type_cd=? "
									+ "WHERE f_plan_material.plan_pos IN(" + planInFlt + ") "
									+ "ORDER BY f_plan_material.plan_pos,f_plan_material.cs_plan_grp_cd,f_plan_material.unit_cd,f_plan_material.tag_act_fl DESC"
							, new RawRowMapper<FPlanMaterial>() {
								@Override
								public FPlanMaterial mapRow(String[] columnNames, String[] resultColumns) {
									// Columns are mapped by position, so any change to the SELECT
									// list must be mirrored here.
									FPlanMaterial s = new FPlanMaterial();
									s.setPlanPos(ParseHelper.parseLong(resultColumns[0]));
									s.setIntNum(ParseHelper.parseLong(resultColumns[1]));
									s.setCsPlanGrpCd(resultColumns[2]);
									s.setUnitCd(resultColumns[3]);
									s.setTagActFl(resultColumns[4]);
									s.setMatAmnt(ParseHelper.parseFloat(resultColumns[5]));
									s.setCostAmnt(ParseHelper.parseFloat(resultColumns[6]));
									s.setPowInfo(ParseHelper.parseFloat(resultColumns[7]));
									s.setSwiadInfo(ParseHelper.parseInt(resultColumns[8]));
									s.setWiezbaInfo(resultColumns[9]);
									return (s);
								}
							}, args);
					return (raw.getResults());
				} catch (SQLException ex) {
					// Rethrown on the worker thread; onPostExecute is not reached for this query.
					throw new RuntimeException("Database query error", ex);
				}
			}
			@Override
			protected void onPostExecute(List<FPlanMaterial> materials) {
				// A stale result returns without touching the grid, the totals or mSearchRunning.
				if (generation != mSearchGeneration) return;
				mMaterialsAdapter.clear();
				float matAmntSum = 0, matAmntDoneSum = 0, costAmntSum = 0, costAmntDoneSum = 0, powInfoSum = 0, powInfoDoneSum = 0;
				for (int i=0; i < materials.size(); i++) {
					FPlanMaterial elPlan = materials.get(i);
					// A lone "M" row has only done values, so they are moved to the done fields
					// and the plan fields are nulled, keeping them out of the planned totals.
					if (elPlan.getTagActFl().equals("M")) {
						// only Done record, move its values to Done ones and clear Plan values
						elPlan.setMatAmntDone(elPlan.getMatAmnt());
						elPlan.setCostAmntDone(elPlan.getCostAmnt());
						elPlan.setPowInfoDone(elPlan.getPowInfo());
						elPlan.setMatAmnt(null);
						elPlan.setCostAmnt(null);
						elPlan.setPowInfo(null);
					} else if (i + 1 < materials.size()) {
						FPlanMaterial elNext = materials.get(i + 1);
						// An "R" row directly followed by an "M" row with the same plan, group and
						// unit is merged: planned 10 and done 8 become one row showing both, and
						// i++ skips the "M" row so it is not added or counted twice.
						if (elPlan.getTagActFl().equals("R") && elNext.getTagActFl().equals("M")
								&& elNext.getPlanPos().equals(elPlan.getPlanPos())
								&& elNext.getCsPlanGrpCd().equals(elPlan.getCsPlanGrpCd()) && elNext.getUnitCd().equals(elPlan.getUnitCd())) {
							// done records concatenated
							elPlan.setMatAmntDone(elNext.getMatAmnt());
							elPlan.setCostAmntDone(elNext.getCostAmnt());
							elPlan.setPowInfoDone(elNext.getPowInfo());
							i++;
						}
					}
					// Rows are added after merging, so the totals below count each merged pair
					// once.
					mMaterialsAdapter.add(elPlan);
					// Null amounts count as 0 in every total.
					matAmntSum += elPlan.getMatAmnt() != null ? elPlan.getMatAmnt() : 0;
					matAmntDoneSum += elPlan.getMatAmntDone() != null ? elPlan.getMatAmntDone() : 0;
					costAmntSum += elPlan.getCostAmnt() != null ? elPlan.getCostAmnt() : 0;
					costAmntDoneSum += elPlan.getCostAmntDone() != null ? elPlan.getCostAmntDone() : 0;
					powInfoSum += elPlan.getPowInfo() != null ? elPlan.getPowInfo() : 0;
					powInfoDoneSum += elPlan.getPowInfoDone() != null ? elPlan.getPowInfoDone() : 0;
				}
				// summary
				mMatAmntSummary.setText(String.format("%.2f", matAmntSum));
				mMatAmntDoneSummary.setText(String.format("%.2f", matAmntDoneSum));
				mCostAmntSummary.setText(String.format("%.2f", costAmntSum));
				mCostAmntDoneSummary.setText(String.format("%.2f", costAmntDoneSum));
				// Area and ratio are written only when both sums are positive, which avoids
				// dividing by zero; otherwise the view keeps its earlier text. Area 2.5 with
				// amount 10 shows "2.5 (4.00)".
				if (powInfoSum > 0 && matAmntSum > 0) mPowSummary.setText(String.format("%s (%.2f)", powInfoSum, matAmntSum / powInfoSum));
				if (powInfoDoneSum > 0 && matAmntDoneSum > 0) mPowDoneSummary.setText(String.format("%s (%.2f)", powInfoDoneSum, matAmntDoneSum / powInfoDoneSum));
				
				// Cleared only after the newest query has shown its results, which matches the
				// check in setUserVisibleHint.
				mSearchRunning = false;
				if (getUserVisibleHint()) mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		};
		// On API 11 and above the task runs on the shared thread pool.
		if (Build.VERSION.SDK_INT >= 11) action.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else action.execute();
	}
}
