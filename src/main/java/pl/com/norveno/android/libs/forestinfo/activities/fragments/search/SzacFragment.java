/*
 * Builds a search form for AcLok rows whose autocomplete fields are filled from the database. The
 * distinct lesn and rok values are loaded when view state is restored. The gr_czynn list is
 * reloaded whenever the lesn or year text changes, and again once the years arrive. Each query
 * runs in an AsyncTask on the host ForestInfoSearchActivity's database, and its rows are applied
 * to the adapters in onPostExecute on the UI thread. requestSearchResult reads every field, ANDs
 * the non-empty ones into one WHERE clause and hands the object_ref rows to the activity;
 * onCreateView must run first because it sets the activity reference, views and adapters that
 * every other method uses.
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
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Fragment wyszukiwarki dla szacunków AcLok.
 */
public class SzacFragment extends Fragment implements SearchFragment {

    private static final String TAG = SzacFragment.class.getSimpleName();
    /**
     * Host activity; it supplies the database, the action bar and the createSearchResult sink, and
     * is set only when a view is actually inflated.
     */
    private ForestInfoSearchActivity mForestInfoSearch;
    private ClearableInstantAutoComplete mType;
    private ArrayAdapter<CharSequence> mTypeAdapter;
    private ClearableInstantAutoComplete mLesn;
    private ArrayAdapter<String> mLesnAdapter;
    /**
     * Operator picker for the year condition; unlike the other fields it is not clearable and
     * starts on the first operator.
     */
    private InstantAutoComplete mYearOperator;
    private ArrayAdapter<CharSequence> mOperatorAdapter;
    private ClearableInstantAutoComplete mYear;
    private ArrayAdapter<String> mYearAdapter;
    private ClearableInstantAutoComplete mGroup;
    private ArrayAdapter<String> mGroupAdapter;
    /**
     * Maps the text shown in the type field to the code stored in the typ_szac column; any text
     * that is not a key (including empty) yields null, which means no type filter.
     */
    private HashMap<String, String> mSzacTypes = new HashMap<String, String>();
    /**
     * Description handed to the activity together with the search result rows.
     */
    private String mResultSourceDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        // With a null container nothing is inflated, null is returned and all view fields keep
        // their previous values.
        if (container != null) {
            mForestInfoSearch = (ForestInfoSearchActivity) getActivity();

            // The map is a field that outlives the view, so it is cleared before refilling to keep
            // exactly these three entries.
            mSzacTypes.clear();
            mSzacTypes.put("Sztuki", "S");
            mSzacTypes.put("Masy", "M");
            // Keys must equal the type field's text exactly, or the lookup falls back to null.
            mSzacTypes.put("Por\u00f3w.", "Z");
            
            rootView = inflater.inflate(R.layout.forestinfo_search_szac, container, false);
            mOperatorAdapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators,
                    R.layout.forestinfo_dropdown_item_operators);
            
