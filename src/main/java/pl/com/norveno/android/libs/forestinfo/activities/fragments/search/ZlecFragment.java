/*
 * Builds a search form of cascading auto-complete fields and runs the final search whose rows go
 * to the hosting ForestInfoSearchActivity. Each suggestion list comes from a background SQL query,
 * and its adapter is refilled on the UI thread. Data flows down a chain: the lesn list loads
 * first, its result reloads the zlec, wyk and group lists, and the group result reloads the
 * activity and zest lists. Text watchers on lesn and group replay the same chain when the user
 * edits them. The mIsZest flag switches every query between the rn_zest_* tables and the rn_zlc_*
 * tables, and it is read both on the UI thread and in the background tasks.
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
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FForestRange;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZestOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcPozOdb;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Implements SearchFragment through requestSearchResult, which reads the current field values and
 * hands the matching rows to the activity.
 */
public class ZlecFragment extends Fragment implements SearchFragment
{
	private static final String TAG = ZlecFragment.class.getSimpleName();
	
	private DatePicker mDateFrom;
	private DatePicker mDateTo;
	/**
	 * Each ClearableInstantAutoComplete is paired with an ArrayAdapter that starts empty and is
	 * cleared and refilled by its matching request method.
	 */
	private ClearableInstantAutoComplete mLesn;
	private ArrayAdapter<String> mLesnAdapter;
	/**
	 * The operator fields hold a choice from forestinfo_search_operators, which
	 * SearchHelper.prepareCondition combines with the zlec or zest value.
	 */
	private InstantAutoComplete mZlecOperator;
	private ClearableInstantAutoComplete mZlec;
	private ArrayAdapter<String> mZlecAdapter;
	private ClearableInstantAutoComplete mWyk;
	private ArrayAdapter<String> mWykAdapter;
	private ClearableInstantAutoComplete mGroup;
	private ArrayAdapter<String> mGroupAdapter;
	private ClearableInstantAutoComplete mActivity;
	private ArrayAdapter<String> mActivityAdapter;
	private InstantAutoComplete mZestOperator;
	private ClearableInstantAutoComplete mZest;
	/**
	 * Created only in zest mode; requestZestData, the only method that touches it, is reached only
	 * when mIsZest is true.
	 */
	private ArrayAdapter<String> mZestAdapter;
	
	private ForestInfoSearchActivity mForestInfoSearch;
	/**
	 * Must be set through setZest before onCreateView runs, because view creation decides which
	 * fields exist and are visible.
	 */
	private boolean mIsZest = false;
	/**
	 * Both descriptions are loaded in onCreateView and read later in the search task's
	 * onPostExecute.
	 */
	private String mResultSourceDescZlec;
	private String mResultSourceDescZest;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no container the fragment has no layout to join, so no view is built and the fields
		// stay null.
		if (container == null)
		{
			return null;
		}
		// The host must be a ForestInfoSearchActivity, or this cast throws; every query later
		// reaches the database through it.
		mForestInfoSearch = (ForestInfoSearchActivity)getActivity();
		View searchView = inflater.inflate(R.layout.forestinfo_search_ord, container, false);
		
