/*
 * Builds a search panel of six autocomplete fields for site attributes. onCreateView inflates the
 * layout and, for each field, attaches an initially empty ArrayAdapter and a TextWatcher, then
 * starts one background query. Each watcher turns the field's current text into a condition
 * through SearchHelper.prepareCondition and hands it to the matching setter on the parent
 * ForestInfoFragment. Each query reads the distinct, non-null, non-empty values of one FSubarea
 * column through the host activity's database, sorted ascending. Back on the UI thread, the query
 * either fills the adapter with those values or clears and disables the field when the column has
 * no values. The activity and parent references stored in onCreateView are shared by every watcher
 * and task, so nothing here works before that method has run with a non-null container.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;

public class SiteFragment extends Fragment {

    /**
     * Host activity: it supplies getDataDb for all six queries and serves as the Context for every
     * adapter.
     */
    private ForestInfoSearchActivity mForestInfoSearch;
    /**
     * Parent fragment that collects the condition for each field; every watcher writes into it
     * through a field-specific setter.
     */
    private ForestInfoFragment mForestInfoFragment;

    /**
     * Each field is paired with an adapter that starts empty and is filled exactly once, by the
     * field's own query in onPostExecute.
     */
    private ClearableInstantAutoComplete mType;
    private ArrayAdapter<String> mTypeAdapter;
    private ClearableInstantAutoComplete mMoisure;
    private ArrayAdapter<String> mMoisureAdapter;
    private ClearableInstantAutoComplete mDegradation;
    private ArrayAdapter<String> mDegradationAdapter;
    private ClearableInstantAutoComplete mVegCover;
    private ArrayAdapter<String> mVegCoverAdapter;
    private ClearableInstantAutoComplete mSoilSubtype;
    private ArrayAdapter<String> mSoilSubtypeAdapter;
    private ClearableInstantAutoComplete mSoilKind;
    private ArrayAdapter<String> mSoilKindAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null container nothing below runs, so this method returns null, no field or
        // adapter is created and no query is started.
        View view = null;

        if(container != null) {
            // Both casts throw ClassCastException unless the host is a ForestInfoSearchActivity
            // and this fragment is nested inside a ForestInfoFragment.
            mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
            mForestInfoFragment = (ForestInfoFragment) getParentFragment();
            view = inflater.inflate(R.layout.forestinfo_search_site, container, false);

            mType = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_type);
            // The adapter is backed by a mutable ArrayList so that the later add() calls succeed.
            // An adapter built from a plain array wraps a fixed-size list and would reject add().
            mTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mType.setAdapter(mTypeAdapter);
            mType.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This runs after every edit, including a clear or a programmatic setText, so
                    // the parent always holds the condition for the field's latest text.
                    mForestInfoFragment.setType(SearchHelper.prepareCondition(mType));
                }
            });
            // The query starts only after the adapter is attached, because its onPostExecute adds
            // straight into mTypeAdapter.
            requestTypeData();

            mMoisure = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_moisure);
            mMoisureAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mMoisure.setAdapter(mMoisureAdapter);
            mMoisure.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The value is passed to setMoisure, whose name keeps the field's spelling.
                    // The column it is listed from is moisture_cd.
                    mForestInfoFragment.setMoisure(SearchHelper.prepareCondition(mMoisure));
                }
            });
            requestMoisureData();

            mDegradation = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_degradation);
            mDegradationAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mDegradation.setAdapter(mDegradationAdapter);
            mDegradation.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setDegradation(SearchHelper.prepareCondition(mDegradation));
                }
            });
            requestDegradationData();

            mVegCover = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_veg_cover);
            mVegCoverAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mVegCover.setAdapter(mVegCoverAdapter);
            mVegCover.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setVegCover(SearchHelper.prepareCondition(mVegCover));
                }
            });
            requestVegCoverData();

            mSoilSubtype = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_soil_subtype);
            mSoilSubtypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mSoilSubtype.setAdapter(mSoilSubtypeAdapter);
            mSoilSubtype.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setSoilSubtype(SearchHelper.prepareCondition(mSoilSubtype));
                }
            });
            requestSoilSubtypeData();

            mSoilKind = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_soil_kind);
            mSoilKindAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mSoilKind.setAdapter(mSoilKindAdapter);
            mSoilKind.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setSoilKind(SearchHelper.prepareCondition(mSoilKind));
                }
            });
            requestSoilKindData();
        }

        return view;
    }

    /**
     * Loads the dropdown values for the type field. The query groups by site_type_cd so each value
     * appears once, sorts ascending, and drops NULL and empty-string rows. For example, rows
     * holding B, A, B, NULL and "" give [["A"],["B"]]. SuppressLint silences the API-level warning
     * for executeOnExecutor, which is called only behind the SDK check below.
     */
    @SuppressLint("NewApi")
    private void requestTypeData() {
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                List<String[]> results = null;

                try {
                    // The raw query returns one String[] per result row. Only one column is
                    // selected, so each array's value is at index 0.
                    results = mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder()
                            .selectColumns("site_type_cd")
                            .orderBy("site_type_cd", true)
                            .groupBy("site_type_cd")
                            .where().isNotNull("site_type_cd")
                            .and().ne("site_type_cd", "")
                            .queryRaw().getResults();
                } catch (SQLException e) {
                    // The checked SQLException is rethrown unchecked on the worker thread. It is
                    // not caught here, so onPostExecute does not run for this query.
                    throw new RuntimeException("Database query error", e);
                }

                return results;
            }

            @Override
            protected void onPostExecute(List<String[]> items) {
                // A null result leaves the field exactly as it was, neither filled nor disabled.
                if(items != null) {
                    // If no row has a usable value, the field is emptied and locked. The
                    // setText("") triggers this field's watcher, which pushes the condition for an
                    // empty field to the parent.
                    if (items.isEmpty()) {
                        mType.setText("");
                        mType.setEnabled(false);
                    } else {
                        // Values are appended in the order the query returned them, so the
                        // dropdown keeps the ascending sort. The field is also re-enabled
                        // explicitly.
                        mType.setEnabled(true);
                        for(String[] item : items) {
                            // Null cells are skipped so the adapter never holds a null entry.
                            if(item[0] != null) {
                                mTypeAdapter.add(item[0]);
                            }
                        }
                    }
                }
            }
        };

        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
        // thread pool instead lets the six lookups started in onCreateView run in parallel. Older
        // versions keep execute(), which already runs on a pool there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Same lookup as for the type field, but over moisture_cd. It fills the moisture field, or
     * clears and disables it when no value exists.
     */
    @SuppressLint("NewApi")
    private void requestMoisureData() {
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                List<String[]> results = null;

                try {
                    results = mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder()
                            .selectColumns("moisture_cd")
                            .orderBy("moisture_cd", true)
                            .groupBy("moisture_cd")
                            .where().isNotNull("moisture_cd")
                            .and().ne("moisture_cd", "")
                            .queryRaw().getResults();
                } catch (SQLException e) {
                    // An uncaught failure here means the moisture dropdown is never filled or
                    // disabled.
                    throw new RuntimeException("Database query error", e);
                }

                return results;
            }

            @Override
            protected void onPostExecute(List<String[]> items) {
                if(items != null) {
                    // The cleared text goes through the moisture watcher, so setMoisure receives
                    // the condition for an empty field.
                    if (items.isEmpty()) {
                        mMoisure.setText("");
                        mMoisure.setEnabled(false);
                    } else {
                        mMoisure.setEnabled(true);
                        for(String[] item : items) {
                            if(item[0] != null) {
                                mMoisureAdapter.add(item[0]);
                            }
                        }
                    }
                }
            }
        };

        // Runs alongside the other lookups on Honeycomb and later, so the order in which the six
        // fields fill is not fixed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Distinct, non-empty degradation_cd values in ascending order feed the degradation field,
     * using the same steps as the type lookup.
     */
    @SuppressLint("NewApi")
    private void requestDegradationData() {
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                List<String[]> results = null;

                try {
                    // The group-by collapses repeated codes, so the dropdown shows each
                    // degradation value once however many subareas share it.
                    results = mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder()
                            .selectColumns("degradation_cd")
                            .orderBy("degradation_cd", true)
                            .groupBy("degradation_cd")
                            .where().isNotNull("degradation_cd")
                            .and().ne("degradation_cd", "")
                            .queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }

                return results;
            }

            @Override
            protected void onPostExecute(List<String[]> items) {
                if(items != null) {
                    // With no degradation values the field is emptied and locked, and its watcher
                    // updates the parent through setDegradation.
                    if (items.isEmpty()) {
                        mDegradation.setText("");
                        mDegradation.setEnabled(false);
                    } else {
                        mDegradation.setEnabled(true);
                        for(String[] item : items) {
                            if(item[0] != null) {
                                mDegradationAdapter.add(item[0]);
                            }
                        }
                    }
                }
            }
        };

        // Uses the parallel pool where available, like every other lookup in this class.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Fills the vegetation cover field from the distinct non-empty veg_cover_cd values, sorted
     * ascending.
     */
    @SuppressLint("NewApi")
    private void requestVegCoverData() {
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                List<String[]> results = null;

                try {
                    results = mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder()
                            .selectColumns("veg_cover_cd")
                            .orderBy("veg_cover_cd", true)
                            .groupBy("veg_cover_cd")
                            .where().isNotNull("veg_cover_cd")
                            .and().ne("veg_cover_cd", "")
                            .queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }

                return results;
            }

            @Override
            protected void onPostExecute(List<String[]> items) {
                if(items != null) {
                    // An empty result disables the field. The text cleared just before this
                    // reaches setVegCover through the watcher.
                    if (items.isEmpty()) {
                        mVegCover.setText("");
                        mVegCover.setEnabled(false);
                    } else {
                        mVegCover.setEnabled(true);
                        for(String[] item : items) {
                            // Only non-null first cells are added, matching the other five
                            // lookups.
                            if (item[0] != null) {
                                mVegCoverAdapter.add(item[0]);
                            }
                        }
                    }
                }
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Fills the soil subtype field from the distinct non-empty soil_subtype_cd values, sorted
     * ascending.
     */
    @SuppressLint("NewApi")
    private void requestSoilSubtypeData() {
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                List<String[]> results = null;

                try {
                    results = mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder()
                            .selectColumns("soil_subtype_cd")
                            .orderBy("soil_subtype_cd", true)
                            .groupBy("soil_subtype_cd")
                            .where().isNotNull("soil_subtype_cd")
                            .and().ne("soil_subtype_cd", "")
                            .queryRaw().getResults();
                } catch (SQLException e) {
                    // A database error stops this task only on its worker thread; the other five
                    // lookups were started independently.
                    throw new RuntimeException("Database query error", e);
                }

                return results;
            }

            @Override
            protected void onPostExecute(List<String[]> items) {
                if(items != null) {
                    // No usable soil subtype values: the field is cleared, which updates
                    // setSoilSubtype, and then disabled.
                    if (items.isEmpty()) {
                        mSoilSubtype.setText("");
                        mSoilSubtype.setEnabled(false);
                    } else {
                        mSoilSubtype.setEnabled(true);
                        for(String[] item : items) {
                            if(item[0] != null) {
                                mSoilSubtypeAdapter.add(item[0]);
                            }
                        }
                    }
                }
            }
        };

        // Chooses the executor by SDK version, as the other five lookups do.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Last of the six lookups: it fills the soil kind field from the distinct non-empty
     * soil_kind_cd values, sorted ascending.
     */
    @SuppressLint("NewApi")
    private void requestSoilKindData() {
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected List<String[]> doInBackground(Void... params) {
                List<String[]> results = null;

                try {
                    // Each returned row has a single cell, because only soil_kind_cd is selected.
                    results = mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder()
                            .selectColumns("soil_kind_cd")
                            .orderBy("soil_kind_cd", true)
                            .groupBy("soil_kind_cd")
                            .where().isNotNull("soil_kind_cd")
                            .and().ne("soil_kind_cd", "")
                            .queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }

                return results;
            }

            @Override
            protected void onPostExecute(List<String[]> items) {
                if(items != null) {
                    // With no soil kind values the field is emptied, which updates setSoilKind
                    // through the watcher, and then disabled.
                    if (items.isEmpty()) {
                        mSoilKind.setText("");
                        mSoilKind.setEnabled(false);
                    } else {
                        mSoilKind.setEnabled(true);
                        for(String[] item : items) {
                            if(item[0] != null) {
                                mSoilKindAdapter.add(item[0]);
                            }
                        }
                    }
                }
            }
        };

        // On Honeycomb and later this task can finish before or after the other five, since all
        // share the thread pool.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

}