            mLesn = (ClearableInstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_szac_lesn);
            // Starts empty; requestLesnData fills it asynchronously.
            mLesnAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                    new ArrayList<String>());
            mLesn.setAdapter(mLesnAdapter);

            mYearOperator = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_szac_year_operator);
            mYearOperator.setAdapter(mOperatorAdapter);
            // Preselects the first operator from the operators array so the year condition has an
            // operator before the user picks one.
            mYearOperator.setText(mOperatorAdapter.getItem(0));

            mYear = (ClearableInstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_szac_year);
            mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                    new ArrayList<String>());
            mYear.setAdapter(mYearAdapter);

            mType = (ClearableInstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_szac_type);
            mTypeAdapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_szac_types,
                    R.layout.forestinfo_dropdown_item);
            mType.setAdapter(mTypeAdapter);

            mGroup = (ClearableInstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_szac_group);
            mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                    new ArrayList<String>());
            mGroup.setAdapter(mGroupAdapter);
            
            mResultSourceDesc = getString(R.string.forestinfo_search_szac_result_desc);
        }
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Listeners are attached here, after the saved text has been put back into the fields, so
        // restoration itself does not fire them; the check below covers that case.
        mLesn.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including each keystroke, starts a new group query.
                requestGroupData();
            }
        });
        mYear.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                requestGroupData();
            }
        });

        // On Honeycomb and later these two queries run in parallel, so either may finish first.
        requestLesnData();
        requestYearData();
        
        // init group if search parameters has been restored
        if (mLesn.getText().length() > 0 || mYear.getText().length() > 0) {
            requestGroupData();
        }

        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Local variable despite its field-style name.
        ActionBar mActionBar = mForestInfoSearch.getSupportActionBar();
        mActionBar.setIcon(R.drawable.forestinfo_icon_szac);
        mActionBar.setTitle(getString(R.string.forestinfo_szac_title));
    }

    @SuppressLint("NewApi")
    private void requestLesnData() {
        AsyncTask<Void, Void, List<String[]>> queryAsyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // DISTINCT over one column returns one String[] per value, holding that value
                    // at index 0, sorted ascending.
                    List<String[]> result = mForestInfoSearch
                            .getDataDb()
                            .getDao(AcLok.class)
                            .queryBuilder()
                            .selectRaw("DISTINCT lesn")
                            .orderBy("lesn", true)
                            .queryRaw()
                            .getResults();
                    return result;
                } catch (SQLException e) {
                    // doInBackground cannot throw a checked exception, so it is wrapped; it is
                    // thrown on the worker thread and onPostExecute is not called.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                // No values means the field is emptied and disabled so nothing can be chosen from
                // an empty list.
                if (result != null) {
                    if (result.isEmpty()) {
                        mLesn.setText("");
                        mLesn.setEnabled(false);
                    } else {
                        mLesn.setEnabled(true);
                        for (String[] value : result) {
                            // Rows whose column is NULL are skipped rather than shown as blank
                            // entries.
                            if (value[0] != null) {
                                mLesnAdapter.add(value[0]);
                            }
                        }
                    }
                }
            }
            
        };
        
        // From Honeycomb on, execute() runs tasks one at a time on a single serial executor; the
        // thread pool lets this query run alongside the others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            queryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            queryAsyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestYearData() {
        AsyncTask<Void, Void, List<String[]>> queryAsyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Sorted descending, so the highest rok appears first.
                    List<String[]> result = mForestInfoSearch
                            .getDataDb()
                            .getDao(AcLok.class)
                            .queryBuilder()
                            .selectRaw("DISTINCT rok")
                            .orderBy("rok", false)
                            .queryRaw()
                            .getResults();
                    return result;
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if (result != null) {
                    if (result.isEmpty()) {
                        mYear.setText("");
                        mYear.setEnabled(false);
                    } else {
                        mYear.setEnabled(true);
                        for (String[] value : result) {
                            if (value[0] != null) {
                                mYearAdapter.add(value[0]);
                            }
                        }
                    }
                }
                
                // refresh group list once the years are loaded
                requestGroupData();
            }
            
        };
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            queryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            queryAsyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestGroupData() {
        // Field values are read here on the UI thread, since the views must not be touched from
        // the background task.
        final String searchYear = mYear.getText().toString();
        // For example, the text "Masy" gives "M", while an empty or unknown text gives null and
        // skips the type clause.
        final String searchType = mSzacTypes.get(mType.getText().toString());
        
        AsyncTask<Void, Void, List<String[]>> queryAsyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // raw("1") is an always-true first clause, so the query stays valid as "WHERE
                    // 1" when no filter is set.
                    Where<AcLok, ?> where = mForestInfoSearch
                            .getDataDb()
                            .getDao(AcLok.class)
                            .queryBuilder()
                            .selectRaw("DISTINCT gr_czynn")
                            .orderBy("gr_czynn", true)
                            .where()
                            .raw("1");
                    
                    // Counts the clauses pushed onto the Where, starting at 1 for the raw clause.
                    int clauseCount = 1;
                    if (searchYear.length() > 0) {
                        where.eq("rok", searchYear);
                        clauseCount += 1;
                    }
                    if (searchType != null) {
                        where.eq("typ_szac", searchType);
                        clauseCount += 1;
                    }
                    // and(n) joins the last n clauses; for year "2010" and type "Masy",
                    // clauseCount is 3 and the condition becomes 1 AND rok = '2010' AND typ_szac =
                    // 'M'.
                    if (clauseCount > 1) {
                        where.and(clauseCount);
                    }
                    List<String[]> result = where.queryRaw().getResults();
                    
                    return result;
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                // The group list is rebuilt on every change, so old entries are removed first,
                // unlike the lesn and year lists, which are only appended to.
                mGroupAdapter.clear();
                if (result != null) {
                    if (result.isEmpty()) {
                        mGroup.setText("");
                        mGroup.setEnabled(false);
                    } else {
                        mGroup.setEnabled(true);
                        for (String[] value : result) {
                            if (value[0] != null) {
                                mGroupAdapter.add(value[0]);
                            }
                        }
                    }
                }
            }
            
        };
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            queryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            queryAsyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void requestSearchResult() {
        // All inputs are captured on the UI thread before the task starts.
        final String lesn = mLesn.getText().toString();
        // SearchHelper builds the year value from the year field together with the selected
        // operator.
        final String year = SearchHelper.prepareCondition(mYear, mYearOperator);
        final String type = mSzacTypes.get(mType.getText().toString());
        final String group = mGroup.getText().toString();
        
        AsyncTask<Void, Void, List<String[]>> queryAsyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Selects object_ref grouped by gr_czynn, so the result holds one row per
                    // group that matches the filters.
                    Where<AcLok, ?> where = mForestInfoSearch
                            .getDataDb()
                            .getDao(AcLok.class)
                            .queryBuilder()
                            .selectColumns("object_ref")
                            .groupBy("gr_czynn")
                            .where()
                            .raw("1");
                    
                    int clauseCount = 1;
                    if (lesn.length() > 0) {
                        where.eq("lesn", lesn);
                        clauseCount += 1;
                    }
                    if (year.length() > 0) {
                        where.eq("rok", year);
                        clauseCount += 1;
                    }
                    if (type != null) {
                        where.eq("typ_szac", type);
                        clauseCount += 1;
                    }
                    if (group.length() > 0) {
                        where.eq("gr_czynn", group);
                        clauseCount += 1;
                    }
                    // With all four fields set, clauseCount is 5 and every filter is ANDed with
                    // the raw clause.
                    if (clauseCount > 1) {
                        where.and(clauseCount);
                    }
                    
                    // getStatement renders the final SQL for the debug log.
                    Log.d(TAG, "SQL: " + where.getStatement());
                    List<String[]> result = where.queryRaw().getResults();
                    return result;
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if (result != null) {
                    // The activity receives the raw rows, each with object_ref at index 0, along
                    // with the description cached in onCreateView.
                    mForestInfoSearch.createSearchResult(result, mResultSourceDesc);
                }
            }
            
        };
        
        Log.d(TAG, "Searching szac results");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            queryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            queryAsyncTask.execute();
        }
    }

}
