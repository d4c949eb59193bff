/*
 * Builds a work search form with two date pickers and two autocomplete fields, fills both
 * dropdowns from the database, and turns the form into a raw SQL query whose matching
 * arodes_int_num rows go to the host activity. onCreateView must run first, because it casts the
 * host to ForestInfoSearchActivity and creates the views and adapters that every later method
 * uses. onViewStateRestored loads the type list. Each finished type load, and each edit of the
 * type text, reloads the group list narrowed to that type. Every query runs in an AsyncTask on a
 * background thread, and only onPostExecute touches the widgets.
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
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FcObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.DatePicker;

/**
 * requestSearchResult comes from SearchFragment; it reads the current form values and passes the
 * matching rows to the activity.
 */
public class WorkFragment extends Fragment implements SearchFragment {
	private static final String TAG = WorkFragment.class.getSimpleName();

	/**
	 * Host activity, set in onCreateView; it supplies the database through getDataDb, the action
	 * bar and createSearchResult.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;
	private DatePicker mDateFrom;
	private DatePicker mDateTo;
	private ClearableInstantAutoComplete mType;
	/**
	 * Backed by a growable ArrayList so that add and clear work; an adapter built on a fixed array
	 * would throw on add.
	 */
	private ArrayAdapter<String> mTypeAdapter;
	private ClearableInstantAutoComplete mGroup;
	private ArrayAdapter<String> mGroupAdapter;
	/**
	 * Label passed with each result list to createSearchResult; it is read once in onCreateView
	 * while the fragment is attached.
	 */
	private String mResultSourceDesc;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view or adapters are created.
		if (container == null) {
			return null;
		}

		// The cast throws ClassCastException if any other activity hosts this fragment.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		View searchView = inflater.inflate(R.layout.forestinfo_search_work, container, false);

