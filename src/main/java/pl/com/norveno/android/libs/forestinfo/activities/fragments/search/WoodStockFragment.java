/*
 * Backs a wood stock search form with four cascading pick lists and builds the final search from
 * it. The species, assortment, article and position-year lists are each filled by a background
 * query on the CWoodPos table, filtered by whatever the earlier fields hold. Each of the first
 * three loads ends by starting the next level, so one species load refreshes all four lists in
 * order. Text watchers on the first three fields restart that chain from the level below the
 * edited field. requestSearchResult reads every field, builds a raw SQL join over four tables and
 * hands the matching arodes_int_num rows to the host activity. All view and adapter fields are set
 * in onCreateView, so every other method depends on it having run with a non-null container.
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
import android.widget.EditText;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.ActionBar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.DatePicker;

/**
 * requestSearchResult overrides the SearchFragment method and is the only part that produces
 * search results; everything else keeps the pick lists consistent with each other.
 */
public class WoodStockFragment extends Fragment implements SearchFragment {
    private final static String TAG = WoodStockFragment.class.getSimpleName();
    /**
     * Host activity, cast from getActivity() in onCreateView; it supplies the database, the action
     * bar and the result display.
     */
    private ForestInfoSearchActivity mForestInfoSearch;
    private RadioGroup mStatusGroup;
    private DatePicker mDateFrom;
    private DatePicker mDateTo;
    /**
     * Each auto-complete field is paired with its own adapter, which only the matching request
     * method fills.
     */
    private ClearableInstantAutoComplete mSpecies;
    private ArrayAdapter<String> mSpeciesAdapter;
    private ClearableInstantAutoComplete mAssort;
    private ArrayAdapter<String> mAssortAdapter;
    private ClearableInstantAutoComplete mArticle;
    private ArrayAdapter<String> mArticleAdapter;
    private ClearableInstantAutoComplete mPosYear;
    private ArrayAdapter<String> mPosYearAdapter;
    private EditText mPosSub;
    /**
     * Label handed to createSearchResult along with each result list; it is resolved once in
     * onCreateView.
     */
    private String mResultSourceDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View searchView = null;

        // Without a container there is nothing to attach the form to, so no view is built and none
        // of the fields below are set.
        if (container == null) {
            return null;
        }
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();

