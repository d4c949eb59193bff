/*
 * Builds a plan-project search form with a year field and its operator, a plan type field and a
 * measure group field. It fills their dropdowns from the activity's data database in background
 * tasks and runs the final search. The dropdowns cascade: a year result starts a type query and a
 * type result starts a group query, and the text watchers added in onViewStateRestored restart
 * that chain whenever the year or type text changes. Every query joins f_arodes to
 * fc_object_measures on arodes_int_num = object_ref, so only values tied to an f_arodes row are
 * offered or matched.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FcObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class PlanProjectFragment extends Fragment implements SearchFragment {
    private static final String TAG = PlanProjectFragment.class.getSimpleName();
    /**
     * Host activity, cast once in onCreateView. Every background task uses it to reach the
     * database, onResume uses its action bar, and search results are handed back to it.
     */
    private ForestInfoSearchActivity mForestInfoSearch;
    /**
     * Comparison operator applied to the year in requestSearchResult. The type and group fields
     * have no operator.
     */
    private InstantAutoComplete mYearOperator;
    private ClearableInstantAutoComplete mYear;
    private ArrayAdapter<String> mYearAdapter;
    private ClearableInstantAutoComplete mType;
    private ArrayAdapter<String> mTypeAdapter;
    private ClearableInstantAutoComplete mGroup;
    private ArrayAdapter<String> mGroupAdapter;
    /**
     * Label passed with the result rows to createSearchResult.
     */
    private String mResultSourceDesc;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // With no container no view is inflated and every field below stays null.
        if (container != null) {
            mForestInfoSearch = (ForestInfoSearchActivity) this.getActivity();
            view = layoutInflater.inflate(R.layout.forestinfo_search_planproject, container, false);

            ArrayAdapter<CharSequence> operatorAdapter =
                    ArrayAdapter.createFromResource(
                            mForestInfoSearch,
                            R.array.forestinfo_search_operators,
                            R.layout.forestinfo_dropdown_item_operators);

            mYearOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_planproject_year_operator);
            mYearOperator.setAdapter(operatorAdapter);
            // Preselects the first operator from the resource array, so the year condition always
            // has an operator.
            mYearOperator.setText(operatorAdapter.getItem(0));

            mYear = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_planproject_year);
            // Each adapter starts empty and is filled only in the onPostExecute of its request
            // method, which runs on the main thread.
            mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mYear.setAdapter(mYearAdapter);

            mType = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_planproject_type);
            mTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mType.setAdapter(mTypeAdapter);

            mGroup = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_planproject_group);
            mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mGroup.setAdapter(mGroupAdapter);

            mResultSourceDesc = getString(R.string.forestinfo_search_planproject_result_desc);
        }
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Watchers are attached here because this callback runs after the views have restored
        // their saved text, so the restored text does not fire them.
        mYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any year edit reloads the type list, and that reload then reloads the group
                // list.
                requestTypeData();
            }
        });

        mType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                requestGroupData();
            }
        });

        // The year request ends by calling requestTypeData, so the type and group requests below
        // run alongside that chain when restored text is present.
        requestYearData();

        if (mYear.getText().length() > 0) {
            // Loads types for a restored year without waiting for the year list.
            requestTypeData();
        }

        if (mType.getText().length() > 0) {
            requestGroupData();
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume, so returning to this fragment puts its icon and title back on the
        // activity's bar.
        ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_plan_project);
        actionBar.setTitle(getString(R.string.forestinfo_planproject_title));
    }

    /**
     * executeOnExecutor only exists from API 11, and the SDK_INT check below guards that call.
     */
    @SuppressLint("NewApi")
    private void requestYearData() {
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    Dao<FcObjectMeasures, Long> fcObjectMeasuresDao = mForestInfoSearch.getDataDb()
                            .getDao(FcObjectMeasures.class);
                    StringBuilder queryString = new StringBuilder();

                    // GROUP BY makes each plan year appear once, and DESC puts the newest year
                    // first.
                    queryString.append("SELECT plan_year");
                    queryString.append(" FROM f_arodes,fc_object_measures");
                    queryString.append(" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref");
                    queryString.append(" GROUP BY plan_year");
                    queryString.append(" ORDER BY plan_year DESC");
                    return fcObjectMeasuresDao.queryRaw(queryString.toString()).getResults();
                } catch (SQLException e) {
                    // Rethrown unchecked on the worker thread, so onPostExecute does not run for a
                    // failed query.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if (result != null) {
                    // With no years, the field is cleared and disabled so no stale year remains in
                    // the search.
                    if (result.isEmpty()) {
                        mYear.setText("");
                        mYear.setEnabled(false);
                    } else {
                        mYear.setEnabled(true);
                        // Results are ordered by plan_year DESC, so the first row is the latest
                        // year, which becomes the default selection when no year is set.
                        if (mYear.getText().length() == 0) {
                            // This setText also fires the year watcher, which starts another
                            // requestTypeData.
                            mYear.setText(result.get(0)[0]);
                        }
                        // Rows with a null plan_year are skipped, so the dropdown lists only real
                        // years.
                        for (String[] values : result) {
                            if (values[0] != null) {
                                mYearAdapter.add(values[0]);
                            }
                        }
                    }
                }
                // Called even when no years were found, so the type and group lists are rebuilt
                // against the current year text.
                requestTypeData();
            }
        };

        // From API 11, execute() runs tasks one after another, and the thread pool lets these
        // lookups run in parallel. Older versions only have execute().
        if (Build.VERSION.SDK_INT >= 11) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestTypeData() {
        // Read on the main thread before the task starts. Double quotes are removed because the
        // value is placed inside a double-quoted SQL literal, so "20"15 becomes 2015 and cannot
        // end the literal early.
        final String year = mYear.getText().toString().replace("\"", "");
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    Dao<FcObjectMeasures, Long> fcObjectMeasuresDao = mForestInfoSearch.getDataDb()
                            .getDao(FcObjectMeasures.class);
                    StringBuilder queryString = new StringBuilder();

                    queryString.append("SELECT plan_type_cd");
                    queryString.append(" FROM f_arodes,fc_object_measures");
                    queryString.append(" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref");
                    // An empty year leaves out the condition, so types from all years are offered.
                    if (year.length() > 0) {
                        queryString.append(" AND fc_object_measures.plan_year=\"")
                                .append(year).append("\"");
                    }
                    queryString.append(" GROUP BY plan_type_cd");
                    // GROUP BY removes duplicate type codes and ASC sorts them.
                    queryString.append(" ORDER BY plan_type_cd ASC");
                    return fcObjectMeasuresDao.queryRaw(queryString.toString()).getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                // Cleared first so a new year replaces the previous year's types instead of adding
                // to them.
                mTypeAdapter.clear();
                if (result != null) {
                    if (result.isEmpty()) {
                        mType.setText("");
                        // Disabling an empty list also clears its text, so requestGroupData below
                        // filters on no type.
                        mType.setEnabled(false);
                    } else {
                        mType.setEnabled(true);
                        for (String[] values : result) {
                            if (values[0] != null) {
                                mTypeAdapter.add(values[0]);
                            }
                        }
                    }
                }
                // Always chained so the group list tracks the type list that was just rebuilt.
                requestGroupData();
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestGroupData() {
        // Both values are read on the main thread with quotes stripped, as in requestTypeData.
        // Later edits do not change a query that has already started.
        final String year = mYear.getText().toString().replace("\"", "");
        final String planType = mType.getText().toString().replace("\"", "");
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    Dao<FcObjectMeasures, Long> fcObjectMeasuresDao = mForestInfoSearch.getDataDb()
                            .getDao(FcObjectMeasures.class);
                    StringBuilder queryString = new StringBuilder();

                    queryString.append("SELECT measure_cd");
                    queryString.append(" FROM f_arodes,fc_object_measures");
                    queryString.append(" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref");
                    // Each filter is optional. With year 2015 and an empty type, only the
                    // plan_year="2015" condition is added.
                    if (year.length() > 0) {
                        queryString.append(" AND fc_object_measures.plan_year=\"")
                                .append(year).append("\"");
                    }
                    if (planType.length() > 0) {
                        queryString.append(" AND fc_object_measures.plan_type_cd=\"")
                                .append(planType).append("\"");
                    }
                    // GROUP BY makes each measure code appear once.
                    queryString.append(" GROUP BY measure_cd");
                    queryString.append(" ORDER BY measure_cd ASC");
                    return fcObjectMeasuresDao.queryRaw(queryString.toString()).getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                // The old group entries are dropped so codes from an earlier year or type do not
                // remain.
                mGroupAdapter.clear();
                if (result != null) {
                    if (result.isEmpty()) {
                        mGroup.setText("");
                        // The measure group field is disabled when the year and type leave no
                        // codes to choose.
                        mGroup.setEnabled(false);
                    } else {
                        mGroup.setEnabled(true);
                        for (String[] values : result) {
                            if (values[0] != null) {
                                mGroupAdapter.add(values[0]);
                            }
                        }
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void requestSearchResult() {
        // The year condition is built from the field plus its operator, and type and group from
        // their fields alone. Each string is appended directly after a column name below, so it
        // must hold its own comparison. An empty string adds no condition.
        final String year = SearchHelper.prepareCondition(mYear, mYearOperator);
        final String type = SearchHelper.prepareCondition(mType);
        final String group = SearchHelper.prepareCondition(mGroup);
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Queried through the FArodes DAO because the rows returned are arodes
                    // numbers. queryRaw returns each row as a String array of column values.
                    Dao<FArodes, Long> fArodesDao = mForestInfoSearch.getDataDb().getDao(FArodes.class);
                    StringBuilder queryString = new StringBuilder();

                    queryString.append("SELECT f_arodes.arodes_int_num");
                    queryString.append(" FROM f_arodes,fc_object_measures");
                    queryString.append(" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref");
                    // Filters are combined with AND, so each filled field narrows the result. With
                    // all fields empty, every f_arodes row that has any measure matches.
                    if (year.length() > 0) {
                        queryString.append(" AND fc_object_measures.plan_year").append(year);
                    }
                    if (type.length() > 0) {
                        queryString.append(" AND fc_object_measures.plan_type_cd").append(type);
                    }
                    if (group.length() > 0) {
                        queryString.append(" AND fc_object_measures.measure_cd").append(group);
                    }
                    // One row per arodes, even when several of its measures match.
                    queryString.append(" GROUP BY f_arodes.arodes_int_num");
                    // The full SQL is logged at debug level so the built conditions can be
                    // checked.
                    Log.d(TAG, "SQL: " + queryString.toString());
                    return fArodesDao.queryRaw(queryString.toString()).getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                // Results go to the activity together with this fragment's label. A null result
                // delivers nothing.
                if (result != null) {
                    mForestInfoSearch.createSearchResult(result, mResultSourceDesc);
                }
            }
        };

        Log.d(TAG, "Searching plan project results");
        if (Build.VERSION.SDK_INT >= 11) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }
}
