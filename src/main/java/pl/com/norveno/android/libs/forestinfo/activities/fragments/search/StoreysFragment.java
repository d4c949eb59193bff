/*
 * Builds the storey search form of the search screen and keeps the parent fragment's search
 * conditions in step with it. Each input gets a listener that, on every edit, rebuilds its
 * condition with SearchHelper and passes it to the parent ForestInfoFragment. Four background
 * tasks each read the distinct non-empty values of one storey column. On the UI thread they either
 * fill that field's dropdown or clear and disable the field. The host activity must be a
 * ForestInfoSearchActivity and the parent fragment a ForestInfoFragment, since both are cast
 * without checks and are shared by every listener and task.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodStorey;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class StoreysFragment extends Fragment {

	/**
	 * Host activity, used as the adapter context and as the source of the data database in every
	 * background query.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;
	/**
	 * Parent fragment that receives each rebuilt condition; all listeners write into it.
	 */
	private ForestInfoFragment mForestInfoFragment;

	private ClearableInstantAutoComplete mStorey;
	/**
	 * Starts empty and is filled only by the storey task's onPostExecute, so the dropdown has no
	 * entries until that query ends.
	 */
	private ArrayAdapter<String> mStoreyAdapter;

	private ClearableInstantAutoComplete mMixture;
	private ArrayAdapter<String> mMixtureAdapter;

	private ClearableInstantAutoComplete mDensity;
	private ArrayAdapter<String> mDensityAdapter;

	/**
	 * Operator chosen for silvicultural quality; its text is read together with mSilvQuality to
	 * build one combined condition.
	 */
	private InstantAutoComplete mSilvQualityOperator;
	private ClearableInstantAutoComplete mSilvQuality;
	private ArrayAdapter<String> mSilvQualityAdapter;

	private InstantAutoComplete mStanddensityOperator;
	private EditText mStanddensity;

	private CheckBox mRankChk;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container, no view is built and every field stays null, so no listener or
		// task is ever started.
		if (container == null) {
			return null;
		}

		// Both casts throw ClassCastException if the fragment is hosted by another activity or
		// parent fragment type.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		mForestInfoFragment = (ForestInfoFragment) getParentFragment();
		View view = inflater.inflate(R.layout.forestinfo_search_storeys, container, false);

		// One operator adapter, loaded from a resource array, serves both operator fields.
		ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter.createFromResource(mForestInfoSearch,
				R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

		// storey
		mStorey = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_storeys_storey);
		mStoreyAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mStorey.setAdapter(mStoreyAdapter);
		mStorey.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				// The condition is rebuilt from the whole field on each edit, so the parent always
				// holds the current text, including an empty field.
				mForestInfoFragment.setStorey(SearchHelper.prepareCondition(mStorey));
			}
		});
		// Called only after the adapter is attached, because the task's result is added straight
		// into mStoreyAdapter.
		requestStoreyData();

		// mixture
		mMixture = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_storeys_mixture);
		mMixtureAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mMixture.setAdapter(mMixtureAdapter);
		mMixture.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setMixture(SearchHelper.prepareCondition(mMixture));
			}
		});
		requestMixtureData();

		// density
		mDensity = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_storeys_density);
		mDensityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mDensity.setAdapter(mDensityAdapter);
		mDensity.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setDensity(SearchHelper.prepareCondition(mDensity));
			}
		});
		requestDensityData();

		// silv_quality
		mSilvQualityOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_storeys_silv_quality_operator);
		mSilvQualityOperator.setAdapter(operatorAdapter);
		// The default operator is set before the listener is added, so this first value does not
		// push a condition to the parent.
		mSilvQualityOperator.setText(operatorAdapter.getItem(0));
		// This listener reads mSilvQuality, which is assigned further down, so the operator text
		// must not change before that assignment.
		mSilvQualityOperator.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				// Both the operator listener and the value listener send the same combined
				// condition, so changing either one replaces it.
				mForestInfoFragment.setSilvQuality(SearchHelper.prepareCondition(mSilvQuality, mSilvQualityOperator));
			}
		});
		mSilvQuality = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_storeys_silv_quality);
		mSilvQualityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mSilvQuality.setAdapter(mSilvQualityAdapter);
		mSilvQuality.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setSilvQuality(SearchHelper.prepareCondition(mSilvQuality, mSilvQualityOperator));
			}
		});
		requestSilvQualityData();

		// standdensity
		mStanddensityOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_storeys_standdensity_operator);
		mStanddensityOperator.setAdapter(operatorAdapter);
		mStanddensityOperator.setText(operatorAdapter.getItem(0));
		// Uses the same pattern as silvicultural quality: a change to either the operator or the
		// number rebuilds a single stand density condition.
		mStanddensityOperator.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setStanddensity(SearchHelper.prepareCondition(mStanddensity, mStanddensityOperator));
			}
		});
		mStanddensity = (EditText) view.findViewById(R.id.forestinfo_search_storeys_standdensity);
		// A plain EditText with no dropdown, so no lookup task is started for this field.
		mStanddensity.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setStanddensity(SearchHelper.prepareCondition(mStanddensity, mStanddensityOperator));
			}
		});

		// rank
		mRankChk = (CheckBox) view.findViewById(R.id.forestinfo_search_storeys_rank);
		mRankChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox state is passed on as it is, with no condition building.
				mForestInfoFragment.setRankChk(isChecked);
			}
		});

		return view;
	}

	/**
	 * Lint is silenced because executeOnExecutor exists only from API 11, and the version check
	 * below guards the call.
	 */
	@SuppressLint("NewApi")
	private void requestStoreyData() {
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					// Runs on a worker thread and fetches the DAO from the activity's data
					// database on every request.
					Dao<FArodStorey, String> dao = mForestInfoSearch.getDataDb().getDao(FArodStorey.class);
					QueryBuilder<FArodStorey, String> qb = dao.queryBuilder();
					qb.selectColumns("storey_cd");
					qb.orderBy("storey_cd", true);
					qb.groupBy("storey_cd");	//DISTINCT
					// Rows with a null or empty storey code are excluded, so the dropdown never
					// offers a blank entry.
					Where<FArodStorey, String> where = qb.where();
					where.isNotNull("storey_cd");
					where.and().ne("storey_cd", "");
					// The raw query returns each row as a String array; with only one selected
					// column, the value is at index 0.
					GenericRawResults<String[]> rawResults = dao.queryRaw(qb.prepareStatementString());
					List<String[]> storeys = rawResults.getResults();
					return storeys;
				} catch (SQLException e) {
					// The SQLException is rethrown unchecked from the background thread, so a
					// failed query ends the task with an exception instead of reaching
					// onPostExecute.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				if (null != result) {
					// If no values exist, the field is cleared and disabled. Clearing fires the
					// text listener, which sends the parent the condition for an empty field.
					if (result.isEmpty()) {
						mStorey.setText("");
						mStorey.setEnabled(false);
					} else {
						// The field is enabled again in case it was disabled earlier.
						mStorey.setEnabled(true);
						for (String[] item : result) {
							// Any null cell is skipped so that no null string reaches the adapter.
							if (null != item[0]) {
								mStoreyAdapter.add(item[0]);
							}
						}
					}
				}
			}
		};
		// From API 11, execute() runs tasks one after another, so the thread pool executor is
		// chosen to let the four lookups run side by side.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@SuppressLint("NewApi")
	private void requestMixtureData() {
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					Dao<FArodStorey, String> dao = mForestInfoSearch.getDataDb().getDao(FArodStorey.class);
					QueryBuilder<FArodStorey, String> qb = dao.queryBuilder();
					// Same query shape as the storey lookup, but applied to the mixture column.
					qb.selectColumns("mixture_cd");
					qb.orderBy("mixture_cd", true);
					qb.groupBy("mixture_cd");	//DISTINCT
					Where<FArodStorey, String> where = qb.where();
					where.isNotNull("mixture_cd");
					where.and().ne("mixture_cd", "");
					GenericRawResults<String[]> rawResults = dao.queryRaw(qb.prepareStatementString());
					List<String[]> storeys = rawResults.getResults();
					return storeys;
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				if (null != result) {
					if (result.isEmpty()) {
						// With no mixture values, the field is emptied and disabled; the text
						// listener then sends the parent an empty mixture condition.
						mMixture.setText("");
						mMixture.setEnabled(false);
					} else {
						mMixture.setEnabled(true);
						for (String[] item : result) {
							if (null != item[0]) {
								mMixtureAdapter.add(item[0]);
							}
						}
					}
				}
			}
		};
		// Uses the same executor choice as the storey task, so this lookup does not wait behind
		// the others.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@SuppressLint("NewApi")
	private void requestDensityData() {
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					Dao<FArodStorey, String> dao = mForestInfoSearch.getDataDb().getDao(FArodStorey.class);
					QueryBuilder<FArodStorey, String> qb = dao.queryBuilder();
					// Reads the distinct density codes, sorted in ascending order, for the density
					// dropdown.
					qb.selectColumns("density_cd");
					qb.orderBy("density_cd", true);
					qb.groupBy("density_cd");	//DISTINCT
					Where<FArodStorey, String> where = qb.where();
					where.isNotNull("density_cd");
					where.and().ne("density_cd", "");
					GenericRawResults<String[]> rawResults = dao.queryRaw(qb.prepareStatementString());
					List<String[]> storeys = rawResults.getResults();
					return storeys;
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				if (null != result) {
					if (result.isEmpty()) {
						// With no density values, the field is emptied and disabled; the text
						// listener then sends the parent an empty density condition.
						mDensity.setText("");
						mDensity.setEnabled(false);
					} else {
						mDensity.setEnabled(true);
						for (String[] item : result) {
							if (null != item[0]) {
								mDensityAdapter.add(item[0]);
							}
						}
					}
				}
			}
		};
		// Uses the same executor choice, letting the density lookup run in parallel on API 11 and
		// above.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@SuppressLint("NewApi")
	private void requestSilvQualityData() {
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					Dao<FArodStorey, String> dao = mForestInfoSearch.getDataDb().getDao(FArodStorey.class);
					QueryBuilder<FArodStorey, String> qb = dao.queryBuilder();
					// Reads the distinct silvicultural quality codes for the value field paired
					// with mSilvQualityOperator.
					qb.selectColumns("silv_quality_cd");
					qb.orderBy("silv_quality_cd", true);
					qb.groupBy("silv_quality_cd");	//DISTINCT
					Where<FArodStorey, String> where = qb.where();
					where.isNotNull("silv_quality_cd");
					// The column is numeric, so the empty text is compared in raw SQL: ne() would put a bare
					// empty value into the statement.
					where.and().raw("silv_quality_cd <> ''");
					GenericRawResults<String[]> rawResults = dao.queryRaw(qb.prepareStatementString());
					List<String[]> storeys = rawResults.getResults();
					return storeys;
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				if (null != result) {
					if (result.isEmpty()) {
						// Clearing the value fires its listener, which rebuilds the combined
						// condition from the empty value and the current operator.
						mSilvQuality.setText("");
						mSilvQuality.setEnabled(false);
					} else {
						mSilvQuality.setEnabled(true);
						for (String[] item : result) {
							if (null != item[0]) {
								// Only the value field gets these entries; the operator field
								// keeps the shared operator adapter.
								mSilvQualityAdapter.add(item[0]);
							}
						}
					}
				}
			}
		};
		// Uses the same executor choice as the other three lookups.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

}
