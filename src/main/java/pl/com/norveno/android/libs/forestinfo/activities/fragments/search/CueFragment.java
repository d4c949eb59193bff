/*
 * Builds a search form for cutting-area criteria: a group field with suggestions, a cutting number
 * with operator and suggestions, cutting area and large-timber percentage with operators, and an
 * urgency checkbox. Every edit hands the parent ForestInfoFragment a condition built by
 * SearchHelper.prepareCondition through that field's setter. The operator field and the value
 * field of a criterion both call the same setter, so changing either one rebuilds the condition
 * from both. Suggestions for group and cutting number come from background queries of distinct
 * non-empty column values, and an empty result disables the field.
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

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodCue;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class CueFragment extends Fragment {

	/**
	 * Parent fragment that receives every condition set on this form; cast in onCreateView.
	 */
	private ForestInfoFragment mForestInfoFragment;

	private ForestInfoSearchActivity mForestInfoSearch;

	private ClearableInstantAutoComplete mGroup;
	private ArrayAdapter<String> mGroupAdapter;
	private InstantAutoComplete mCuttingNrOperator;
	private ClearableInstantAutoComplete mCuttingNr;
	private ArrayAdapter<String> mCuttingNrAdapter;
	private InstantAutoComplete mCuttingAreaOperator;
	private EditText mCuttingArea;
	private InstantAutoComplete mLargeTimberPercOperator;
	private EditText mLargeTimberPerc;
	private CheckBox mUrgencyChk;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View searchView = null;

		// Without a container nothing is inflated, null is returned and the fields stay unset.
		if (container != null) {
			mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
			mForestInfoFragment = (ForestInfoFragment) getParentFragment();

			searchView = inflater.inflate(R.layout.forestinfo_search_cue, container, false);

			// One adapter is shared by the three operator fields, and each of them starts on its
			// first entry.
			ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter.createFromResource(mForestInfoSearch,
					R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

			// Gospodarstwo
			mGroup = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_cue_group);
			// Starts empty; requestGroupData fills it when its query finishes.
			mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch,
					R.layout.forestinfo_dropdown_item, new ArrayList<String>());
			mGroup.setAdapter(mGroupAdapter);
			mGroup.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					mForestInfoFragment.setGroup(SearchHelper.prepareCondition(mGroup));
				}
			});
			// Started only after the adapter is attached, because onPostExecute adds the results
			// to it.
			requestGroupData();

			// Numer zrebu
			mCuttingNrOperator = (InstantAutoComplete) searchView
					.findViewById(R.id.forestinfo_search_cue_cutting_nr_operator);
			mCuttingNrOperator.setAdapter(operatorAdapter);
			// The initial operator is set before the watcher is attached, so it does not call
			// setCuttingNr while mCuttingNr is still unassigned.
			mCuttingNrOperator.setText(operatorAdapter.getItem(0));
			mCuttingNrOperator.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					// Changing only the operator recomputes the condition with the current value,
					// so the parent always holds both parts together.
					mForestInfoFragment.setCuttingNr(SearchHelper.prepareCondition(mCuttingNr, mCuttingNrOperator));
				}
			});
			mCuttingNr = (ClearableInstantAutoComplete) searchView.findViewById(R.id.forestinfo_search_cue_cutting_nr);
			mCuttingNrAdapter = new ArrayAdapter<String>(mForestInfoSearch,
					R.layout.forestinfo_dropdown_item, new ArrayList<String>());
			mCuttingNr.setAdapter(mCuttingNrAdapter);
			mCuttingNr.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					mForestInfoFragment.setCuttingNr(SearchHelper.prepareCondition(mCuttingNr, mCuttingNrOperator));
				}
			});
			requestCuttingNrData();

			// Powierzchnia zrebu
			mCuttingAreaOperator = (InstantAutoComplete) searchView
					.findViewById(R.id.forestinfo_search_cue_cutting_area_operator);
			mCuttingAreaOperator.setAdapter(operatorAdapter);
			// Set before its watcher is attached, for the same reason as the cutting number
			// operator.
			mCuttingAreaOperator.setText(operatorAdapter.getItem(0));
			mCuttingAreaOperator.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					// Same pairing as for the cutting number: operator and area text feed one
					// condition.
					mForestInfoFragment.setCuttingArea(SearchHelper.prepareCondition(mCuttingArea, mCuttingAreaOperator));
				}
			});
			mCuttingArea = (EditText) searchView.findViewById(R.id.forestinfo_search_cue_cutting_area);
			mCuttingArea.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					mForestInfoFragment.setCuttingArea(SearchHelper.prepareCondition(mCuttingArea, mCuttingAreaOperator));
				}
			});

			// Procent dobrego surowca
			mLargeTimberPercOperator = (InstantAutoComplete) searchView
					.findViewById(R.id.forestinfo_search_cue_large_timber_perc_operator);
			mLargeTimberPercOperator.setAdapter(operatorAdapter);
			// Set before its watcher is attached, for the same reason as the other operators.
			mLargeTimberPercOperator.setText(operatorAdapter.getItem(0));
			mLargeTimberPercOperator.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					mForestInfoFragment.setLargeTimberPerc(SearchHelper.prepareCondition(mLargeTimberPerc,
							mLargeTimberPercOperator));
				}
			});
			mLargeTimberPerc = (EditText) searchView.findViewById(R.id.forestinfo_search_cue_large_timber_perc);
			mLargeTimberPerc.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					mForestInfoFragment.setLargeTimberPerc(SearchHelper.prepareCondition(mLargeTimberPerc,
							mLargeTimberPercOperator));
				}
			});

			// Pilnosc
			mUrgencyChk = (CheckBox) searchView.findViewById(R.id.forestinfo_search_cue_urgency);
			mUrgencyChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The checkbox state goes to the parent as a plain boolean, with no operator.
					mForestInfoFragment.setUrgencyChk(isChecked);
				}
			});
		}

		return searchView;
	}

	// -----------------------------------------------------------------------
	// OBSLUGA GOSPODARSTWO
	// -----------------------------------------------------------------------

	@SuppressLint("NewApi")
	private void requestGroupData() {

		// The query lists each non-null, non-empty measure_cd value once, because of the groupBy,
		// in ascending order; each raw row is a one-element String array.
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected List<String[]> doInBackground(Void... params) {

				try {
					GenericRawResults<String[]> rawResult = mForestInfoSearch.getDataDb()
							.getDao(FArodCue.class).queryBuilder()
							.selectColumns("measure_cd")
							.orderBy("measure_cd", true)
							.groupBy("measure_cd")
							.where()
							.isNotNull("measure_cd").and().ne("measure_cd", "")
							.queryRaw();

					return rawResult.getResults();

				} catch (SQLException e) {
					// Rethrown unchecked on the background thread, so no suggestions are
					// delivered.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> items) {

				// With no values the field is cleared and disabled; otherwise it is enabled and
				// the values become suggestions.
				if (items != null) {
					if (items.isEmpty()) {
						mGroup.setText("");
						mGroup.setEnabled(false);

					} else {
						mGroup.setEnabled(true);
						for (String[] item : items) {
							// Null entries are skipped when filling the adapter.
							if (item[0] != null) {
								mGroupAdapter.add(item[0]);
							}
						}
					}
				}
			}
		};

		// From Honeycomb on, plain execute runs tasks one at a time; the thread-pool executor lets
		// the two suggestion queries run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

	// -----------------------------------------------------------------------
	// OBSLUGA NUMER ZREBU
	// -----------------------------------------------------------------------

	@SuppressLint("NewApi")
	private void requestCuttingNrData() {

		// Same shape as the group query, but over cutting_nr.
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected List<String[]> doInBackground(Void... params) {

				try {
					GenericRawResults<String[]> rawResult = mForestInfoSearch.getDataDb()
							.getDao(FArodCue.class).queryBuilder()
							.selectColumns("cutting_nr")
							.orderBy("cutting_nr", true)
							.groupBy("cutting_nr")
							.where()
							// numeric column: the empty text is compared in raw SQL, as ne() would
							// put a bare empty value into the statement
							.isNotNull("cutting_nr").and().raw("cutting_nr <> ''")
							.queryRaw();

					return rawResult.getResults();

				} catch (SQLException e) {
					// Rethrown unchecked on the background thread, so no suggestions are
					// delivered.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> items) {

				// An empty result disables the operator together with the value, since a condition
				// cannot be built without values.
				if (items != null) {
					if (items.isEmpty()) {
						mCuttingNr.setText("");
						mCuttingNr.setEnabled(false);
						mCuttingNrOperator.setEnabled(false);

					} else {
						mCuttingNr.setEnabled(true);
						for (String[] item : items) {
							if (item[0] != null) {
								// Each distinct cutting number becomes a suggestion, in the
								// query's ascending order.
								mCuttingNrAdapter.add(item[0]);
							}
						}
					}
				}
			}
		};

		// Run on the thread pool from Honeycomb on, so this query does not wait behind the group
		// query.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
}
