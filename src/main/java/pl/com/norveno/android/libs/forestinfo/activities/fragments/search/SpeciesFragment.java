/*
 * Builds a search form for storey species and keeps the parent ForestInfoFragment's conditions in
 * step with it. The form is inflated once in onCreateView, where one shared TextWatcher is
 * attached to every text and operator field. Any edit to any field calls updateConditions, which
 * reads all fields again and resends every condition. The dominant checkbox bypasses this path and
 * sends its own state through its own listener. The species, part and class pickers start with
 * empty adapters, and each is filled by its own background query once the rows arrive.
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
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FStoreySpecies;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Search panel for the species of the storeys (f_storey_species). Every edit pushes the
 * conditions to the parent ForestInfoFragment; the species, part and class pickers are filled
 * from distinct database values.
 */
public class SpeciesFragment extends Fragment {

	private ForestInfoSearchActivity mForestInfoSearch;
	private ForestInfoFragment mForestInfoFragment;

	private ClearableInstantAutoComplete mSpecies;
	private InstantAutoComplete mPartOperator;
	private ClearableInstantAutoComplete mPart;
	private InstantAutoComplete mAgeOperator;
	private EditText mAge;
	private ClearableInstantAutoComplete mCls;
	private InstantAutoComplete mBhdOperator;
	private EditText mBhd;
	private InstantAutoComplete mHeightOperator;
	private EditText mHeight;
	private InstantAutoComplete mVolumeOperator;
	private EditText mVolume;
	private CheckBox mDominantChk;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent view group nothing is inflated, so the fields stay null and no watcher
		// can fire.
		if (container == null) {
			return null;
		}
		// Both casts throw ClassCastException if the host activity or the parent fragment is of
		// another type.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		mForestInfoFragment = (ForestInfoFragment) getParentFragment();
		View view = inflater.inflate(R.layout.forestinfo_search_species, container, false);

		// A single adapter serves all five operator pickers, and its first item is their starting
		// text.
		ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter.createFromResource(mForestInfoSearch,
				R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

		mSpecies = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_species);
		mPart = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_part);
		mCls = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_cls);
		mAge = (EditText) view.findViewById(R.id.forestinfo_search_species_age);
		mBhd = (EditText) view.findViewById(R.id.forestinfo_search_species_bhd);
		mHeight = (EditText) view.findViewById(R.id.forestinfo_search_species_height);
		mVolume = (EditText) view.findViewById(R.id.forestinfo_search_species_volume);
		mPartOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_part_operator);
		mAgeOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_age_operator);
		mBhdOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_bhd_operator);
		mHeightOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_height_operator);
		mVolumeOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_volume_operator);

		// All fields are found before any watcher is attached, since each edit rebuilds every
		// condition from all of them.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				updateConditions();
			}
		};
		for (InstantAutoComplete operator : new InstantAutoComplete[] { mPartOperator, mAgeOperator,
				mBhdOperator, mHeightOperator, mVolumeOperator }) {
			operator.setAdapter(operatorAdapter);
			// The text is set before the watcher is added, so the initial operator does not
			// trigger updateConditions.
			operator.setText(operatorAdapter.getItem(0));
			operator.addTextChangedListener(watcher);
		}
		// The three pickers are EditText subclasses, so they share the same watcher as the plain
		// number fields.
		for (EditText field : new EditText[] { mSpecies, mPart, mAge, mCls, mBhd, mHeight, mVolume }) {
			field.addTextChangedListener(watcher);
		}

		// Each call starts a separate query, so the three pickers can fill in any order.
		requestDistinctData("species_cd", mSpecies);
		requestDistinctData("part_cd", mPart);
		requestDistinctData("site_class_cd", mCls);

		mDominantChk = (CheckBox) view.findViewById(R.id.forestinfo_search_species_dominant);
		mDominantChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox state goes only through this call; updateConditions never sends it.
				mForestInfoFragment.setDominantChk(isChecked);
			}
		});

		return view;
	}

	/**
	 * All seven conditions are resent on every edit, even when only one field changed.
	 */
	private void updateConditions() {
		mForestInfoFragment.setSpecies(SearchHelper.prepareCondition(mSpecies));
		// The part is compared numerically unless the operator is "=", so the operator goes
		// first and the part is passed as a bare value.
		String partOperator = SearchHelper.getConditionOperator(mPartOperator);
		// An empty operator falls back to equality: operator text "" sends "=".
		mForestInfoFragment.setPartOperator(partOperator.length() > 0 ? partOperator : "=");
		mForestInfoFragment.setPart(SearchHelper.getConditionValue(mPart));
		mForestInfoFragment.setAge(SearchHelper.prepareCondition(mAge, mAgeOperator));
		mForestInfoFragment.setCls(SearchHelper.prepareCondition(mCls));
		mForestInfoFragment.setBhd(SearchHelper.prepareCondition(mBhd, mBhdOperator));
		mForestInfoFragment.setHeight(SearchHelper.prepareCondition(mHeight, mHeightOperator));
		mForestInfoFragment.setVolume(SearchHelper.prepareCondition(mVolume, mVolumeOperator));
	}

	/**
	 * Fills the picker with the distinct non-empty values of one f_storey_species column; with no
	 * values the picker is cleared and disabled.
	 */
	@SuppressLint("NewApi")
	private void requestDistinctData(final String column, final ClearableInstantAutoComplete field) {
		// A growable ArrayList backs the adapter so that adapter.add in onPostExecute can extend
		// it.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mForestInfoSearch,
				R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		field.setAdapter(adapter);
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					// This runs on a background thread, so the database query does not block the
					// UI.
					Dao<FStoreySpecies, String> dao = mForestInfoSearch.getDataDb().getDao(FStoreySpecies.class);
					QueryBuilder<FStoreySpecies, String> qb = dao.queryBuilder();
					// Selecting, grouping and ordering by one column yields each value once, in
					// ascending order. For example, the values "SO", null, "", "SO", "DB" become
					// "DB", "SO", because the where clause drops null and "".
					qb.selectColumns(column);
					qb.orderBy(column, true);
					qb.groupBy(column);	//DISTINCT
					Where<FStoreySpecies, String> where = qb.where();
					where.isNotNull(column);
					where.and().ne(column, "");
					// Each raw row is a String[] holding only the selected column, so the value is
					// at index 0.
					return dao.queryRaw(qb.prepareStatementString()).getResults();
				} catch (SQLException e) {
					// The SQLException is wrapped because doInBackground cannot declare it.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				// Clearing the text fires the shared watcher, which resends the conditions without
				// this field's value.
				if (result.isEmpty()) {
					field.setText("");
					field.setEnabled(false);
				} else {
					field.setEnabled(true);
					for (String[] item : result) {
						// Null entries are skipped, even though the query already excludes null
						// values.
						if (null != item[0]) {
							adapter.add(item[0]);
						}
					}
				}
			}
		};
		// From API 11 on, the thread pool executor is named explicitly so that the three picker
		// queries are not left to execute()'s default executor. Since executeOnExecutor does not
		// exist below API 11, older versions fall back to execute(), and NewApi is suppressed for
		// the same reason.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
}
