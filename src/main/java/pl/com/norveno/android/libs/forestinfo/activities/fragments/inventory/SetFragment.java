/*
 * Fills a single table with the sets whose forest address matches the current arod's address at
 * seven levels of detail, from coarsest to the full address. One background task runs seven
 * equality queries and joins their results in level order, then fills the adapter on the UI
 * thread. A running flag, also read by setUserVisibleHint, shows the activity's progress indicator
 * only while this page is visible.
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FSet;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class SetFragment extends Fragment {
	private ForestInfoActivity mForestInfo = null;

	private boolean mSearchRunning = false;


	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;

		// Without a container, no view is built and no query runs.
		if (container == null) return null;

		mForestInfo = (ForestInfoActivity) getActivity();
		view = inflater.inflate(R.layout.forestinfo_1x_table, container, false);

		((TextView) view.findViewById(R.id.forestinfo_table_title)).setText(R.string.forestinfo_inventory_set_title);
		TableGridView sets = (TableGridView) view.findViewById(R.id.forestinfo_table);
		sets.setHeaderContainer((ViewGroup)view.findViewById(R.id.forestinfo_table_header));

		// The adapter is a local variable, captured by onPostExecute below instead of being kept
		// in a field.
		TableGridView.TableGridAdapter<FSet> setsAdapter = sets.new TableGridAdapter<FSet>(mForestInfo) {
			@Override
			protected String[] prepareData(FSet el) {
				return new String[]{
						el.getSetTypeDesc(),
						el.getSetName(),
						el.getAdressForest()
				};
			}
		};
		setsAdapter.setColumns(new TableGridView.TableGridColumn[]{
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_set_type), 210),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_set_name), 320),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_set_address), 180)
		});


		// The spinner is shown only when the page is visible, but the flag is always set so a
		// later visibility change can show it.
		if (this.getUserVisibleHint()) mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		mSearchRunning = true;

		AsyncTask<Void, Void, List<FSet> > asyncTask = new AsyncTask<Void, Void, List<FSet> >() {
			@Override
			protected List<FSet> doInBackground(Void... args) {
				try {
					List<FSet> sets = new ArrayList<FSet>();
					String addressForest;
					String addressMask;
					// Template whose tail fills each mask after the kept address prefix.
					String adressEmpty = "  -  - -  -      -    -";
					// Seven passes, i from 0 to 6. Passes 0 to 5 keep the first 3, 6, 8, 11, 18 or
					// 23 characters of the address, and pass 6 uses the whole address. For
					// example, pass 1 joins address characters 0 to 5 with the template from index
					// 6 on.
					for(int i = 0; i <= 6; i++) {
						addressForest = mForestInfo.getArod().getAddressForest();
						switch (i) {
							case 0: addressMask = addressForest.substring(0, 3) + adressEmpty.substring(3); break;
							case 1: addressMask = addressForest.substring(0, 6) + adressEmpty.substring(6); break;
							case 2: addressMask = addressForest.substring(0, 8) + adressEmpty.substring(8); break;
							case 3: addressMask = addressForest.substring(0, 11) + adressEmpty.substring(11); break;
							case 4: addressMask = addressForest.substring(0, 18) + adressEmpty.substring(18); break;
							case 5: addressMask = addressForest.substring(0, 23) + adressEmpty.substring(23); break;
							default: addressMask = addressForest; break;
						}
						// Exact equality on adress_forest, with each pass's matches appended after
						// the earlier, coarser ones.
						sets.addAll(mForestInfo.getDb().getDao(FSet.class).queryBuilder().where().eq("adress_forest", addressMask).query());
					}
					return sets;
				}
				catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<FSet> sets) {
				// Adds the rows in the order the seven passes found them.
				int count = sets.size();
				for (int i = 0; i < count; i++) {
					setsAdapter.add(sets.get(i));
				}

				mSearchRunning = false;
				if (SetFragment.this.getUserVisibleHint())
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		};

		// Same executor choice as the other inventory tables: the explicit thread pool on API 11
		// and later, plain execute before that.
		if (Build.VERSION.SDK_INT >= 11)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Ignored until onCreateView has set mForestInfo. Otherwise the spinner follows visibility
		// combined with the running flag.
		if (null != mForestInfo) {
			if (isVisibleToUser && mSearchRunning) mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			else mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
		}
	}
}