		mDateFrom = (DatePicker) searchView.findViewById(R.id.forestinfo_search_work_date_from);
		mDateTo = (DatePicker) searchView.findViewById(R.id.forestinfo_search_work_date_to);
		mType = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_work_type);
		mTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mType.setAdapter(mTypeAdapter);
		mGroup = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_work_group);
		mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);
		mResultSourceDesc = getString(R.string.forestinfo_search_work_result_desc);

		return searchView;
	}
	
	/**
	 * Reconstruct state of user interface
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Every edit of the type text starts a new group query filtered by the new text, so the
		// group list follows the chosen type.
		mType.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestGroupData();
			}
		});

		// Loads the type list; its onPostExecute also reloads the groups once the types are in.
		requestTypeData();
		// A restored non-empty type gets its groups loaded right away as well.
		if (mType.getText().length() > 0) {
			requestGroupData();
		}

		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Update action bar title and icon
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Setting these in onResume applies them again each time this fragment comes back to the
		// foreground.
		ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_work);
		actionBar.setTitle(getString(R.string.forestinfo_work_title));
	}
	
	/**
	 * The lint suppression covers executeOnExecutor, which exists only from Honeycomb on and is
	 * guarded by the version check below.
	 */
	@SuppressLint("NewApi")
	private void requestTypeData() {
		AsyncTask<Void, Void, List<String[]>> readResultTask = new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					// Lists the plan_type_cd values of measures linked to an existing arode, each
					// once and sorted; here GROUP BY acts as DISTINCT.
					String rawQuery = "SELECT plan_type_cd FROM f_arodes,fc_object_measures";
					rawQuery += " WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref";
					rawQuery += " GROUP BY plan_type_cd";
					rawQuery += " ORDER BY plan_type_cd ASC";
					GenericRawResults<String[]> rawResults = mForestInfoSearch.getDataDb().
							getDao(FcObjectMeasures.class).queryRaw(rawQuery);
  
					return rawResults.getResults();
				} catch (SQLException e) {
					// An SQL failure becomes an unchecked exception on the background thread, so
					// onPostExecute does not run.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> results) {
				// An empty result blanks and disables the field; otherwise each non-null code from
				// the first column is appended to the adapter.
				if (results != null) {
					if (results.isEmpty()) {
						mType.setText("");
						mType.setEnabled(false);
					} else {
						mType.setEnabled(true);
						for (String[] result : results) {
							if (result[0] != null) {
								mTypeAdapter.add(result[0]);
							}
						}
					}
				}
				
				// Groups are refreshed after the types arrive, so the group list matches whatever
				// type text is present at that moment.
				requestGroupData();
			}
		};
		
		// From Honeycomb on, plain execute runs tasks one at a time on a serial executor; the
		// thread pool lets the type, group and search queries run side by side.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			readResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			readResultTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestGroupData() {
		// Read on the UI thread before the task starts, so the query uses the type text as it is
		// at call time; double quotes are removed because the value sits inside a double-quoted
		// literal, so ab"c is sent as abc.
		final String planType = mType.getText().toString().replace("\"", "");
		AsyncTask<Void, Void, List<String[]>> readResultTask = new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					String rawQuery = "SELECT measure_cd FROM f_arodes,fc_object_measures";
					rawQuery += " WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref";
					// Empty type text means no type filter, so every measure code linked to an
					// arode is listed.
					if (planType.length() > 0) {
						rawQuery += " AND fc_object_measures.plan_type_cd=\"" + planType + "\"";
					}
					rawQuery += " GROUP BY measure_cd";
					rawQuery += " ORDER BY measure_cd ASC";
					GenericRawResults<String[]> rawResults = mForestInfoSearch.getDataDb().
							getDao(FcObjectMeasures.class).queryRaw(rawQuery);
  
					return rawResults.getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> results) {
				// Cleared before filling, so each load replaces the list instead of appending to
				// it.
				mGroupAdapter.clear();
				if (results != null) {
					if (results.isEmpty()) {
						mGroup.setText("");
						mGroup.setEnabled(false);
					} else {
						mGroup.setEnabled(true);
						for (String[] result : results) {
							if (result[0] != null) {
								mGroupAdapter.add(result[0]);
							}
						}
					}
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			readResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			readResultTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void requestSearchResult() {
		// Quotes are stripped so the dates cannot break out of the SQL string literals
		final String dateFrom = mDateFrom.getText().toString().replace("\"", "");
		final String dateTo = mDateTo.getText().toString().replace("\"", "");
		// The result is appended straight after a column name below, so it must carry its own
		// operator; empty text means that field adds no condition.
		final String type = SearchHelper.prepareCondition(mType);
		final String group = SearchHelper.prepareCondition(mGroup);

		AsyncTask<Void, Void, List<String[]>> readResultTask = new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					String rawQuery;
					// The measures table is joined only when a type or group condition needs it;
					// otherwise the query matches arodes that have cost entries.
					if (type.length() > 0 || group.length() > 0) {
						rawQuery = "SELECT f_arodes.arodes_int_num FROM f_arodes,a_cost_entry,f_object_measures";
						rawQuery += " WHERE f_arodes.arodes_int_num=a_cost_entry.arodes_int_num AND a_cost_entry.plan_pos=f_object_measures.plan_pos";
					} else {
						rawQuery = "SELECT f_arodes.arodes_int_num FROM f_arodes,a_cost_entry";
						rawQuery += " WHERE f_arodes.arodes_int_num=a_cost_entry.arodes_int_num";
					}
					// Each date bound is optional and adds its own condition; with both empty, no
					// booking date limit is applied.
					if (dateFrom.length() > 0) {
						rawQuery += " AND a_cost_entry.booking_dat >= \"" + dateFrom + "\"";
					}
					if (dateTo.length() > 0) {
						rawQuery += " AND a_cost_entry.booking_dat <= \"" + dateTo + "\"";
					}
					if (type.length() > 0) {
						rawQuery += " AND f_object_measures.plan_type_cd" + type;
					}
					if (group.length() > 0) {
						rawQuery += " AND f_object_measures.measure_cd" + group;
					}
					// Grouping by arode number returns each arode once, even when it has many
					// matching cost entries.
					rawQuery += " GROUP BY f_arodes.arodes_int_num";
					Log.d(TAG, "SQL: " +rawQuery);
					
					GenericRawResults<String[]> rawResults = mForestInfoSearch.getDataDb().
							getDao(FArodes.class).queryRaw(rawQuery);

					return rawResults.getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> results) {
				// A null list is not forwarded; an empty list is still passed on to the activity.
				if (results != null) {
					mForestInfoSearch.createSearchResult(results, mResultSourceDesc);
				}
			}
		};
		
		Log.d(TAG, "Searching work results");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			readResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			readResultTask.execute();
		}
	}
}
