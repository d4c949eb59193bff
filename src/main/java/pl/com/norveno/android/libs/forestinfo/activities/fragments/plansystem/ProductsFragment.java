/*
 * Shows a table of the plan goals of the plans selected in the parent plan-system fragment, with
 * totals of planned and done quantity and cost below it. While resumed the fragment listens for
 * selection changes. Each change reschedules one runnable on a handler, either at once or after
 * 500 ms, and the runnable starts a background query. A generation counter lets only the newest
 * query's result reach the table. Before display, rows tagged "M" are folded into the done columns
 * of a matching "R" row, and mSearchRunning works with the visible hint to drive the activity's
 * progress indicator.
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanGoal;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class ProductsFragment extends Fragment implements PlanSystemFragment.PlanSelectionChangedListener {

	private ForestInfoActivity mForestInfo = null;
	private PlanSystemFragment mPlanSystem = null;

	private TableGridView mProductsGrid;
	private TextView mMatQtySummary;
	private TextView mMatQtyDoneSummary;
	private TextView mCostAmntSummary;
	private TextView mCostAmntDoneSummary;

	private TableGridView.TableGridAdapter<FPlanGoal> mProductsAdapter = null;
	private List<String> mSelectedPlans = null;

	/**
	 * True from the start of a query until a current-generation result has been applied;
	 * setUserVisibleHint uses it to decide whether to show progress when the tab becomes visible.
	 */
	private boolean mSearchRunning = false;
	/**
	 * Incremented for every request; a finished task compares the value it captured with this one,
	 * so results of older, superseded queries are dropped.
	 */
	private int mSearchGeneration = 0;
	/**
	 * Used to debounce query requests; the runnable below is the only thing posted to it.
	 */
	private Handler mHandler = new Handler();
	private Runnable mSearchRunnable = new Runnable() {

		@Override
		public void run() {
			requestProductsData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View productsView = null;

		// Without a container nothing is inflated, null is returned and the view fields stay
		// unset.
		if (container != null) {
			mForestInfo = (ForestInfoActivity) getActivity();
			mPlanSystem = (PlanSystemFragment) getParentFragment();

			productsView = inflater.inflate(R.layout.forestinfo_plansystem_products, container, false);
			mProductsGrid = (TableGridView) productsView.findViewById(R.id.forestinfo_lower_tab_table);
			mProductsGrid.setHeaderContainer((ViewGroup) productsView.findViewById(R.id.forestinfo_lower_tab_table_header));
			mProductsGrid.setFooterContainer((ViewGroup) productsView.findViewById(R.id.forestinfo_lower_tab_table_footer));

			mProductsGrid.setRowColorMode(2);
			mProductsAdapter = mProductsGrid.new TableGridAdapter<FPlanGoal>(mForestInfo) {

				@Override
				protected String[] prepareData(FPlanGoal el) {
					// Amounts get two decimals in the default locale's format; a null amount is
					// passed as null instead of being formatted.
					String[] elPrepared = {
						el.getCsPlanGrpCd(), el.getUnitCd(),
						(el.getMatQty() != null ? String.format("%.2f", el.getMatQty()) : null),
						(el.getMatQtyDone() != null ? String.format("%.2f", el.getMatQtyDone()) : null),
						(el.getCostAmnt() != null ? String.format("%.2f", el.getCostAmnt()) : null),
						(el.getCostAmntDone() != null ? String.format("%.2f", el.getCostAmntDone()) : null)
					};
					return elPrepared;
				}

				@Override
				protected String getItemId(FPlanGoal item) {
					return item.getPlanPos().toString();
				}
			};

			// Column order must match the array built by prepareData: group, unit, planned
			// quantity, done quantity, planned cost, done cost.
			mProductsAdapter.setColumns(new TableGridColumn[] {
						new TableGridColumn(getString(R.string.forestinfo_plansystem_product_plan_grp), 100),
						new TableGridColumn(getString(R.string.forestinfo_plansystem_product_unit), 50),
						new TableGridColumn(getString(R.string.forestinfo_plansystem_product_amnt_plan), 90, false, 5),
						new TableGridColumn(getString(R.string.forestinfo_plansystem_product_amnt_done), 90, false, 5),
						new TableGridColumn(getString(R.string.forestinfo_plansystem_product_cost_plan), 90, false, 5),
						new TableGridColumn(getString(R.string.forestinfo_plansystem_product_cost_done), 90, false, 5)
					});

			mMatQtySummary = (TextView) productsView.findViewById(R.id.forestinfo_plansystem_product_amnt_plan_summary);
			mMatQtyDoneSummary = (TextView) productsView.findViewById(R.id.forestinfo_plansystem_product_amnt_done_summary);
			mCostAmntSummary = (TextView) productsView.findViewById(R.id.forestinfo_plansystem_product_cost_plan_summary);
			mCostAmntDoneSummary = (TextView) productsView.findViewById(R.id.forestinfo_plansystem_product_cost_done_summary);
		}

		return productsView;
	}

	@Override
	public void onPlanSelectionChanged(List<String> selectedPlans, HashMap<String, Integer> selectedColors, boolean immediateRefresh) {

		// Only the reference is stored; requestProductsData copies it before the background thread
		// reads it.
		mSelectedPlans = selectedPlans;
		mProductsGrid.setSelectedColors(selectedColors);

		// Removing first keeps at most one pending request, so a burst of non-immediate changes
		// within 500 ms ends in a single query.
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

		// Changes made while paused were not delivered, so the current selection and colours are
		// read directly after registering.
		mPlanSystem.addPlanSelectionChangedListener(this);

		mSelectedPlans = mPlanSystem.getSelectedPlans();
		mProductsGrid.setSelectedColors(mPlanSystem.getSelectedColors());
		// An empty selection schedules no query, so the table keeps whatever it showed before.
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

		// mForestInfo is null until onCreateView has run with a container, and the hint can be set
		// before that.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}

	@SuppressLint("NewApi")
	private void requestProductsData() {

		mSearchRunning = true;
		// Captured in a final local so onPostExecute can tell whether a newer request has been
		// made since.
		final int generation = ++mSearchGeneration;
		if (getUserVisibleHint()) {
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		}

		// Snapshot, so the background query is not affected by selections that arrive while it
		// runs.
		final List<String> selectedPlans = new ArrayList<String>(mSelectedPlans);
		AsyncTask<Void, Void, List<FPlanGoal>> asyncTask = new AsyncTask<Void, Void, List<FPlanGoal>>() {

			@Override
			protected List<FPlanGoal> doInBackground(Void... params) {

				try {
					// Within one plan position, group and unit, tag_act_fl sorts descending, so an
					// "R" row comes directly before its "M" row; the merge loop below relies on
					// that adjacency.
					return mForestInfo.getDb().getDao(FPlanGoal.class).queryBuilder()
							.orderBy("plan_pos", true)
							.orderBy("cs_plan_grp_cd", true)
							.orderBy("unit_cd", true)
							.orderBy("tag_act_fl", false)
							.where().in("plan_pos", selectedPlans)
							.query();
				} catch (SQLException e) {
					// Rethrown unchecked on the background thread; the task then delivers no
					// result.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<FPlanGoal> products) {
				// A stale result leaves the table, mSearchRunning and the progress indicator to
				// the newer task.
				if (generation != mSearchGeneration) return;

				mProductsAdapter.clear();
				float matQtySum = 0;
				float matQtyDoneSum = 0;
				float costAmntSum = 0;
				float costAmntDoneSum = 0;

				for (int i = 0; i < products.size(); i++) {

					FPlanGoal elPlan = products.get(i);

					// An "M" row without a preceding matching "R" row shows its amounts as done
					// only, so it adds to the done sums and not the planned ones.
					if (elPlan.getTagActFl().equals("M")) {
						elPlan.setMatQtyDone(elPlan.getMatQty());
						elPlan.setCostAmntDone(elPlan.getCostAmnt());
						elPlan.setMatQty(null);
						elPlan.setCostAmnt(null);

					} else if (i + 1 < products.size()) {
						FPlanGoal elNext = products.get(i + 1);

						// Example: (pos 7, group A, unit m3, R, qty 10) followed by (7, A, m3, M,
						// qty 8) becomes one row with planned 10 and done 8, and i++ skips the M
						// row so it is not added on its own.
						if (elPlan.getTagActFl().equals("R")
								&& elNext.getTagActFl().equals("M")
								&& elNext.getCsPlanGrpCd().equals(elPlan.getCsPlanGrpCd())
								&& elNext.getUnitCd().equals(elPlan.getUnitCd())
								&& elNext.getPlanPos().equals(elPlan.getPlanPos())) {

							elPlan.setMatQtyDone(elNext.getMatQty());
							elPlan.setCostAmntDone(elNext.getCostAmnt());
							i++;
						}
					}

					// Null amounts count as zero in the float totals.
					mProductsAdapter.add(elPlan);
					matQtySum += (elPlan.getMatQty() != null ? elPlan.getMatQty().floatValue() : 0);
					matQtyDoneSum += (elPlan.getMatQtyDone() != null ? elPlan.getMatQtyDone().floatValue() : 0);
					costAmntSum += (elPlan.getCostAmnt() != null ? elPlan.getCostAmnt().floatValue() : 0);
					costAmntDoneSum += (elPlan.getCostAmntDone() != null ? elPlan.getCostAmntDone().floatValue() : 0);
				}

				mMatQtySummary.setText(String.format("%.2f", matQtySum));
				mMatQtyDoneSummary.setText(String.format("%.2f", matQtyDoneSum));
				mCostAmntSummary.setText(String.format("%.2f", costAmntSum));
				mCostAmntDoneSummary.setText(String.format("%.2f", costAmntDoneSum));

				mSearchRunning = false;

				if (getUserVisibleHint()) {
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		};

		// From Honeycomb on, plain execute runs tasks one at a time; the thread-pool executor lets
		// this query run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
}
