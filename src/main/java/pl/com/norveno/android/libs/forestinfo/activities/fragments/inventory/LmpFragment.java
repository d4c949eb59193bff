/*
 * Shows a single table of FLmpObject rows linked to the current arod. onCreateView inflates the
 * one-table layout, builds a seven-column adapter and starts an AsyncTask. The task's raw SQL
 * joins f_lmp_object with f_lmp_loc_object on nr_rlmp_lp and keeps rows whose location
 * arodes_int_num equals the arod id. Each result row is mapped by column position and appended on
 * the UI thread, while mSearchRunning and setUserVisibleHint keep the spinner on only while this
 * fragment is visible and the query is pending.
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

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FLmpObject;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class LmpFragment extends Fragment {
	private ForestInfoActivity mForestInfo = null;
	/**
	 * True from just before the task starts until its onPostExecute runs.
	 */
	private boolean mSearchRunning = false;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built and no query is started.
		if (container == null) {
			return null;
		}

		mForestInfo = (ForestInfoActivity) getActivity();
		View v = inflater.inflate(R.layout.forestinfo_1x_table, container, false);

		((TextView) v.findViewById(R.id.forestinfo_table_title)).setText(R.string.forestinfo_inventory_lmp_title);

		TableGridView lmpObjectsGrid = (TableGridView) v.findViewById(R.id.forestinfo_table);
		
		lmpObjectsGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_table_header));
		// A local variable despite its prefix; the task below captures it to append results.
		TableGridAdapter<FLmpObject> mLmpAdapter = lmpObjectsGrid.new TableGridAdapter<FLmpObject>(mForestInfo) {
			@Override
			protected String[] prepareData(FLmpObject el) {
				return new String[] {
					el.getNrRlmpLp(),
					el.getTypLmp(),
					el.getSpeciesCd(),
					(el.getNrIbl() != null) ? el.getNrIbl().toString() : null,
					el.getNrBnl(),
					((el.getOpis1() != null) ? el.getOpis1() : "") + ((el.getOpis2() != null) ? el.getOpis2() : ""),
					(el.getRokSkresl() != null) ? el.getRokSkresl().toString() : null
				};
			}
		};
		mLmpAdapter.setColumns(
		new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_nr), 60),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_typ), 100),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_species), 50),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_ibl), 120),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_bnl), 120),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_desc), 320),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_year), 60)
		});

		
		// The spinner is shown now only if this page is visible; otherwise setUserVisibleHint
		// shows it later while mSearchRunning is true.
		if(getUserVisibleHint()) {
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		}
		mSearchRunning = true;
		
		AsyncTask<Void, Void, List<FLmpObject>> task = new AsyncTask<Void, Void, List<FLmpObject>>() {
			@Override
		  	protected List<FLmpObject> doInBackground(Void... params) {
				try {
					// The arod id is bound as the single ? parameter. There is no ORDER BY, so
					// rows keep the order the database returns.
					GenericRawResults<FLmpObject> rawResults = mForestInfo.getDb().getDao(FLmpObject.class).queryRaw(
						"SELECT f_lmp_object.nr_rlmp_lp,f_lmp_object.typ_lmp,f_lmp_object.species_cd,f_lmp_object.nr_ibl,f_lmp_object.nr_bnl,f_lmp_object.opis1,f_lmp_object.opis2,f_lmp_object.rok_skresl " +
						"FROM f_lmp_object,f_lmp_loc_object WHERE " +
						"f_lmp_object.nr_rlmp_lp=f_lmp_loc_object.nr_rlmp_lp AND " +
						"f_lmp_loc_object.arodes_int_num=?",
						new RawRowMapper<FLmpObject>() {
							@Override
							public FLmpObject mapRow(String[] columnNames, String[] resultColumns) {
								FLmpObject lmpObject = new FLmpObject();
								// Indexes follow the SELECT column order, so changing the SELECT
								// means changing these.
								lmpObject.setNrRlmpLp(resultColumns[0]);
								lmpObject.setTypLmp(resultColumns[1]);
								lmpObject.setSpeciesCd(resultColumns[2]);
								// nr_ibl and rok_skresl arrive as strings and are converted with
								// ParseHelper.parseInt.
								lmpObject.setNrIbl(ParseHelper.parseInt(resultColumns[3]));
								lmpObject.setNrBnl(resultColumns[4]);
								lmpObject.setOpis1(resultColumns[5]);
								lmpObject.setOpis2(resultColumns[6]);
								lmpObject.setRokSkresl(ParseHelper.parseInt(resultColumns[7]));
								return lmpObject;
							}
						},
						mForestInfo.getArod().getId().toString());
					return rawResults.getResults();
				} catch (SQLException e) {
			    	// doInBackground cannot declare SQLException, so it is rethrown unchecked.
			    	throw new RuntimeException("Database query error", e);
				}
		 	}
			
		 	@Override
		 	protected void onPostExecute(List<FLmpObject> lmp) {
		 		// Runs on the UI thread; rows are appended in the order the query returned them.
		 		for(int i = 0; i < lmp.size(); i++) {
		 			mLmpAdapter.add(lmp.get(i));
		 		}
		 		mSearchRunning = false;
				if(getUserVisibleHint()) {
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
				}
		 	}
		};

		// From API 11 the task uses the thread pool so it does not wait behind other AsyncTasks.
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