		// A single operator adapter is shared by the zlec and zest operator fields.
		ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);
		
		mDateFrom = (DatePicker)searchView.findViewById(R.id.forestinfo_search_ord_date_from);
		mDateTo = (DatePicker)searchView.findViewById(R.id.forestinfo_search_ord_date_to);
		mLesn = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_lesn);
		mLesnAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mLesn.setAdapter(mLesnAdapter);
		mZlecOperator = (InstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_zlec_operator);
		mZlecOperator.setAdapter(operatorAdapter);
		// Starts on the first operator so prepareCondition always has an operator to combine with
		// the zlec value.
		mZlecOperator.setText(operatorAdapter.getItem(0));
		mZlec = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_zlec);
		mZlecAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mZlec.setAdapter(mZlecAdapter);
		mWyk = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_wyk);
		mWykAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mWyk.setAdapter(mWykAdapter);
		mGroup = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_group);
		mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);
		mActivity = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_activity);
		mActivityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mActivity.setAdapter(mActivityAdapter);
		
		TextView zestLabel = (TextView)searchView.findViewById(R.id.forestinfo_search_ord_zest_label);
		mZestOperator = (InstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_zest_operator);
		mZestOperator.setAdapter(operatorAdapter);
		mZestOperator.setText(operatorAdapter.getItem(0));
		mZest = (ClearableInstantAutoComplete)searchView.findViewById(R.id.forestinfo_search_ord_zest);
		// In zlec mode the zest label, operator and field are hidden and get no adapter; their
		// empty value is ignored by the search.
		if (mIsZest)
		{
			mZestAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
			mZest.setAdapter(mZestAdapter);
		}
		else
		{
			zestLabel.setVisibility(View.GONE);
			mZestOperator.setVisibility(View.GONE);
			mZest.setVisibility(View.GONE);
		}
		
		mResultSourceDescZlec = getString(R.string.forestinfo_search_ord_zlec_result_desc);
		mResultSourceDescZest = getString(R.string.forestinfo_search_ord_zest_result_desc);
		
		return searchView;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		// Watchers are attached here, after the view's saved text has been restored, so restoring
		// text does not fire them.
		mLesn.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s)
			{
				// All three of these lists filter by the lesn value, so a new range reloads them.
				requestZlecData();
				requestWykData();
				requestGroupData();
			}
		});
		
		mGroup.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s)
			{
				// Activity and zest lists filter by the group (measure_cd) value, so they reload
				// when it changes.
				requestActivityData();
				if (mIsZest)
				{
					requestZestData();
				}
			}
		});
		
		// Its completion also reloads the zlec, wyk and group lists. The calls below run as well,
		// straight away, using whatever text was restored into lesn and group.
		requestLesnData();
		if (mLesn.getText().length() > 0)
		{
			requestZlecData();
			requestWykData();
			requestGroupData();
		}
		if (mGroup.getText().length() > 0)
		{
			requestActivityData();
			if (mIsZest)
			{
				requestZestData();
			}
		}
		
		super.onViewStateRestored(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_ord);
		actionBar.setTitle(mIsZest ? getString(R.string.forestinfo_ord_zest_title) : getString(R.string.forestinfo_ord_zlec_title));
	}
	
	/**
	 * Only has effect if called before onCreateView; later changes leave the fields' visibility as
	 * it was.
	 */
	public void setZest(boolean isZest)
	{
		mIsZest = isZest;
	}
	
	@SuppressLint("NewApi")
	private void requestLesnData()
	{
		// Lists forest_range_cd values from FForestRange, one row per name/code pair, ordered by
		// code; each row is a one-column String array.
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>()
		{
			@Override
			protected List<String[]> doInBackground(Void... voids)
			{
				try
				{
					return mForestInfoSearch.getDataDb().getDao(FForestRange.class).queryBuilder().selectColumns("forest_range_cd").orderBy("forest_range_cd", true).groupBy("forest_range_name").groupBy("forest_range_cd").queryRaw().getResults();
				}
				catch (SQLException ex)
				{
					// The SQL error leaves doInBackground as an unchecked exception, so
					// onPostExecute is not reached.
					throw new RuntimeException("Database query error", ex);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> items)
			{
				// Zero ranges leaves lesn blank and disabled; exactly one fills it in and disables
				// it; several enable it and fill the list, skipping null codes. A disabled lesn is
				// read elsewhere as byLesn false, so no range filter is applied.
				if (items != null)
				{
					if (items.isEmpty())
					{
						mLesn.setEnabled(false);
						// This setText also fires the lesn watcher once, which queues another
						// reload of the dependent lists.
						mLesn.setText("");
					}
					else if (items.size() == 1)
					{
						mLesn.setEnabled(false);
						mLesn.setText(items.get(0)[0]);
					}
					else
					{
						mLesn.setEnabled(true);
						for (String[] item : items)
						{
							if (item[0] != null)
							{
								mLesnAdapter.add(item[0]);
							}
						}
					}
				}
				// Dependent lists are reloaded only after lesn has its final text and enabled
				// state, since they read both.
				requestZlecData();
				requestWykData();
				requestGroupData();
			}
		};
		
		// From Honeycomb on, the thread pool lets these tasks run at the same time, so the lists
		// can finish loading in any order.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			asyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestZlecData()
	{
		// Text and enabled state are read here on the UI thread and captured as finals for the
		// background query.
		final String lesn = mLesn.getText().toString();
		final boolean byLesn = mLesn.isEnabled();
		
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>()
		{
			@Override
			protected List<String[]> doInBackground(Void... voids)
			{
				try
				{
					if (mIsZest)
					{
						// In zest mode the nr_zlc values come from RnZestOdb instead of RnZlcOdb,
						// one row per distinct number.
						QueryBuilder<RnZestOdb, ?> query = mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryBuilder().selectColumns("nr_zlc").groupBy("nr_zlc");
						// Filter by forest range only when there is more than one to choose from
						if (byLesn)
						{
							return query.where().eq("forest_range_cd", lesn).queryRaw().getResults();
						}
						else
						{
							return query.queryRaw().getResults();
						}
					}
					else
					{
						QueryBuilder<RnZlcOdb, ?> query = mForestInfoSearch.getDataDb().getDao(RnZlcOdb.class).queryBuilder().selectColumns("nr_zlc").groupBy("nr_zlc");
						if (byLesn)
						{
							return query.where().eq("forest_range_cd", lesn).queryRaw().getResults();
						}
						else
						{
							return query.queryRaw().getResults();
						}
					}
				}
				catch (SQLException ex)
				{
					throw new RuntimeException("Database query error", ex);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> items)
			{
				// Clearing first makes each reload replace the list instead of adding to it. An
				// empty result blanks and disables the field.
				mZlecAdapter.clear();
				if (items != null)
				{
					if (items.isEmpty())
					{
						mZlec.setText("");
						mZlec.setEnabled(false);
					}
					else
					{
						mZlec.setEnabled(true);
						for (String[] item : items)
						{
							if (item[0] != null)
							{
								mZlecAdapter.add(item[0]);
							}
						}
					}
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			asyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestWykData()
	{
		final String lesn = mLesn.getText().toString();
		final boolean byLesn = mLesn.isEnabled();
		
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>()
		{
			@Override
			protected List<String[]> doInBackground(Void... voids)
			{
				try
				{
					if (mIsZest)
					{
						// Distinct nazwa_1/nazwa_2 pairs, filtered by range only when lesn is
						// enabled.
						QueryBuilder<RnZestOdb, ?> query = mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryBuilder().selectColumns("nazwa_1", "nazwa_2").groupBy("nazwa_1").groupBy("nazwa_2");
						if (byLesn)
						{
							return query.where().eq("forest_range_cd", lesn).queryRaw().getResults();
						}
						else
						{
							return query.queryRaw().getResults();
						}
					}
					else
					{
						QueryBuilder<RnZlcOdb, ?> query = mForestInfoSearch.getDataDb().getDao(RnZlcOdb.class).queryBuilder().selectColumns("nazwa_1", "nazwa_2").groupBy("nazwa_1").groupBy("nazwa_2");
						if (byLesn)
						{
							return query.where().eq("forest_range_cd", lesn).queryRaw().getResults();
						}
						else
						{
							return query.queryRaw().getResults();
						}
					}
				}
				catch (SQLException ex)
				{
					throw new RuntimeException("Database query error", ex);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> items)
			{
				mWykAdapter.clear();
				if (items != null)
				{
					if (items.isEmpty())
					{
						mWyk.setText("");
						mWyk.setEnabled(false);
					}
					else
					{
						mWyk.setEnabled(true);
						for (String[] item : items)
						{
							if (item[0] != null)
							{
								// Example: row ["A", "B"] shows as "A B" and row ["A", null] as
								// "A"; rows with a null nazwa_1 are skipped. The search matches
								// both of these forms.
								mWykAdapter.add(item[0] + (item[1] != null ? (" " + item[1]) : ""));
							}
						}
					}
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			asyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestGroupData()
	{
		// Double quotes are removed from the range code before it is bound as a parameter.
		final String lesn = mLesn.getText().toString().replace("\"", "");
		final boolean byLesn = mLesn.isEnabled();
		
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>()
		{
			@Override
			protected List<String[]> doInBackground(Void... voids)
			{
				try
				{
					if (mIsZest)
					{
						// The zest query joins rn_zest_odb to its rn_zest_poz_odb positions by
						// nr_zst and to f_object_measures by plan_pos to reach measure_cd.
						if (byLesn)
						{
							return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(
									"SELECT measure_cd" +
									" FROM rn_zest_odb" +
									" INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst" +
									" INNER JOIN f_object_measures ON rn_zest_poz_odb.plan_pos=f_object_measures.plan_pos" +
									" WHERE rn_zest_odb.forest_range_cd=?" +
									" GROUP BY measure_cd", lesn).getResults();
						}
						else
						{
							// Without a range filter the rn_zest_odb header table isn't needed, so
							// the join starts at the position table.
							return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(
									"SELECT measure_cd" +
									" FROM rn_zest_poz_odb" +
									" INNER JOIN f_object_measures ON rn_zest_poz_odb.plan_pos=f_object_measures.plan_pos" +
									" GROUP BY measure_cd").getResults();
						}
					}
					else
					{
						if (byLesn)
						{
							// In zlec mode measure_cd is read from rn_zlc_poz_odb itself, joined
							// to rn_zlc_odb only to filter by range.
							return mForestInfoSearch.getDataDb().getDao(RnZlcOdb.class).queryRaw(
									"SELECT measure_cd" +
									" FROM rn_zlc_odb" +
									" INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc" +
									" WHERE rn_zlc_odb.forest_range_cd=?" +
									" GROUP BY measure_cd", lesn).getResults();
						}
						else
						{
							return mForestInfoSearch.getDataDb().getDao(RnZlcPozOdb.class).queryBuilder().selectColumns("measure_cd").groupBy("measure_cd").queryRaw().getResults();
						}
					}
				}
				catch (SQLException ex)
				{
					throw new RuntimeException("Database query error", ex);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> items)
			{
				mGroupAdapter.clear();
				if (items != null)
				{
					if (items.isEmpty())
					{
						mGroup.setText("");
						mGroup.setEnabled(false);
					}
					else
					{
						mGroup.setEnabled(true);
						for (String[] item : items)
						{
							if (item[0] != null)
							{
								mGroupAdapter.add(item[0]);
							}
						}
					}
				}
				// Activity and zest lists filter by the group value, so they wait until it is
				// settled. Setting an empty group text above also fires the group watcher, which
				// reloads them again.
				requestActivityData();
				if (mIsZest)
				{
					requestZestData();
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			asyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestActivityData()
	{
		final String lesn = mLesn.getText().toString().replace("\"", "");
		final boolean byLesn = mLesn.isEnabled();
		// An empty group value means no measure_cd filter is added.
		final String measureCd = mGroup.getText().toString().replace("\"", "");
		
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>()
		{
			@Override
			protected List<String[]> doInBackground(Void... voids)
			{
				try
				{
					if (mIsZest)
					{
						String query = "SELECT activity_cd" +
								" FROM rn_zest_odb" +
								" INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst" +
								" INNER JOIN f_object_measures ON rn_zest_poz_odb.plan_pos=f_object_measures.plan_pos";
						List<String> args = new ArrayList<String>();
						// Each condition is appended together with its argument, keeping args in
						// the same order as the ? marks. Example: byLesn false and measureCd "X"
						// gives "... WHERE measure_cd=? GROUP BY activity_cd" with args ["X"].
						if (byLesn)
						{
							query += " WHERE rn_zest_odb.forest_range_cd=?";
							args.add(lesn);
						}
						if (measureCd.length() > 0)
						{
							// The measure condition needs AND only when the range clause has
							// already opened the WHERE.
							if (byLesn)
							{
								query += " AND ";
							}
							else
							{
								query += " WHERE ";
							}
							query += "measure_cd=?";
							args.add(measureCd);
						}
						query += " GROUP BY activity_cd";
						return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(query, args.toArray(new String[args.size()])).getResults();
					}
					else
					{
						// In zlec mode activity_cd is read from rn_zlc_poz_odb, so
						// f_object_measures is not joined.
						String query = "SELECT activity_cd" +
								" FROM rn_zlc_odb" +
								" INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc";
						List<String> args = new ArrayList<String>();
						if (byLesn)
						{
							query += " WHERE rn_zlc_odb.forest_range_cd=?";
							args.add(lesn);
						}
						if (measureCd.length() > 0)
						{
							if (byLesn)
							{
								query += " AND ";
							}
							else
							{
								query += " WHERE ";
							}
							query += "measure_cd=?";
							args.add(measureCd);
						}
						query += " GROUP BY activity_cd";
						return mForestInfoSearch.getDataDb().getDao(RnZlcOdb.class).queryRaw(query, args.toArray(new String[args.size()])).getResults();
					}
				}
				catch (SQLException ex)
				{
					throw new RuntimeException("Database query error", ex);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> items)
			{
				mActivityAdapter.clear();
				if (items != null)
				{
					if (items.isEmpty())
					{
						mActivity.setText("");
						mActivity.setEnabled(false);
					}
					else
					{
						mActivity.setEnabled(true);
						for (String[] item : items)
						{
							if (item[0] != null)
							{
								mActivityAdapter.add(item[0]);
							}
						}
					}
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			asyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestZestData()
	{
		final String lesn = mLesn.getText().toString().replace("\"", "");
		final boolean byLesn = mLesn.isEnabled();
		final String measureCd = mGroup.getText().toString().replace("\"", "");
		
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>()
		{
			@Override
			protected List<String[]> doInBackground(Void... voids)
			{
				try
				{
					// DISTINCT gives one row per zest number, so no GROUP BY is appended.
					String query = "SELECT DISTINCT rn_zest_odb.nr_zst" +
							" FROM rn_zest_odb" +
							" INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst" +
							" INNER JOIN f_object_measures ON rn_zest_poz_odb.plan_pos=f_object_measures.plan_pos";
					List<String> args = new ArrayList<String>();
					if (byLesn)
					{
						query += " WHERE rn_zest_odb.forest_range_cd=?";
						args.add(lesn);
					}
					if (measureCd.length() > 0)
					{
						if (byLesn)
						{
							query += " AND ";
						}
						else
						{
							query += " WHERE ";
						}
						query += "measure_cd=?";
						args.add(measureCd);
					}
					return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(query, args.toArray(new String[args.size()])).getResults();
				}
				catch (SQLException ex)
				{
					throw new RuntimeException("Database query error", ex);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> items)
			{
				mZestAdapter.clear();
				if (items != null)
				{
					if (items.isEmpty())
					{
						mZest.setText("");
						mZest.setEnabled(false);
					}
					else
					{
						mZest.setEnabled(true);
						for (String[] item : items)
						{
							if (item[0] != null)
							{
								mZestAdapter.add(item[0]);
							}
						}
					}
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			asyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void requestSearchResult()
	{
		// Every field is read on the UI thread before the task starts; the query only uses these
		// captured values.
		final String dateFrom = mDateFrom.getText().toString();
		final String dateTo = mDateTo.getText().toString();
		final String lesn = mLesn.getText().toString().replace("\"", "");
		final boolean byLesn = mLesn.isEnabled();
		// Each prepared fragment is appended straight after a column name below, so it continues
		// that expression; an empty string means the field adds no filter.
		final String zlec = SearchHelper.prepareCondition(mZlec, mZlecOperator);
		final String wyk = SearchHelper.prepareCondition(mWyk);
		final String group = SearchHelper.prepareCondition(mGroup);
		final String activity = SearchHelper.prepareCondition(mActivity);
		final String zest = SearchHelper.prepareCondition(mZest, mZestOperator);
		
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>()
		{
			@Override
			protected List<String[]> doInBackground(Void... voids)
			{
				try
				{
					String query;
					String mainTable;
					String childTable;
					String measureTable;
					// Zest mode returns f_object_measures.object_ref, joining positions, headers
					// and measures in the WHERE clause; zlec mode returns arodes_int_num from the
					// position table.
					if (mIsZest)
					{
						query = "SELECT f_object_measures.object_ref" + 
								" FROM rn_zest_poz_odb,rn_zest_odb,f_object_measures" +
								" WHERE rn_zest_poz_odb.nr_zst=rn_zest_odb.nr_zst" +
								" AND rn_zest_poz_odb.plan_pos=f_object_measures.plan_pos";
						// These three names let the shared filter code below point each column at
						// the right table for the current mode.
						mainTable = "rn_zest_odb";
						childTable = "rn_zest_poz_odb";
						measureTable = "f_object_measures";
					}
					else
					{
						query = "SELECT rn_zlc_poz_odb.arodes_int_num" + 
								" FROM rn_zlc_poz_odb,rn_zlc_odb" + 
								" WHERE rn_zlc_poz_odb.nr_zlc=rn_zlc_odb.nr_zlc";
						mainTable = "rn_zlc_odb";
						childTable = "rn_zlc_poz_odb";
						measureTable = "rn_zlc_poz_odb";
					}
					List<String> args = new ArrayList<String>();
					// Dates are bound as text and compared with ins_dat as stored; no conversion
					// is done here.
					if (dateFrom.length() > 0)
					{
						query += " AND " + mainTable + ".ins_dat >= ?";
						args.add(dateFrom);
					}
					if (dateTo.length() > 0)
					{
						query += " AND " + mainTable + ".ins_dat <= ?";
						args.add(dateTo);
					}
					if (byLesn)
					{
						query += " AND " + mainTable + ".forest_range_cd=?";
						args.add(lesn);
					}
					// In zest mode this filters rn_zest_odb.nr_zlc, the same column the zlec list
					// was filled from.
					if (zlec.length() > 0)
					{
						query += " AND " + mainTable + ".nr_zlc" + zlec;
					}
					if (wyk.length() > 0)
					{
						// Two forms because the list shows "nazwa_1 nazwa_2" or nazwa_1 alone.
						// With a null nazwa_2 the concatenation is NULL under SQL rules, so only
						// the second test can match.
						query += " AND (" + mainTable + ".nazwa_1 || ' ' || " + mainTable + ".nazwa_2" + wyk + " OR " + mainTable + ".nazwa_1" + wyk + ")";
					}
					if (group.length() > 0)
					{
						query += " AND " + measureTable + ".measure_cd" + group;
					}
					if (activity.length() > 0)
					{
						query += " AND " + childTable + ".activity_cd" + activity;
					}
					// The zest field is hidden in zlec mode, so its condition is used only in zest
					// mode.
					if (mIsZest && zest.length() > 0)
					{
						query += " AND " + mainTable + ".nr_zst" + zest;
					}
					
					// Grouping on the returned column gives one row per object even when it
					// matches several positions.
					if (mIsZest)
					{
						query += " GROUP BY f_object_measures.object_ref";
					}
					else
					{
						query += " GROUP BY rn_zlc_poz_odb.arodes_int_num";
					}
					
					Log.d(TAG, "SQL: " + query);
					
					// The raw SQL chooses its own tables; the FArodes DAO is only used to run it.
					// Each result row is a one-column String array.
					return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryRaw(query, args.toArray(new String[args.size()])).getResults();
				}
				catch (SQLException ex)
				{
					throw new RuntimeException("Database query error", ex);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> items)
			{
				// Rows go to the activity with the description for the current mode.
				if (items != null)
				{
					if (mIsZest)
					{
						mForestInfoSearch.createSearchResult(items, mResultSourceDescZest);
					}
					else
					{
						mForestInfoSearch.createSearchResult(items, mResultSourceDescZlec);
					}
				}
			}
		};
		
		Log.d(TAG, "Searching zlec results");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			asyncTask.execute();
		}
	}
}
