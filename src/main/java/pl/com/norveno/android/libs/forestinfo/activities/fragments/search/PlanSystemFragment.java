/*
 * Builds a search form for forest plan measures. Two trios of radio buttons pick a plan status and
 * an activity status, and three auto-complete fields pick a plan year (with a comparison
 * operator), a plan type and a measure group. The dropdown lists load from the database in a
 * chain: the years first, then the types filtered by the year text, then the groups filtered by
 * year and type, with each year or type edit reloading the lists below it. requestSearchResult
 * reads the whole form, assembles a raw SQL query and hands the matching arodes_int_num rows with
 * a description to the host activity. All database work runs in AsyncTasks, and the views set up
 * in onCreateView must exist before onViewStateRestored or a search runs.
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
import android.widget.RadioButton;

import com.actionbarsherlock.app.ActionBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Fragment zawierający widok wyszukiwania wyników systemu zarządzania
 * uproszczonego planu urządzenia lasu.
 */
public class PlanSystemFragment extends Fragment implements SearchFragment {
    // Tag klasy na potrzeby logowania informacji
    private static final String TAG = PlanSystemFragment.class.getSimpleName();

    /**
     * Set in onCreateView by casting getActivity(), so the fragment must be hosted by a
     * ForestInfoSearchActivity; it supplies the database, the action bar and createSearchResult.
     */
    private ForestInfoSearchActivity mForestInfoSearch; // aktywność rozszerzona o obsługę wyszukiwania
    /**
     * Read once from a string resource in onCreateView and passed unchanged with every search
     * result.
     */
    private String mResultSourceDesc; // opis źródła wyszukiwania


    // Pola wyboru radio
    private RadioButton mStatusPlanAll, mStatusPlanFinished, mStatusPlanStarted;
    /**
     * Each trio behaves as one exclusive choice through the click listeners in onCreateView.
     * requestSearchResult does not read the plan "all" button or the activity "finished" button;
     * those cases are taken when the other two of their trio are unchecked.
     */
    private RadioButton mStatusActivityAll, mStatusActivityFinished, mStatusActivityPlanned;


    // Pole tekstowe i rozwijana lista modelu pola wprowadzania roku planu
    private InstantAutoComplete mYearOperator;
    /**
     * Its text is combined with mYearOperator for the search, and, with double quotes stripped, it
     * also filters the type and group lists.
     */
    private ClearableInstantAutoComplete mYear;
    /**
     * Starts empty and is filled by requestYearData.
     */
    private ArrayAdapter<String> mYearAdapter;

    // Pole tekstowe i rozwijana lista modelu pola wprowadzania rodzaju planu
    private ClearableInstantAutoComplete mType;
    /**
     * Cleared and refilled on each requestTypeData result.
     */
    private ArrayAdapter<String> mTypeAdapter;

    // Pole tekstowe i rozwijana lista modelu pola wprowadzania grupy zabiegów
    private ClearableInstantAutoComplete mGroup;
    /**
     * Cleared and refilled on each requestGroupData result.
     */
    private ArrayAdapter<String> mGroupAdapter;

