/*
 * Shows the stored record for the activity's current arod: onCreateView inflates the layout,
 * caches fourteen text views and starts a background query, and onPostExecute fills those views on
 * the UI thread. The query reads the FSubarea row whose id equals the arod's id, then attaches its
 * rank-ordered category, stand pec and goal lists. mSearchRunning is shared by the task and
 * setUserVisibleHint, so the activity's progress indicator shows only while the query runs and the
 * fragment is visible to the user.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodCategory;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodGoal;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodStandPec;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.views.MarqueeTextView;

public class SubareaFragment extends Fragment {
	/**
	 * Fragment is using data from this object
	 */
	private ForestInfoActivity mForestInfo = null;
	/**
	 * True while the background query is running (progress bar shown)
	 */
	private boolean mSearchRunning = false;

	/**
	 * Cached in onCreateView and filled by onPostExecute; each shows one subarea value, or a
	 * joined list for categories, pecs and species.
	 */
	private MarqueeTextView mAreaType;
	private MarqueeTextView mProtCategory;
	private MarqueeTextView mForestPec;
	private MarqueeTextView mStandStruct;
	private MarqueeTextView mSilviculture;
	private MarqueeTextView mRotationAge;
	private MarqueeTextView mSubArea;
	private MarqueeTextView mSiteType;
	private MarqueeTextView mMoisure;
	private MarqueeTextView mDegradation;
	private MarqueeTextView mSpecies;
	private MarqueeTextView mVegCover;
	private MarqueeTextView mSoilKind;
	private MarqueeTextView mSoilSubtype;
	
	
	
	/**
	 * Called by FragmentManager
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null container means the fragment is not being placed in a layout, so nothing is
		// inflated and no query is started.
		if (container == null)
		{
			return null;
		}

		// The host must be a ForestInfoActivity or the cast throws; it supplies the database, the
		// current arod and the progress indicator used below.
		mForestInfo = (ForestInfoActivity)getActivity();
		View subareaView = inflater.inflate(R.layout.forestinfo_inventory_subarea, container, false);

		mAreaType = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_area_type);
		mProtCategory = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_prot_category);
		mForestPec = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_forest_pec);
		mStandStruct = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_stand_struct);
		mSilviculture = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_silviculture);
		mRotationAge = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_rotation_age);
		mSubArea = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_sub_area);
		mSiteType = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_site_type);
		mMoisure = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_moisure);
		mDegradation = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_degradation);
		mSpecies = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_species);
		mVegCover = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_veg_cover);
		mSoilKind = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_soil_kind);
		mSoilSubtype = (MarqueeTextView)subareaView.findViewById(R.id.forestinfo_inventory_subarea_soil_subtype);

        if (getUserVisibleHint()) // setUserVisibleHint(true) may have been called before onCreateView
        {
            mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
        }
        // Set before the task starts so that a later setUserVisibleHint(true) turns the indicator
        // back on while the query is still running.
        mSearchRunning = true;

		// The queries run off the UI thread; onPostExecute then runs on the UI thread, where the
		// views may be touched.
		AsyncTask<Void, Void, FSubarea> asyncTask = new AsyncTask<Void, Void, FSubarea>(){
			@Override
			protected FSubarea doInBackground(Void... params) {
				try {
					Dao<FSubarea, Integer> daoSubarea = mForestInfo.getDb().getDao(FSubarea.class);
					Integer arodId = mForestInfo.getArod().getId();
					// The subarea row shares its primary key with the arod, so the arod id is
					// looked up directly; the result is null when no row exists.
					FSubarea subarea = daoSubarea.queryForId(arodId);
                    // The child lists are loaded only for an existing row; each is filtered by
                    // arodes_int_num and sorted ascending by its own rank column.
                    if (subarea != null)
                    {
                        subarea.setArodCategories(mForestInfo.getDb().getDao(FArodCategory.class).queryBuilder().orderBy("prot_rank_order", true).where().eq("arodes_int_num", arodId).query()); // rank_order order (1, 2, 3, ...) - primary, secondary
                        subarea.setArodStandPecs(mForestInfo.getDb().getDao(FArodStandPec.class).queryBuilder().orderBy("pec_rank_order", true).where().eq("arodes_int_num", arodId).query()); // rank_order order (1, 2, 3, ...) - primary, secondary
                        subarea.setArodGoals(mForestInfo.getDb().getDao(FArodGoal.class).queryBuilder().orderBy("goal_rank_order", true).where().eq("goal_type_fl", "D").and().eq("arodes_int_num", arodId).query()); // Only D goal
                    }
					return subarea;
				} catch (SQLException e) {
					// doInBackground cannot throw a checked exception, so it is wrapped; it is
					// raised on the background thread and onPostExecute is not reached.
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(FSubarea subarea) {
				if (subarea == null) {
					// No subarea record for this arod: just stop the progress indicator
					mSearchRunning = false;
					if (getUserVisibleHint()) {
						mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
					}
					return;
				}
				mAreaType.setText(subarea.getAreaTypeCd());
				
				List<FArodCategory> arodCategories = subarea.getArodCategories();
				// Joins the codes in rank order with ", ", e.g. codes A, B, C give "A, B, C"; an
				// empty list leaves the field empty. The last element is found by reference, so
				// only after it is the separator skipped.
				String protCategories = "";
				if (arodCategories.size() > 0) {
					FArodCategory last = arodCategories.get(arodCategories.size() - 1);
					for (FArodCategory actual : arodCategories) {
						protCategories += actual.getProtCategoryCd();
						if (actual != last) {
							protCategories += ", ";
						}
					}
				}
				mProtCategory.setText(protCategories);
				
				List<FArodStandPec> arodPecs = subarea.getArodStandPecs();
				// Same joining as for the categories, over the forest pec codes of the stand pec
				// rows.
				String forestPecs = "";
				if (arodPecs.size() > 0) {
					FArodStandPec last = arodPecs.get(arodPecs.size() - 1);
					for (FArodStandPec actual : arodPecs) {
						forestPecs += actual.getForestPecCd();
						if (actual != last) {
							forestPecs += ", ";
						}
					}
				}
				mForestPec.setText(forestPecs);
				
				mStandStruct.setText(subarea.getStandStructCd());
				mSilviculture.setText(subarea.getSilvicultureCd());
				// A null number is shown as null rather than being turned into the text "null".
				mRotationAge.setText(subarea.getRotationAge() == null ? null : subarea.getRotationAge().toString());
				mSubArea.setText(subarea.getSubArea() == null ? null : subarea.getSubArea().toString());
				mSiteType.setText(subarea.getSiteTypeCd());
				mMoisure.setText(subarea.getMoistureCd());
				mDegradation.setText(subarea.getDegradationCd());
				
				List<FArodGoal> arodGoals = subarea.getArodGoals();
				// The D goal species codes are joined with single spaces instead of commas, so
				// codes X and Y give "X Y".
				String goals = "";
				if (arodGoals.size() > 0) {
					FArodGoal last = arodGoals.get(arodGoals.size() - 1);
					for (FArodGoal actual : arodGoals) {
						goals += actual.getSpeciesCd();
						if (actual != last) {
							goals += " ";
						}
					}
				}
				mSpecies.setText(goals);
				
				mVegCover.setText(subarea.getVegCoverCd());
				mSoilKind.setText(subarea.getSoilKindCd());
				mSoilSubtype.setText(subarea.getSoilSubtypeCd());
				
                 // Cleared only once every view has been filled; the indicator is then hidden if
                 // the fragment is currently visible.
                 mSearchRunning = false;
                 if (getUserVisibleHint())
                 {
                     mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
                 }
              }
            };
            // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor,
            // so the thread pool lets this query run beside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                asyncTask.execute();
            }
            
		
		return subareaView;
	}
	
    /**
     * Before onCreateView sets mForestInfo nothing happens here; after it, the indicator is shown
     * only when the fragment becomes visible while the query is still running, and hidden in every
     * other case.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (mForestInfo != null) {
            if (isVisibleToUser && mSearchRunning)
            {
                mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
            }
            else
            {
                mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
            }                 
        }
    }
}
