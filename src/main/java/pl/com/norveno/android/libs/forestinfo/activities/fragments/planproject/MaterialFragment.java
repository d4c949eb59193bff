/*
 * Shows the materials of the plan projects selected in the parent plan-project fragment as a
 * four-column table of plan group, unit, amount and cost. While resumed, the fragment listens for
 * selection changes, and each change schedules a query through a Handler, either at once or after
 * a 500 ms pause. The query runs in an AsyncTask against the activity's ORMLite database. A
 * generation counter lets only the newest query's result refill the table, and the activity's
 * indeterminate progress bar shows whether a search is running while this page is visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.planproject;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FcPlanMaterial;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class MaterialFragment extends Fragment implements PlanProjectFragment.PlanProjectSelectionChangedListener {

    private ForestInfoActivity mForestInfo = null;
    private PlanProjectFragment mPlanProject = null;
    private TableGridView mMaterialsGrid;
    private TableGridView.TableGridAdapter<FcPlanMaterial> mMaterialsAdapter = null;

    private List<String> mSelectedPlanProjects = null;
    private boolean mSearchRunning = false;
    /**
     * Incremented by each request and captured by its task, so a query that ends after a newer one
     * was started can tell that its result is stale.
     */
    private int mSearchGeneration = 0;

    /**
     * Created with the fragment, so posted searches run on the thread that created it, the same
     * thread on which the fields are read and written.
     */
    private Handler mHandler = new Handler();
    private Runnable mSearchRunnable = new Runnable(){
        @Override
        public void run() {
            requestMaterialsData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View layout = null;
        // Without a container no view is built and the view fields stay unset.
        if (container == null) return layout;
        mForestInfo = (ForestInfoActivity) getActivity();
        mPlanProject = (PlanProjectFragment) getParentFragment();

        layout = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);
        mMaterialsGrid = (TableGridView) layout.findViewById(R.id.forestinfo_lower_tab_table);
        mMaterialsGrid.setHeaderContainer((ViewGroup) layout.findViewById(R.id.forestinfo_lower_tab_table_header));
        mMaterialsGrid.setRowColorMode(2);

        // A row's id is its plan position as text; prepareData returns the cells in the same order
        // as the columns set below, with null for a missing amount or cost.
        mMaterialsAdapter = mMaterialsGrid.new TableGridAdapter<FcPlanMaterial>(mForestInfo) {

            @Override
            protected String getItemId(FcPlanMaterial item) {
                return item.getPlanPos().toString();
            }

            @Override
            protected String[] prepareData(FcPlanMaterial el) {
                return new String[]{
                    el.getCsPlanGrpCd(),
                    el.getUnitCd(),
                    el.getMatAmnt() != null ? el.getMatAmnt().toString() : null,
                    el.getCostAmnt() != null ? el.getCostAmnt().toString() : null
                };
            }
        };

        mMaterialsAdapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_material_plangrp),120),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_material_unit),50),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_material_amnt),60),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_material_cost),60)
        });

        return layout;

    }

    @Override
    public void onPlanProjectSelectionChanged(List<String> selectedPlans, HashMap<String,Integer> selectedColors, boolean immediately) {
        mSelectedPlanProjects = selectedPlans;
        mMaterialsGrid.setSelectedColors(selectedColors);
        // Removing pending callbacks first keeps at most one search queued. For example, changes
        // 200 ms apart that are not immediate keep pushing the search back, so only one query
        // runs, 500 ms after the last change.
        if(immediately){
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        } else {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.postDelayed(mSearchRunnable,500);
        }
    }

    @Override
    public void onResume() {
        // Changes are delivered only between onResume and onPause, so the selection and colours
        // are read again here to pick up anything that changed while paused.
        mPlanProject.addPlanProjectSelectionChangedListener(this);
        mSelectedPlanProjects = mPlanProject.getSelectedPlanProjects();
        mMaterialsGrid.setSelectedColors(mPlanProject.getSelectedColors());
        // An empty selection starts no query, and the rows already in the table stay as they are.
        if(mSelectedPlanProjects.size()>0) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        mPlanProject.removePlanProjectSelectionChangedListener(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mForestInfo != null) {
            // The bar is shown only when this page is visible and a search is running; in every
            // other case it is hidden, while the search itself carries on.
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
        final int generation = ++mSearchGeneration;
        if(getUserVisibleHint())
            mForestInfo.setSupportProgressBarIndeterminateVisibility(true);

        // Copied so that a selection change during the query cannot alter the list the background
        // thread reads.
        final List<String> selectedPlanProjects = new ArrayList<String>(mSelectedPlanProjects);
        AsyncTask<Void, Void, List<FcPlanMaterial>> requestMaterials = new AsyncTask<Void, Void, List<FcPlanMaterial>>() {
            @Override
            protected List<FcPlanMaterial> doInBackground(Void... unused) {
                List<FcPlanMaterial> materialInfo = null;

                try {
                    Dao<FcPlanMaterial, Long> dao = mForestInfo.getDb().getDao(FcPlanMaterial.class);
                    // Rows whose plan_pos is in the selection, sorted ascending by plan position,
                    // plan group and unit, then descending by tag_act_fl.
                    materialInfo = dao.queryBuilder().orderBy("plan_pos", true).orderBy("cs_plan_grp_cd", true).orderBy("unit_cd", true).orderBy("tag_act_fl", false).where().in("plan_pos", selectedPlanProjects).query();
                } catch (SQLException e) {
                    // A failed query becomes an unchecked exception, so onPostExecute does not run
                    // and mSearchRunning stays true.
                    throw new RuntimeException("Database query error", e);
                }

                return materialInfo;
            }

            @Override
            protected void onPostExecute(List<FcPlanMaterial> planActivities) {
                // Drops the result if another request has started since this one began.
                if (generation != mSearchGeneration) return;
                mMaterialsAdapter.clear();
                for(int i=0; i<planActivities.size(); i++){
                    mMaterialsAdapter.add(planActivities.get(i));
                }
                mSearchRunning = false;

                if(getUserVisibleHint())
                    mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
            }
        };

        // From API 11 onward the thread pool lets several queries run at once; on older devices
        // execute() is used instead.
        if (Build.VERSION.SDK_INT >= 11) {
            requestMaterials.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            requestMaterials.execute();
        }
    }

}