        searchView = inflater.inflate(R.layout.forestinfo_search_woodstock, container, false);
        mStatusGroup = (RadioGroup) searchView.findViewById(R.id.forestinfo_search_woodstock_status_group);
        mDateFrom = (DatePicker) searchView.findViewById(R.id.forestinfo_search_woodstock_date_from);
        mDateTo = (DatePicker) searchView.findViewById(R.id.forestinfo_search_woodstock_date_to);
        mSpecies = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_woodstock_species);
        // Adapters start with empty lists; the request methods fill them once their background
        // query returns.
        mSpeciesAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mSpecies.setAdapter(mSpeciesAdapter);
        mAssort = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_woodstock_assort);
        mAssortAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mAssort.setAdapter(mAssortAdapter);
        mArticle = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_woodstock_article);
        mArticleAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mArticle.setAdapter(mArticleAdapter);
        mPosYear = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_woodstock_pos_year);
        mPosYearAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mPosYear.setAdapter(mPosYearAdapter);
        mPosSub = (EditText) searchView.findViewById(R.id.forestinfo_search_woodstock_pos_sub);

        mResultSourceDesc = getString(R.string.forestinfo_search_woodstock_result_desc);

        return searchView;
    }

    /**
     * The watchers are added here, after the framework has put back any saved field text, so
     * restoring that text does not fire them. The explicit calls below then refresh each level
     * whose parent field already holds text.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        mSpecies.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the species field, including clearing it, reloads assortments and,
                // through their chain, articles and position years.
                requestAssortData();
            }
        });
        mAssort.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                requestArticleData();
            }
        });
        mArticle.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                requestPosYearData();
            }
        });

        // requestSpeciesData ends by calling requestAssortData itself, so each conditional call
        // below adds another refresh on top of that chain.
        requestSpeciesData();
        if (mSpecies.getText().length() > 0) {
            requestAssortData();
        }
        if (mAssort.getText().length() > 0) {
            requestArticleData();
        }
        if (mArticle.getText().length() > 0) {
            requestPosYearData();
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the action bar shows this form's icon and title each time the
        // fragment comes back to the front.
        final ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_wood_stock);
        actionBar.setTitle(getString(R.string.forestinfo_woodstock_title));
    }

    /**
     * Loads every distinct species_cd in ascending order with no filter, adds each non-null value
     * to the species adapter, then starts the assortment load.
     */
    @SuppressLint("NewApi")
    private void requestSpeciesData() {
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    QueryBuilder<CWoodPos, ?> query = mForestInfoSearch.getDataDb().getDao(CWoodPos.class).queryBuilder();
                    // Grouping on the single selected column gives one row per distinct code;
                    // queryRaw returns each row as a String array whose index 0 holds that code.
                    return query.selectColumns("species_cd").orderBy("species_cd", true).groupBy("species_cd").queryRaw().getResults();
                } catch (SQLException e) {
                    // doInBackground cannot declare SQLException, so the error is rethrown
                    // unchecked on the worker thread.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> searchResult) {
                if (searchResult != null) {
                    Log.d(TAG, "Found " + searchResult.size() + " species");
                    // With no rows the field is cleared and disabled; setText("") also fires the
                    // field's text watcher, which requests assortments again.
                    if (searchResult.isEmpty()) {
                        mSpecies.setText("");
                        mSpecies.setEnabled(false);
                    } else {
                        mSpecies.setEnabled(true);
                        for (String[] value : searchResult) {
                            // Rows where the column is NULL come back as a null entry and are
                            // skipped, so the list holds only real codes.
                            if (value[0] != null) {
                                mSpeciesAdapter.add(value[0]);
                            }
                        }
                    }
                }
                // Called whether or not anything was found, so the lower lists are always
                // refreshed after the species load.
                requestAssortData();
            }
        };
        Log.d(TAG, "Searching species");
        // executeOnExecutor exists only from Honeycomb on, hence the version check and the lint
        // suppression; the pool executor lets these tasks run side by side, while older versions
        // fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestAssortData() {
        // The field text is read here on the UI thread before the task starts, because
        // doInBackground runs on a worker thread and must not touch views.
        final String speciesCd = mSpecies.getText().toString();
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    QueryBuilder<CWoodPos, ?> query = mForestInfoSearch.getDataDb().getDao(CWoodPos.class).queryBuilder()
                            .selectColumns("assort_cd").orderBy("assort_cd", true).groupBy("assort_cd");
                    List<String[]> out;
                    // A blank species means no filter: an empty field lists every assortment, a
                    // filled one lists only those rows with that exact species_cd.
                    if (speciesCd.length() > 0) {
                        out = query.where().eq("species_cd", speciesCd).queryRaw().getResults();
                    } else {
                        out = query.queryRaw().getResults();
                    }
                    return out;
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> searchResult) {
                // Cleared first so the list shows only the latest query's values.
                mAssortAdapter.clear();
                if (searchResult != null) {
                    Log.d(TAG, "Found " + searchResult.size() + " assorts");
                    if (searchResult.isEmpty()) {
                        mAssort.setText("");
                        mAssort.setEnabled(false);
                    } else {
                        mAssort.setEnabled(true);
                        for (String[] value : searchResult) {
                            if (value[0] != null) {
                                mAssortAdapter.add(value[0]);
                            }
                        }
                    }
                }
                // Continues the chain to articles with the assortment field as it now stands.
                requestArticleData();
            }
        };
        Log.d(TAG, "Searching assorts");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestArticleData() {
        final String speciesCd = mSpecies.getText().toString();
        final String assortCd = mAssort.getText().toString();
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // raw("1") seeds the WHERE with an always-true clause, so the query stays
                    // valid when neither filter is set.
                    Where<CWoodPos, ?> where = mForestInfoSearch.getDataDb().getDao(CWoodPos.class).queryBuilder()
                            .selectColumns("art_nr").orderBy("art_nr", true).groupBy("art_nr").where().raw("1");
                    // c counts the clauses pushed onto the Where, starting at 1 for the seed.
                    int c = 1;
                    if (speciesCd.length() > 0) {
                        where.eq("species_cd", speciesCd);
                        c++;
                    }
                    if (assortCd.length() > 0) {
                        where.eq("assort_cd", assortCd);
                        c++;
                    }
                    // and(c) joins the last c clauses with AND; with species and assortment both
                    // set, c is 3 and the filter becomes 1 AND species_cd = value AND assort_cd =
                    // value. With c equal to 1 the lone seed clause is used as it is.
                    if (c > 1) {
                        where.and(c);
                    }
                    return where.queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> searchResult) {
                mArticleAdapter.clear();
                if (searchResult != null) {
                    Log.d(TAG, "Found " + searchResult.size() + " articles");
                    if (searchResult.isEmpty()) {
                        mArticle.setText("");
                        mArticle.setEnabled(false);
                    } else {
                        mArticle.setEnabled(true);
                        for (String[] value : searchResult) {
                            if (value[0] != null) {
                                mArticleAdapter.add(value[0]);
                            }
                        }
                    }
                }
                // Last link of the chain: position years are refreshed from the article field's
                // current text.
                requestPosYearData();
            }
        };
        Log.d(TAG, "Searching articles");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Lists distinct two-character prefixes of sub_stock_nr under up to three filters. This ends
     * the chain: nothing is requested after its result, and mPosYear has no text watcher.
     */
    @SuppressLint("NewApi")
    private void requestPosYearData() {
        final String speciesCd = mSpecies.getText().toString();
        final String assortCd = mAssort.getText().toString();
        final String articleNr = mArticle.getText().toString();
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // SUBSTR is 1-based, so SUBSTR(sub_stock_nr,1,2) takes the first two
                    // characters, turning 12345678 into 12; grouping and ordering by the alias yy
                    // gives each prefix once, ascending.
                    Where<CWoodPos, ?> where = mForestInfoSearch.getDataDb().getDao(CWoodPos.class).queryBuilder().selectRaw("SUBSTR(sub_stock_nr,1,2) AS yy")
                            .orderByRaw("yy ASC").groupByRaw("yy")
                            .where().raw("1");
                    int c = 1;
                    if (speciesCd.length() > 0) {
                        where.eq("species_cd", speciesCd);
                        c++;
                    }
                    if (assortCd.length() > 0) {
                        where.eq("assort_cd", assortCd);
                        c++;
                    }
                    if (articleNr.length() > 0) {
                        where.eq("art_nr", articleNr);
                        c++;
                    }
                    // Same clause counting as for articles, here up to c = 4 when all three fields
                    // are filled.
                    if (c > 1) {
                        where.and(c);
                    }
                    return where.queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> searchResult) {
                mPosYearAdapter.clear();
                if (searchResult != null) {
                    Log.d(TAG, "Found " + searchResult.size() + " pos years");
                    if (searchResult.isEmpty()) {
                        mPosYear.setText("");
                        mPosYear.setEnabled(false);
                    } else {
                        mPosYear.setEnabled(true);
                        for (String[] value : searchResult) {
                            if (value[0] != null) {
                                mPosYearAdapter.add(value[0]);
                            }
                        }
                    }
                }
            }
        };
        Log.d(TAG, "Searching pos years");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Snapshots every form value on the UI thread, then builds and runs the search query in the
     * background and passes the matching rows to createSearchResult.
     */
    @SuppressLint("NewApi")
    @Override
    public void requestSearchResult() {
        // True only when the stock radio button is the checked one; any other choice, or none,
        // leaves the quantities unfiltered.
        final boolean inStock = (mStatusGroup.getCheckedRadioButtonId() == R.id.forestinfo_search_woodstock_status_stock);
        // Double quotes are stripped because these values are placed inside double-quoted literals
        // in the SQL below.
        final String dateFrom = mDateFrom.getText().toString().replace("\"", "");
        final String dateTo = mDateTo.getText().toString().replace("\"", "");
        // The prepareCondition result is appended straight after the column name with no operator
        // between them, and an empty result skips that column.
        final String specieCd = SearchHelper.prepareCondition(mSpecies);
        final String assortCd = SearchHelper.prepareCondition(mAssort);
        final String article = SearchHelper.prepareCondition(mArticle);
        final String posYear = mPosYear.getText().toString().replace("\"", "");
        String posSubTmp = "";
        // Left-pads the entered position with zeros to five characters, so 42 becomes 00042; input
        // of five or more characters stays unchanged because the loop bound 5 - posLen is then
        // zero or negative.
        if (mPosSub.getText().length() > 0) {
            posSubTmp = mPosSub.getText().toString().replace("\"", "");
            int posLen = posSubTmp.length();
            for (int f = 0; f < 5 - posLen; f++) {
                posSubTmp = "0" + posSubTmp;
            }
        }
        final String posSub = posSubTmp;

        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Joins each f_arodes row through f_object_measures and c_wood_head down to
                    // its c_wood_pos rows; every filter below is appended with AND.
                    String sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures,c_wood_head,c_wood_pos"
                            + " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref"
                            + " AND f_object_measures.plan_pos=c_wood_head.plan_pos"
                            + " AND c_wood_head.stock_nr=c_wood_pos.stock_nr";
                    // Both begin_qty and stock_qty must be above zero for a position to count as
                    // in stock.
                    if (inStock) {
                        sql += " AND c_wood_pos.begin_qty > 0";
                        sql += " AND c_wood_pos.stock_qty > 0";
                    }
                    // Dates are compared as text against wood_dat, and both bounds are inclusive.
                    if (dateFrom.length() > 0) {
                        sql += " AND c_wood_head.wood_dat >= \"" + dateFrom + "\"";
                    }
                    if (dateTo.length() > 0) {
                        sql += " AND c_wood_head.wood_dat <= \"" + dateTo + "\"";
                    }
                    if (specieCd.length() > 0) {
                        sql += " AND c_wood_pos.species_cd" + specieCd;
                    }
                    if (assortCd.length() > 0) {
                        sql += " AND c_wood_pos.assort_cd" + assortCd;
                    }
                    if (article.length() > 0) {
                        sql += " AND c_wood_pos.art_nr" + article;
                    }
                    // In LIKE, _ matches exactly one character. Year 12 with position 00042 gives
                    // 1200042_; year alone gives 12 followed by six _; position alone gives two _,
                    // then 00042, then one _. With a two-character year, all three patterns are
                    // eight characters long.
                    if (posYear.length() > 0) {
                        if (posSub.length() > 0) {
                            sql += " AND c_wood_pos.sub_stock_nr LIKE \"" + posYear + posSub + "_\"";
                        } else {
                            sql += " AND c_wood_pos.sub_stock_nr LIKE \"" + posYear + "______\"";
                        }
                    } else {
                        if (posSub.length() > 0) {
                            sql += " AND c_wood_pos.sub_stock_nr LIKE \"__" + posSub + "_\"";
                        }
                    }
                    // Grouping returns each arodes_int_num once, even when several wood positions
                    // of that row match.
                    sql += " GROUP BY f_arodes.arodes_int_num";
                    Log.d(TAG, "SQL: " + sql);
                    // The raw query runs through the FArodes DAO; each result row holds
                    // arodes_int_num at index 0.
                    return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryRaw(sql).getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> searchResult) {
                // The rows reach the host only when a list came back, and always together with
                // mResultSourceDesc.
                if (searchResult != null) {
                    mForestInfoSearch.createSearchResult(searchResult, mResultSourceDesc);
                }
            }
        };
        Log.d(TAG, "Searching wood stock results");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }
}
