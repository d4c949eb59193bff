/*
 * Shows one table of FArodCue rows for the activity's current arod, loaded in the background.
 * onCreateView inflates the single-table layout and builds an adapter that turns each row into six
 * strings. It then starts an AsyncTask that queries the rows sorted by cue_rank_order and appends
 * them to the adapter on the UI thread. mSearchRunning records whether that query is pending, so
 * setUserVisibleHint can show the activity's progress spinner only while this fragment is both
 * visible and loading.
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
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodCue;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class CueFragment extends Fragment {
	private ForestInfoActivity mForestInfo = null;
	/**
	 * Set true just before the query task starts and false when its onPostExecute runs;
	 * setUserVisibleHint reads it to decide whether the spinner should show.
	 */
	private boolean mSearchRunning = false;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment has nowhere to attach a view, so nothing is inflated and
		// no query is started.
		if (container == null) {
			return null;
		}

		mForestInfo = (ForestInfoActivity) getActivity();
		View v = inflater.inflate(R.layout.forestinfo_1x_table, container, false);

		((TextView) v.findViewById(R.id.forestinfo_table_title)).setText(R.string.forestinfo_inventory_cue_title);

		TableGridView cuesGrid = (TableGridView) v.findViewById(R.id.forestinfo_table);
		
		cuesGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_table_header));
		TableGridAdapter<FArodCue> cuesAdapter = cuesGrid.new TableGridAdapter<FArodCue>(mForestInfo) {
			@Override
			protected String[] prepareData(FArodCue el) {
				// Each nullable numeric field becomes its string form or null; the six entries
				// must stay in the same order as the six columns set below.
				return new String[] {
					(el.getSiteNr() != null) ? el.getSiteNr().toString() : null,
					el.getMeasureCd(),
					el.getUrgency(),
					(el.getCuttingNr() != null) ? el.getCuttingNr().toString() : null,
					(el.getCuttingArea() != null) ? el.getCuttingArea().toString() : null,
					(el.getLargeTimberPerc() != null) ? el.getLargeTimberPerc().toString() : null
				};
			}

		};
		// Header text comes from string resources; the second argument is the width value handed
		// to each TableGridColumn.
		cuesAdapter.setColumns(
		new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_nr), 35),
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_group), 90),
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_urgency), 40),
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_cutting_nr), 40),
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_cutting_area), 50),
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_large_timber_perc), 50)
		});

		
		// The spinner is turned on only if this fragment is the visible page; if it becomes
		// visible later, setUserVisibleHint turns it on because mSearchRunning is already true.
		if(getUserVisibleHint()) {
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		}
		mSearchRunning = true;
		
		AsyncTask<Void, Void, List<FArodCue>> task = new AsyncTask<Void, Void, List<FArodCue>>() {
			@Override
		  	protected List<FArodCue> doInBackground(Void... params) {
				try {
			    	// Rows are filtered by the current arod id and sorted ascending by
			    	// cue_rank_order, so the adapter receives them in that order.
			    	QueryBuilder<FArodCue, ?> queryBuilder = mForestInfo.getDb().getDao(FArodCue.class).queryBuilder();
			    	queryBuilder.orderBy("cue_rank_order", true);
			    	Where<FArodCue, ?> where = queryBuilder.where();
			    	where.eq("arodes_int_num", mForestInfo.getArod().getId());
			    	return queryBuilder.query();
				} catch (SQLException e) {
			    	// doInBackground cannot declare SQLException, so the failure is rethrown
			    	// unchecked.
			    	throw new RuntimeException("Database query error", e);
				}
		 	}
			
		 	@Override
		 	protected void onPostExecute(List<FArodCue> cues) {
		 		// onPostExecute runs on the UI thread, where the adapter may be changed.
		 		for(int i = 0; i < cues.size(); i++) {
		 			cuesAdapter.add(cues.get(i));
		 		}
		 		mSearchRunning = false;
				if(getUserVisibleHint()) {
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				}
		 	}
		};

		// From API 11 the task goes to the thread pool, so it does not queue behind other
		// AsyncTasks on the serial default executor; older releases only offer execute().
		if(Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

	    return v;
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		if(mForestInfo != null) {
			if(visible && mSearchRunning) {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
}
