/*
 * Builds the parcel search form and turns its filled-in fields into one SQL query whose result is
 * a list of matching f_arodes rows. onCreateView must run first with a non-null container: it
 * caches the host ForestInfoSearchActivity, binds every field and starts two background lookups
 * that fill the land-use and soil-quality code pickers. onResume and requestSearchResult use that
 * cached activity and those fields. requestSearchResult reads each field on the UI thread, then
 * builds and runs the joined query on a worker thread and hands the rows back to the host.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcelLandUse;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class ParcelFragment extends Fragment implements SearchFragment {

	private static final String TAG = ParcelFragment.class.getSimpleName();
	/**
	 * Plain filter inputs; each one is turned into a condition by SearchHelper.prepareCondition
	 * when a search is requested.
	 */
	private EditText mCountyCd, mDistrictCd, mMunicipalityCd, mCommunityCd,
			mParcelNr, mRegisterNr, mLandUseArea, mParcelArea, mDistCourtRegNr;
	/**
	 * Operator and unit pickers that belong to the two area inputs; the area condition is built
	 * from all three together.
	 */
	private InstantAutoComplete mLandUseAreaOperator, mParcelAreaOperator,
			mLandUseAreaUnit, mParcelAreaUnit;
	private ClearableInstantAutoComplete mAreaUseCd, mQualityCd;
	/**
	 * Start empty and are filled from the database after the view is created, so their items
	 * appear only once the lookup tasks finish.
	 */
	private ArrayAdapter<String> mAreaUseCdAdapter, mQualityCdAdapter;
	/**
	 * Set only in onCreateView; it supplies the database and receives the search results.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;

	private String mResultSourceDesc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		// With no container the method returns no view and leaves every field and
		// mForestInfoSearch unset.
		if (container == null) {
			view = null;
		} else {
			mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
			view = inflater.inflate(R.layout.forestinfo_search_parcel,
					container, false);

			// Both operator and unit adapters are shared by the parcel-area row and the
			// land-use-area row.
			ArrayAdapter<CharSequence> adapterOperator = ArrayAdapter
					.createFromResource(mForestInfoSearch,
							R.array.forestinfo_search_operators,
							R.layout.forestinfo_dropdown_item_operators);
			ArrayAdapter<CharSequence> adapterArea = ArrayAdapter
					.createFromResource(mForestInfoSearch,
							R.array.forestinfo_search_area_units,
							R.layout.forestinfo_dropdown_item_units);

			mCountyCd = (EditText) view
					.findViewById(R.id.forestinfo_search_parcel_county_cd);
			mDistrictCd = (EditText) view
					.findViewById(R.id.forestinfo_search_parcel_district_cd);
			mMunicipalityCd = (EditText) view
					.findViewById(R.id.forestinfo_search_parcel_municipality_cd);
			mCommunityCd = (EditText) view
					.findViewById(R.id.forestinfo_search_parcel_community_cd);
			mParcelNr = (EditText) view
					.findViewById(R.id.forestinfo_search_parcel_parcel_nr);
			mParcelAreaOperator = (InstantAutoComplete) view
					.findViewById(R.id.forestinfo_search_parcel_area_operator);
			mParcelAreaOperator.setAdapter(adapterOperator);
			// Preselecting the first operator means an area condition always has an operator even
			// if the user never opens the picker.
			mParcelAreaOperator.setText(adapterOperator.getItem(0));
			mParcelArea = (EditText) view
					.findViewById(R.id.forestinfo_search_parcel_area);
			mParcelAreaUnit = (InstantAutoComplete) view
					.findViewById(R.id.forestinfo_search_parcel_area_unit);
			mParcelAreaUnit.setAdapter(adapterArea);
			mParcelAreaUnit.setText(adapterArea.getItem(0));
			mDistCourtRegNr = (EditText) view
					.findViewById(R.id.forestinfo_search_parcel_dist_court_reg_nr);
			mRegisterNr = (EditText) view
					.findViewById(R.id.forestinfo_search_parcel_register_nr);
			mAreaUseCd = (ClearableInstantAutoComplete) view
					.findViewById(R.id.forestinfo_search_parcel_land_use_area_use_cd);
			mAreaUseCdAdapter = new ArrayAdapter<String>(mForestInfoSearch,
					R.layout.forestinfo_dropdown_item, new ArrayList<String>());
			mAreaUseCd.setAdapter(mAreaUseCdAdapter);
			// Started after the adapter is attached, because the task's onPostExecute adds codes
			// straight into mAreaUseCdAdapter.
			requestAreaUseCdData();
			mQualityCd = (ClearableInstantAutoComplete) view
					.findViewById(R.id.forestinfo_search_parcel_land_use_quality_cd);
			mQualityCdAdapter = new ArrayAdapter<String>(mForestInfoSearch,
					R.layout.forestinfo_dropdown_item, new ArrayList<String>());
			mQualityCd.setAdapter(mQualityCdAdapter);
			requestQualityCdData();
			mLandUseAreaOperator = (InstantAutoComplete) view
					.findViewById(R.id.forestinfo_search_parcel_land_use_area_operator);
			mLandUseAreaOperator.setAdapter(adapterOperator);
			mLandUseAreaOperator.setText(adapterOperator.getItem(0));
			mLandUseArea = (EditText) view
					.findViewById(R.id.forestinfo_search_parcel_land_use_area);
			mLandUseAreaUnit = (InstantAutoComplete) view
					.findViewById(R.id.forestinfo_search_parcel_land_use_area_unit);
			mLandUseAreaUnit.setAdapter(adapterArea);
			mLandUseAreaUnit.setText(adapterArea.getItem(0));
			// Resolved once here and passed with every result list to the host.
			mResultSourceDesc = getString(R.string.forestinfo_search_parcel_result_desc);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the action bar shows this form's icon and title each time the
		// fragment returns to the front.
		ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_inventory);
		actionBar.setTitle(getString(R.string.forestinfo_inventory_parcel_title));
	}

	@SuppressLint("NewApi")
	private void requestAreaUseCdData() {
		// GROUP BY with ascending ORDER BY gives one row per distinct area_use_cd in sorted order,
		// and each row's first element is the code.
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					return mForestInfoSearch
							.getDataDb()
							.getDao(FParcelLandUse.class)
							.queryBuilder()
							.selectColumns("area_use_cd")
							.selectColumns("area_use_cd")
							.orderBy("area_use_cd", true)
							.groupBy("area_use_cd")
							.queryRaw().getResults();
				} catch (SQLException e) {
					// Rethrowing unchecked makes the task fail instead of delivering a result, so
					// onPostExecute does not run after a query error.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				if (result == null) {
					// Error appears
				} else {
					// If no codes exist, the picker is cleared and disabled, so this filter cannot
					// be set. Otherwise each non-null code is added, which skips the group that
					// rows without a code produce.
					if (result.isEmpty()) {
						mAreaUseCd.setText("");
						mAreaUseCd.setEnabled(false);
					} else {
						mAreaUseCd.setEnabled(true);
						for (String[] row : result) {
							if (row[0] != null) {
								mAreaUseCdAdapter.add(row[0]);
							}
						}
					}
				}
			}
		};
		// From API 11 a plain execute runs tasks one at a time, so the thread-pool executor lets
		// the two lookups and a search run side by side. Older versions already run execute on a
		// pool.
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

	@SuppressLint("NewApi")
	private void requestQualityCdData() {
		// Same lookup as requestAreaUseCdData, for the distinct soil_quality_cd values that fill
		// mQualityCd.
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					return mForestInfoSearch
							.getDataDb()
							.getDao(FParcelLandUse.class)
							.queryBuilder()
							.selectColumns("soil_quality_cd")
							.orderBy("soil_quality_cd", true)
							.groupBy("soil_quality_cd")
							.queryRaw().getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				if (result == null) {
					// Error appears
				} else {
					if (result.isEmpty()) {
						mQualityCd.setText("");
						mQualityCd.setEnabled(false);
					} else {
						mQualityCd.setEnabled(true);
						for (String[] row : result) {
							if (row[0] != null) {
								mQualityCdAdapter.add(row[0]);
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

	@SuppressLint("NewApi")
	@Override
	public void requestSearchResult() {
		// All fields are read here on the UI thread before the task starts; the final copies are
		// what the worker thread sees. An empty string means the field adds no filter.
		final String countyCd = SearchHelper.prepareCondition(mCountyCd);
		final String districtCd = SearchHelper.prepareCondition(mDistrictCd);
		final String municipalityCd = SearchHelper
				.prepareCondition(mMunicipalityCd);
		final String communityCd = SearchHelper.prepareCondition(mCommunityCd);
		final String parcelNr = SearchHelper.prepareCondition(mParcelNr);
		final String parcelArea = SearchHelper.prepareCondition(mParcelArea,
				mParcelAreaOperator, mParcelAreaUnit);
		final String distCourtRegNr = SearchHelper
				.prepareCondition(mDistCourtRegNr);
		final String registerNr = SearchHelper.prepareCondition(mRegisterNr);
		final String areaUseCd = SearchHelper.prepareCondition(mAreaUseCd);
		final String qualityCd = SearchHelper.prepareCondition(mQualityCd);
		final String landUseArea = SearchHelper.prepareCondition(mLandUseArea,
				mLandUseAreaOperator, mLandUseAreaUnit);

		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					// The base join links each arodes to parcels through f_arod_land_use and
					// f_parcel_land_use, matching on both parcel_int_num and shape_nr.
					String str = "SELECT f_arodes.arodes_int_num"
							+ " FROM f_arodes,f_arod_land_use,f_parcel_land_use,f_parcel"
							+ " WHERE f_arodes.arodes_int_num=f_arod_land_use.arodes_int_num"
							+ " AND f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num"
							+ " AND f_arod_land_use.shape_nr=f_parcel_land_use.shape_nr"
							+ " AND f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num";

					// Each condition already carries its comparison operator
					if (countyCd.length() > 0)
						str += " AND f_parcel.county_cd" + countyCd;
					// Only non-empty conditions are appended, so a blank form returns every arodes
					// that has any parcel link.
					if (districtCd.length() > 0)
						str += " AND f_parcel.district_cd" + districtCd;
					if (municipalityCd.length() > 0)
						str += " AND f_parcel.municipality_cd"
								+ municipalityCd;
					if (communityCd.length() > 0)
						str += " AND f_parcel.community_cd" + communityCd;
					if (parcelNr.length() > 0)
						str += " AND f_parcel.parcel_nr" + parcelNr;
					// Built from the value, operator and unit fields together, unlike the
					// single-field conditions.
					if (parcelArea.length() > 0)
						str += " AND f_parcel.parcel_area" + parcelArea;
					if (distCourtRegNr.length() > 0)
						str += " AND f_parcel.dist_court_reg_nr"
								+ distCourtRegNr;
					if (registerNr.length() > 0)
						str += " AND f_parcel.land_register_nr" + registerNr;
					// These filters apply to the land-use row, not to the parcel, so one arodes
					// can match through any one of its land-use rows.
					if (areaUseCd.length() > 0)
						str += " AND f_parcel_land_use.area_use_cd" + areaUseCd;
					if (qualityCd.length() > 0)
						str += " AND f_parcel_land_use.soil_quality_cd" + qualityCd;
					if (landUseArea.length() > 0)
						str += " AND f_parcel_land_use.land_use_area"
								+ landUseArea;

					// One arodes can match through several land-use rows or parcels; grouping
					// returns each arodes_int_num once.
					str += " GROUP BY f_arodes.arodes_int_num";

					Log.d(TAG, "SQL: " + str);

					// Each returned String[] holds a single value, the arodes_int_num.
					return mForestInfoSearch.getDataDb()
							.getDao(FArodes.class).queryRaw(str).getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				if (result == null) {
					// Error appears
				} else {
					// The host receives the rows together with the label resolved in onCreateView.
					mForestInfoSearch.createSearchResult(result,
							mResultSourceDesc);
				}
			}
		};

		Log.d(TAG, "Searching parcel results");
		// Uses the same executor choice as the lookups, so a search is not queued behind an
		// unfinished lookup on API 11 and later.
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
}