    /**
     * Only builds the form and empty adapters; no database query runs here, since the lists are
     * first requested from onViewStateRestored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach the form to, so no view is built and
        // every view field stays null.
        if (container == null) {
            return null;
        }

        // Ustawianie kontekstu rozszerzonej aktywności
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();

        // Ustawianie widoku
        View searchView = inflater.inflate(R.layout.forestinfo_search_plansystem, container, false);

        // Tworzenie adaptera listy rozwijanej dla operatorów porównań matematycznych
        final ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

        // Konfigurowanie wyboru statusu planu gospodarczego
        mStatusPlanAll = (RadioButton) searchView.findViewById(R.id.forestinfo_search_plansystem_status_plan_all);
        // The buttons are not inside a RadioGroup here, so each listener checks its own button and
        // unchecks the other two by hand, leaving exactly one of the trio checked after a click.
        // The listeners use fields assigned further down, which are all set by the time
        // onCreateView returns and clicks can arrive.
        mStatusPlanAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusPlanAll.setChecked(true);
                mStatusPlanFinished.setChecked(false);
                mStatusPlanStarted.setChecked(false);
            }
        });

        mStatusPlanFinished = (RadioButton) searchView.findViewById(R.id.forestinfo_search_plansystem_status_plan_finished);
        mStatusPlanFinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusPlanAll.setChecked(false);
                mStatusPlanFinished.setChecked(true);
                mStatusPlanStarted.setChecked(false);
            }
        });

        mStatusPlanStarted = (RadioButton) searchView.findViewById(R.id.forestinfo_search_plansystem_status_started);
        mStatusPlanStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusPlanAll.setChecked(false);
                mStatusPlanFinished.setChecked(false);
                mStatusPlanStarted.setChecked(true);
            }
        });

        // Konfigurowanie wyboru statusu prac planozoznie
        mStatusActivityAll = (RadioButton) searchView.findViewById(R.id.forestinfo_search_plansystem_status_activity_all);
        // Same manual exclusion for the activity status trio.
        mStatusActivityAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusActivityAll.setChecked(true);
                mStatusActivityFinished.setChecked(false);
                mStatusActivityPlanned.setChecked(false);
            }
        });

        mStatusActivityFinished = (RadioButton) searchView.findViewById(R.id.forestinfo_search_plansystem_status_activity_finished);
        mStatusActivityFinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusActivityAll.setChecked(false);
                mStatusActivityFinished.setChecked(true);
                mStatusActivityPlanned.setChecked(false);
            }
        });

        mStatusActivityPlanned = (RadioButton) searchView.findViewById(R.id.forestinfo_search_plansystem_status_activity_planned);
        mStatusActivityPlanned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusActivityAll.setChecked(false);
                mStatusActivityFinished.setChecked(false);
                mStatusActivityPlanned.setChecked(true);
            }
        });

        // Konfigurowanie pola tekstowego i listy wy rozwijanej dla Planu
        mYearOperator = (InstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_plansystem_year_operator);
        mYearOperator.setAdapter(operatorAdapter);
        // Preselects the first operator from the resource array, so the field starts with an
        // operator instead of empty text.
        mYearOperator.setText(operatorAdapter.getItem(0));

        mYear = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_plansystem_year);
        // Built over a growable ArrayList so that add and clear work on the adapter; an adapter
        // over a fixed-size list rejects them.
        mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mYear.setAdapter(mYearAdapter);

        // Configurowanie pola tekstowego i listy wy rozwijanej dla Zabiegu planozoznego
        mType = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_plansystem_type);
        mTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mType.setAdapter(mTypeAdapter);

        // Configurowanie pola tekstowego i listy wy rozwijanej dla Grupy zabiegów
        mGroup = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_plansystem_group);
        mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mGroup.setAdapter(mGroupAdapter);

        // Konfiguracja opisu źródła wyszukiwania
        mResultSourceDesc = getString(R.string.forestinfo_search_plansystem_result_desc);

        return searchView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Attached here, after the framework has put back any saved field text, so that restoring
        // the text does not itself start the reload chain.
        mYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the year, down to each typed character, reloads the type list for
                // the new text, and that reload then reloads the group list.
                requestTypeData();
            }
        });
        mType.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An edit of the type reloads only the group list; the year and type lists are
                // left as they are.
                requestGroupData();
            }
        });

        // Załadowanie listy wartości do rozwijanej listy pola tekstowego dla Planu
        requestYearData();
        // When a year or type was restored, its dependent list is requested at once for that text
        // rather than only after the year list arrives.
        if (mYear.getText().length() > 0) {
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

        // Set on each resume because the action bar belongs to the activity, not to this fragment.
        ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_plan_system);
        actionBar.setTitle(getString(R.string.forestinfo_plansystem_title));
    }

    /**
     * Ładuje listę lat planu do rozwijanej listy pola tekstowego.
     */
    @SuppressLint("NewApi")
    private void requestYearData() {
        // Joining arodes with their measures lists only years that have a measure linked to an
        // existing arode, each year once and in ascending order. Each row is a String[] whose only
        // element is the plan_year value.
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    return mForestInfoSearch.getDataDb()
                            .getDao(FObjectMeasures.class)
                            .queryRaw("SELECT plan_year FROM f_arodes,f_object_measures " +
                                            "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref " +
                                            "GROUP BY plan_year ORDER BY plan_year ASC"
                            ).getResults();
                } catch (SQLException e) {
                    // A SQL failure is rethrown unchecked on the worker thread, so onPostExecute
                    // does not run for that task.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                // An empty result clears and disables the year field so no year can be picked;
                // otherwise each non-null year is appended to the adapter.
                if (results != null) {
                    if (results.isEmpty()) {
                        mYear.setText("");
                        mYear.setEnabled(false);
                    } else {
                        mYear.setEnabled(true);
                        for (String[] result: results) {
                            if (result[0] != null) {
                                mYearAdapter.add(result[0]);
                            }
                        }
                    }
                }

                // Called even when no years were found, so the type list follows whatever the year
                // text now holds, empty included.
                requestTypeData();
            }
        };

        // From Honeycomb on, execute() runs tasks one at a time on a single thread; the thread
        // pool lets the form's lookups and the search run side by side. Older platforms already
        // run tasks in parallel under execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Ładuje listę rodzajów planu dla danego roku do rozwijanej listy pola tekstowego.
     */
    @SuppressLint("NewApi")
    private void requestTypeData() {
        // Read on the UI thread before the task starts. Double quotes are removed, so text "2010"
        // in quotes is matched as 2010; an empty year drops the year filter and lists every type.
        final String year = mYear.getText().toString().replace("\"", "");

        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    List<String> args = new ArrayList<String>();
                    String query = "SELECT plan_type_cd FROM f_arodes,f_object_measures " +
                            "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref";
                    // The year is bound through a ? placeholder, and args gets exactly one value
                    // per added placeholder, in the same order.
                    if (year.length() > 0) {
                        query += " AND f_object_measures.plan_year=?";
                        args.add(year);
                    }
                    query += " GROUP BY plan_type_cd";
                    query += " ORDER BY plan_type_cd ASC";

                    return mForestInfoSearch.getDataDb()
                            .getDao(FObjectMeasures.class)
                            .queryRaw(query, args.toArray(new String[args.size()])).getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                // The old types are removed first, so repeated year edits replace the list instead
                // of adding to it.
                mTypeAdapter.clear();
                if (results != null) {
                    // With no type for this year the field is emptied and disabled; emptying the
                    // text also fires the type watcher, which requests the group list.
                    if (results.isEmpty()) {
                        mType.setText("");
                        mType.setEnabled(false);
                    } else {
                        mType.setEnabled(true);
                        for (String[] result: results) {
                            if (result[0] != null) {
                                mTypeAdapter.add(result[0]);
                            }
                        }
                    }
                }

                // The group list is reloaded after every type reload, so it tracks year changes as
                // well as type changes.
                requestGroupData();
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Ładuje listę grup zabiegów gospodarczych dla danych parametrów planu
     * do rozwijanej listy pola tekstowego.
     */
    @SuppressLint("NewApi")
    private void requestGroupData() {
        // Both filters are read at call time and an empty one is skipped; for example year 2010
        // with no type adds only "AND f_object_measures.plan_year=?" with args ["2010"].
        final String year = mYear.getText().toString().replace("\"", "");
        final String planType = mType.getText().toString().replace("\"", "");

        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    List<String> args = new ArrayList<String>();
                    String query = "SELECT measure_cd FROM f_arodes,f_object_measures " +
                            "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref";
                    if (year.length() > 0) {
                        query += " AND f_object_measures.plan_year=?";
                        args.add(year);
                    }
                    // planType is added after the year so its value lines up with the second
                    // placeholder when both are present.
                    if (planType.length() > 0) {
                        query += " AND f_object_measures.plan_type_cd=?";
                        args.add(planType);
                    }
                    query += " GROUP BY measure_cd";
                    query += " ORDER BY measure_cd ASC";

                    return mForestInfoSearch.getDataDb()
                            .getDao(FObjectMeasures.class)
                            .queryRaw(query, args.toArray(new String[args.size()])).getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                // Cleared first so each reload replaces the previous groups.
                mGroupAdapter.clear();
                if (results != null) {
                    // No matching group empties and disables the field; this is the end of the
                    // chain, and nothing is reloaded after it.
                    if (results.isEmpty()) {
                        mGroup.setText("");
                        mGroup.setEnabled(false);
                    } else {
                        mGroup.setEnabled(true);
                        for (String[] result: results) {
                            if (result[0] != null) {
                                mGroupAdapter.add(result[0]);
                            }
                        }
                    }
                }
            }
        };

        // Same executor choice as in requestYearData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Tworzy zapytanie o wyniki wyszukiwania i uruchamia asynchroniczne
     * podzadanie wykonujące je.
     */
    @SuppressLint("NewApi")
    @Override
    public void requestSearchResult() {
        // Konfigurowanie zapytania SQL wyboru powierzchni z obszarami o zadanych
        // parametrach wyszukiwania
        final boolean statusPlanFinished = mStatusPlanFinished.isChecked();
        // The radio states and conditions are captured on the UI thread, before the task runs on a
        // worker thread where the views are not read.
        final boolean statusPlanStarted = mStatusPlanStarted.isChecked();
        final boolean statusActivityAll = mStatusActivityAll.isChecked();
        final boolean statusActivityPlanned = mStatusActivityPlanned.isChecked();

        // Each prepared condition is appended straight after a column name below, and an empty
        // result leaves that column unfiltered; only the year uses an operator field.
        final String year = SearchHelper.prepareCondition(mYear, mYearOperator);
        final String type = SearchHelper.prepareCondition(mType);
        final String group = SearchHelper.prepareCondition(mGroup);


        // Konfigurowanie i uruchamianie podzadania uruchamiającego wyszukiwanie
        AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    String query;

                    // With "all" chosen the query does not join f_plan_activity at all, so
                    // measures without any activity row also match.
                    if (statusActivityAll) {
                        // Wszystkie obszary
                        query = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures " +
                                "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref";
                    } else {
                        // Do wykonania lub wykonane
                        query = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures," +
                                "f_plan_activity " +
                                "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref " +
                                "AND f_object_measures.plan_pos=f_plan_activity.plan_pos";

                        // Otherwise measures are joined with f_plan_activity on plan_pos and
                        // filtered by tag_act_fl: 'R' when "planned" is checked, 'M' in every
                        // other case, which is when "finished" is the checked button.
                        if (statusActivityPlanned) {
                            query += " AND f_plan_activity.tag_act_fl = 'R'";
                        } else {
                            query += " AND f_plan_activity.tag_act_fl = 'M'";
                        }
                    }

                    // "Started" requires actual_qty_fl 'T' and measure_done_fl 'N'; "finished"
                    // requires measure_done_fl 'T'; with the "all" plan button neither flag is
                    // filtered.
                    if (statusPlanStarted) {
                        // Rozpoczęte zabiegi
                        query += " AND f_object_measures.actual_qty_fl = 'T' " +
                                "AND f_object_measures.measure_done_fl = 'N'";
                    } else if (statusPlanFinished) {
                        // Zakończone zabiegi
                        query += " AND f_object_measures.measure_done_fl = 'T'";
                    }

                    // Each non-empty condition narrows the result with one more AND clause.
                    if (year.length() > 0)
                        query += " AND f_object_measures.plan_year" + year;
                    if (type.length() > 0)
                        query += " AND f_object_measures.plan_type_cd" + type;
                    if (group.length() > 0)
                        query += " AND f_object_measures.measure_cd" + group;

                    // Grouping by arode leaves one row per arode even when several of its measures
                    // or activities match.
                    query += " GROUP BY f_arodes.arodes_int_num";

                    Log.d(TAG, "SQL: " + query);

                    // Wykonanie zapytania SQL
                    return mForestInfoSearch.getDataDb()
                            .getDao(FArodes.class).queryRaw(query).getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                // Jeśli zapytanie zostało poprawnie wykonane, tworzenie wyniku wyszukiwania
                if (results != null) {
                    // Each row holds one arodes_int_num as text; the list and the description go
                    // to the activity, which builds the search result from them.
                    mForestInfoSearch
                            .createSearchResult(
                                    results,
                                    mResultSourceDesc
                            );
                }
            }
        };

        // Uruchomienie asynchronicznego podzadania wyszukiwania
        Log.d(TAG, "Searching plan system results");
        // Same executor choice as in requestYearData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }
}
