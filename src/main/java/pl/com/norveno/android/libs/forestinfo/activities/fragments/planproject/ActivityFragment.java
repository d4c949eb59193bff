/*
 * Shows, in a table, the activity rows of the plan projects selected in the parent
 * PlanProjectFragment, with each activity's matching info text joined in. While resumed, the
 * fragment is registered with the parent as a selection listener. Each selection change schedules
 * mSearchRunnable on a handler, either at once or after 500 ms. The runnable starts an AsyncTask
 * that runs a raw SQL query on a snapshot of the selection, then refills the grid adapter on the
 * UI thread. A generation counter shared by the callbacks and the task lets only the newest query
 * replace the rows and clear the progress indicator.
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
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FcPlanActivity;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ActivityFragment extends Fragment implements PlanProjectFragment.PlanProjectSelectionChangedListener {

    private ForestInfoActivity mForestInfo = null;
    private PlanProjectFragment mPlanProject = null;
    private TableGridView mActivitiesGrid;
    private TableGridView.TableGridAdapter<FcPlanActivity> mActivitiesAdapter = null;

    /**
     * Plan position keys last received from the parent. The list is replaced on every selection
     * change and on resume, and copied before each query.
     */
    private List<String> mSelectedPlanProjects = null;
    /**
     * True from the start of a query until the newest one delivers its rows. setUserVisibleHint
     * reads it to decide whether the activity's progress indicator should show.
     */
    private boolean mSearchRunning = false;
    /**
     * Incremented by every query. A finished task whose captured number no longer matches knows a
     * newer query has started, and drops its rows.
     */
    private int mSearchGeneration = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment. Posting the single runnable
     * instance lets removeCallbacks cancel a pending search before a new one is queued.
     */
    private Handler mHandler = new Handler();
    private Runnable mSearchRunnable = new Runnable(){
        @Override
        public void run() {
            requestActivitiesData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View layout = null;
        // Without a parent container no view is built, and the fields set below stay null.
        if (container == null) return layout;
        mForestInfo = (ForestInfoActivity) getActivity();
        // The parent must be a PlanProjectFragment, since it supplies the selection and the
        // listener registration used in onResume and onPause.
        mPlanProject = (PlanProjectFragment) getParentFragment();

        layout = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);
        mActivitiesGrid = (TableGridView) layout.findViewById(R.id.forestinfo_lower_tab_table);
        mActivitiesGrid.setHeaderContainer((ViewGroup) layout.findViewById(R.id.forestinfo_lower_tab_table_header));
        mActivitiesGrid.setRowColorMode(2);

        // Inner adapter tied to this grid instance. Rows added to it in onPostExecute are rendered
        // through prepareData.
        mActivitiesAdapter = mActivitiesGrid.new TableGridAdapter<FcPlanActivity>(mForestInfo) {

            @Override
            protected String getItemId(FcPlanActivity item) {
                // The id is the plan position alone, so all activities of one plan share an id.
                return item.getPlanPos().toString();
            }

            @Override
            protected String[] prepareData(FcPlanActivity el) {
                // The eight cells follow the column order set below. Missing numbers become null
                // cells, not the text "null".
                return new String[]{
                        el.getActivityCd(),
                        el.getUnitCd(),
                        el.getRelevantActFl(),
                        el.getActAmnt() != null ? el.getActAmnt().toString() : null,
                        el.getCostAmnt() != null ? el.getCostAmnt().toString() : null,
                        el.getDiffCd(),
                        el.getExpFactorPerc() != null ? el.getExpFactorPerc().toString() : null,
                        el.getPlanInfo()
                };
            }
        };

        // Headers and widths in the same order as the cells from prepareData; changing one list
        // means changing the other.
        mActivitiesAdapter.setColumns(new TableGridView.TableGridColumn[]{
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_cd), 120),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_unit), 50),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_relevant), 50),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_amnt), 60),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_cost), 60),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_diff), 60),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_fact), 70),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_info), 60),
        });

        return layout;
    }
    @Override
    public void onPlanProjectSelectionChanged(List<String> selectedPlans, HashMap<String,Integer> selectedColors, boolean immediately) {
        mSelectedPlanProjects = selectedPlans;
        // Colors are applied right away, even when the query itself is delayed.
        mActivitiesGrid.setSelectedColors(selectedColors);
        // Each call cancels any pending run before posting, so rapid changes merge into one query.
        // Example: non-immediate changes at 0 ms and 300 ms leave a single query at 800 ms, using
        // the second selection.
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
        // The fragment registers first and then reads the parent's current selection, so it starts
        // from the present state and receives later changes.
        mPlanProject.addPlanProjectSelectionChangedListener(this);
        mSelectedPlanProjects = mPlanProject.getSelectedPlanProjects();
        mActivitiesGrid.setSelectedColors(mPlanProject.getSelectedColors());
        // An empty selection starts no query, so the table keeps the rows it last showed.
        if(mSelectedPlanProjects.size()>0) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so a paused fragment receives no selection
        // callbacks.
        mPlanProject.removePlanProjectSelectionChangedListener(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView sets mForestInfo, and then nothing is touched.
        // Leaving the page always hides the indicator; coming back shows it only while a query is
        // still running.
        if (mForestInfo != null) {
            if (isVisibleToUser && mSearchRunning) {
                mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
            } else {
                mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    @SuppressLint("NewApi")
    private void requestActivitiesData() {
        mSearchRunning = true;
        // Captured for the task below. Example: if requests 3 and 4 start back to back, task 3
        // finishes when mSearchGeneration is already 4 and returns without touching the table.
        final int generation = ++mSearchGeneration;
        if(getUserVisibleHint())
            mForestInfo.setSupportProgressBarIndeterminateVisibility(true);

        // Snapshot taken on the main thread, so the background query does not read a list that a
        // later selection change replaces.
        final List<String> selectedPlanProjects = new ArrayList<String>(mSelectedPlanProjects);
        AsyncTask<Void, Void, List<FcPlanActivity>> requestActivities = new AsyncTask<Void, Void, List<FcPlanActivity>>() {
            @Override
            protected List<FcPlanActivity> doInBackground(Void... unused) {
                List<FcPlanActivity> activityInfo = null;

                try {
                    // first argument binds info_type_cd, the rest bind the selected plan positions
                    String queryIn = "";
                    // Example: selection [A, B, C] builds queryIn "?,?,?" and a queryArgs array of
                    // length 4. It holds the info type first, then A, B and C, matching the
                    // placeholder order in the SQL (join condition before IN).
                    String[] queryArgs = new String[selectedPlanProjects.size() + 1];
                    queryArgs[0] = "IL AKORD";
                    for (int i = 0; i < selectedPlanProjects.size(); i++) {
                        queryIn += "?";
                        queryArgs[i + 1] = selectedPlanProjects.get(i);
                        if(i < (selectedPlanProjects.size()-1)) {
                            queryIn += ",";
                        }
                    }

                    // The LEFT JOIN keeps activities that have no matching info row; their info
                    // column comes back null. Ordering by plan first keeps each plan's activities
                    // together.
                    String query = "SELECT " +
                        "fc_plan_activity.plan_pos," +
                        "fc_plan_activity.int_num," +
                        "fc_plan_activity.activity_cd," +
                        "fc_plan_activity.unit_cd," +
                        "fc_plan_activity.relevant_act_fl," +
                        "fc_plan_activity.tag_act_fl," +
                        "fc_plan_activity.act_amnt," +
                        "fc_plan_activity.cost_amnt," +
                        "fc_plan_activity.diff_cd," +
                        "fc_plan_activity.exp_factor_perc," +
                        "fc_plan_info.info " +
                        "FROM fc_plan_activity " +
                        "LEFT JOIN fc_plan_info ON " +
                        "fc_plan_activity.plan_pos=fc_plan_info.plan_pos " +
                        "AND fc_plan_activity.int_num=fc_plan_info.subsys_int_num " +
                        "AND fc_plan_info.info_type_cd=? " +
                        "WHERE fc_plan_activity.plan_pos IN(" + queryIn + ") " +
                        "ORDER BY fc_plan_activity.plan_pos,fc_plan_activity.activity_cd,fc_plan_activity.unit_cd,fc_plan_activity.relevant_act_fl,fc_plan_activity.tag_act_fl";


                    Dao<FcPlanActivity, Long> dao = mForestInfo.getDb().getDao(FcPlanActivity.class);
                    GenericRawResults<FcPlanActivity> results = dao.queryRaw(query,
                            new RawRowMapper<FcPlanActivity>() {
                                @Override
                                public FcPlanActivity mapRow(String[] columnNames, String[] resultColumns) {
                                    FcPlanActivity s = new FcPlanActivity();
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
                                    s.setPlanInfo(resultColumns[10]);
                                    return s;
                                }
                            }, queryArgs
                    );
                    activityInfo = results.getResults();
                } catch (SQLException e) {
                    // A query failure is rethrown unchecked on the background thread instead of
                    // being returned as an empty list.
                    throw new RuntimeException("Database query error", e);
                }

                return activityInfo;
            }

            @Override
            protected void onPostExecute(List<FcPlanActivity> planActivities) {
                // Runs on the UI thread. Stale results are dropped, and mSearchRunning stays true
                // because a newer query is still pending.
                if (generation != mSearchGeneration) return;
                // Clearing first replaces the previous selection's rows instead of appending to
                // them.
                mActivitiesAdapter.clear();
                for(int i=0; i<planActivities.size(); i++){
                    mActivitiesAdapter.add(planActivities.get(i));
                }
                mSearchRunning = false;

                if(getUserVisibleHint())
                    mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
            }
        };

        // executeOnExecutor exists from API 11, hence the guard and the NewApi suppression; from
        // there on the task runs on the thread pool executor.
        if (Build.VERSION.SDK_INT >= 11) {
            requestActivities.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            requestActivities.execute();
        }
    }

}
