/*
 * Fills a five-column table with per-stand, per-layer, per-species mass rows for the estimates
 * selected in the parent fragment. The parent reports selection changes, which post a shared
 * runnable on a handler. That runnable starts a background task that runs one UNION query and maps
 * each row by its type column. The task then folds adjacent rows with equal lok, warstwa and
 * gat_kod into one MassData row and loads the result into the adapter on the UI thread. The
 * mSearchRunning flag is shared with setUserVisibleHint so the progress indicator shows only while
 * a query runs and this tab is visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcMasy2;
import pl.com.norveno.android.libs.forestinfo.data.models.AcMasyPrj;
import pl.com.norveno.android.libs.forestinfo.data.models.AcSwsp;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class MassFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container no view is built and the fields assigned below stay unset.
        if (container == null) {
            return null;
		}


        // These casts need the host activity to be a ForestInfoActivity and the parent fragment to
        // be a SzacFragment, or they throw ClassCastException.
        mForestInfo = (ForestInfoActivity)getActivity();
        mSzac = (SzacFragment)getParentFragment();
		
        View view = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);

        mMassGrid = (TableGridView)view.findViewById(R.id.forestinfo_lower_tab_table);
        mMassGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_lower_tab_table_header));
        mMassGrid.setRowColorMode(2);
        
        // Each MassData becomes five cells in the same order as the columns set below, and its row
        // id is the lok string.
        mMassAdapter = mMassGrid.new TableGridAdapter<MassData>(mForestInfo) {
        	
            @Override
            protected String[] prepareData(MassData apiData) {
                return new String[] {
                	apiData.gatKod,
                	apiData.warstwa,
                	apiData.gr24,
                	apiData.gr25_34,
                	apiData.gr35
                };
            }
            
            
			@Override
			protected String getItemId(MassData apiData) {
				return apiData.lok;
			}
        };
        
        mMassAdapter.setColumns(new TableGridView.TableGridColumn[] {
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_mass_gat), 60),
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_mass_warstwa), 90),
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_mass_kl_grub_1), 90),
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_mass_kl_grub_2), 90),
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_mass_kl_grub_3), 90)
        });
        

        return view;
    }
    
    

	@Override
	public void onSzacSelectionChanged(List<String> selectedSzac, HashMap<String, Integer> selectedColors, boolean isSelect) {
		
		// Colors are applied at once, even when the data reload below is deferred.
		mMassGrid.setSelectedColors(selectedColors);
		
		// A selection queries immediately. Any other change is debounced: removing the pending
		// runnable before reposting means several changes within 500 ms trigger a single query.
		if (isSelect) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		} else {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, 500);
		}
	}
    

    
    @Override
    public void onResume() {

    	// The listener is registered only while resumed and is removed again in onPause.
    	mSzac.addSzacSelectionChangedListener(this);
        
        final List<String> selectedSzac = mSzac.getSelectedSzac();
        mMassGrid.setSelectedColors(mSzac.getSelectedColors());
        
        // With an empty selection no query runs and the grid keeps whatever rows it already shows.
        if (selectedSzac.size() > 0) {
        	mHandler.removeCallbacks(mSearchRunnable);
        	mHandler.post(mSearchRunnable);
        }
        
    	super.onResume();
    }
    
    
    
    @Override
    public void onPause() {

    	mSzac.removeSzacSelectionChangedListener(this);
    	super.onPause();
    }
    
    
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	
    	super.setUserVisibleHint(isVisibleToUser);
    	
    	// mForestInfo is set only in onCreateView, and this method can be called before that.
    	if (mForestInfo != null) {
	    	// The indicator is shown only when this tab is visible and a query is in flight, so
	    	// switching tabs hides it.
	    	if (isVisibleToUser && mSearchRunning) {
	    		mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
	    	} else {
	    		mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
	    	}
    	}
    }
    
    
    
    @SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	private void requestMassData() {
		
    	// The flag is set before the task starts so that a tab becoming visible mid-query can show
    	// the indicator.
    	mSearchRunning = true;
    	if (getUserVisibleHint()) {
    		mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
    	}
    	
		AsyncTask<Void, Void, List<MassData>> task = new AsyncTask<Void, Void, List<MassData>>() {

			@Override
			protected List<MassData> doInBackground(Void... params) {
				
				List<Object> massObjects = new ArrayList<Object>();
				
				try {
					
					List<AcLok> selectedSzacData = mSzac.getSelectedSzacData();
					
					// Builds a quoted, comma-separated IN list; for example, lok values 12 and 15
					// give "12","15".
					String szacIn = "";
					for (int i=0; i < selectedSzacData.size(); i++)
					{
						szacIn += '"' + selectedSzacData.get(i).getLok().toString() + '"';
						if (i < selectedSzacData.size() - 1) szacIn += ',';
					}
					
					// Both SELECTs return the same seven columns: typ_szac, gat_kod, kl_grub, two
					// mass values (NULL in the ac_masy2 branch), warstwa and lok. The ORDER BY
					// sorts the whole union, so rows with the same lok, warstwa and gat_kod are
					// adjacent, which the grouping loop below depends on.
					massObjects = mForestInfo.getDb().getDao(AcMasy2.class).queryRaw(
							"SELECT " + "ac_lok.typ_szac" + ','
									+ "ac_swsp.gat_kod" + ','
									+ "ac_masy2.kl_grub" + ','
									+ "NULL,"
									+ "NULL,"
									+ "ac_swsp.warstwa" + ','
									+ "ac_lok.lok"
							+ " FROM " + "ac_lok"
							+ " INNER JOIN " + "ac_masy2"
							+ " ON " + "ac_masy2.lok" + '=' + "ac_lok.lok"
							+ " INNER JOIN " + "ac_swsp"
							+ " ON " + "ac_swsp.lok" + '=' + "ac_masy2.lok"
							+ " AND " + "ac_swsp.gat_kod" + '=' + "ac_masy2.gat_kod"
							+ " AND " + "ac_masy2.lok" + " IN(" + szacIn + ")"
							+ " UNION ALL "

							+ " SELECT " + "ac_lok.typ_szac" + ','
							+ "ac_swsp.gat_kod" + ','
							+ "ac_masy_prj.kl_grub" + ','
							+ "ac_masy_prj.masa_prop" + ','
							+ "ac_masy_prj.masa_obl" + ','
							+ "ac_swsp.warstwa" + ','
							+ "ac_lok.lok"
							+ " FROM " + "ac_lok"
							+ " INNER JOIN " + "ac_masy_prj"
							+ " ON " + "ac_masy_prj.lok" + '=' + "ac_lok.lok"
							+ " INNER JOIN " + "ac_swsp"
							+ " ON " + "ac_swsp.lok" + '=' + "ac_masy_prj.lok"
							+ " AND " + "ac_swsp.gat_kod" + '=' + "ac_masy_prj.gat_kod"
							+ " AND " + "ac_masy_prj.lok" + " IN(" + szacIn + ")"
							// order by Szacunki
							+ " ORDER BY " + "ac_lok.typ_szac" + ',' + "ac_lok.lok" + ',' + "ac_swsp.warstwa" + ',' + "ac_swsp.gat_kod", 
							
							
				            new RawRowMapper<Object>() {
				            	
				                @Override
				                public Object mapRow(String[] columnNames, String[] resultColumns) {
				                	Object s = null;
				                	
				                	// typ_szac picks the model regardless of which branch produced
				                	// the row. S or M gives AcMasy2 and ignores the mass columns,
				                	// while Z gives AcMasyPrj with parsed masses. Any other or
				                	// null type maps to null, which the grouping loop skips.
				                	if (resultColumns[0] != null)
				                	{
			                			if  (resultColumns[0].equals("S") || resultColumns[0].equals("M")) {
			                				AcMasy2 m = new AcMasy2();
			                				m.setGatKod(resultColumns[1]);
						                	m.setKlGrub(resultColumns[2]);
						                	AcSwsp w = new AcSwsp();
						                	w.setWarstwa(resultColumns[5]);
						                	m.setAcSwsp(w);
						                	m.setLok(ParseHelper.parseInt(resultColumns[6]));
						                	s = m;
			                			}
			                				
			                			else if  (resultColumns[0].equals("Z")) {
			                				AcMasyPrj m = new AcMasyPrj();
			                				m.setGatKod(resultColumns[1]);
						                	m.setKlGrub(resultColumns[2]);
						                	m.setMasaProp(ParseHelper.parseFloat(resultColumns[3]));
						                	m.setMasaObl(ParseHelper.parseFloat(resultColumns[4]));
						                	AcSwsp w = new AcSwsp();
						                	w.setWarstwa(resultColumns[5]);
						                	m.setAcSwsp(w);
						                	m.setLok(ParseHelper.parseInt(resultColumns[6]));
						                	s = m;
			                			}
			                				
				                	}
				                	
				                	
				                	return s;
				                }
							}
						
							).getResults();
					
				} catch (SQLException ex) {
					// The SQLException is rethrown unchecked, so it escapes doInBackground.
					throw new RuntimeException("Database query error", ex);
				}
				
				List<MassData> massData = new ArrayList<MassData>();
				
				
				if (massObjects.size() > 0) {
					
					// These accumulators carry over between rows until a group is emitted. A row
					// with a null required field neither counts nor closes the group.
					Integer gr24 = 0;
					Integer gr25_34 = 0;
					Integer gr35 = 0;
					
					Float masa_obl24 = 0f;
					Float masa_prop24 = 0f;
					Float masa_obl25_34 = 0f;
					Float masa_prop25_34 = 0f;
					Float masa_obl35 = 0f;
					Float masa_prop35 = 0f;
					
					int count = massObjects.size();
					for (int i=0; i < count; i++) {
						if (massObjects.get(i) instanceof AcMasy2) {
							AcMasy2 el = (AcMasy2)massObjects.get(i);
							// look for different ID, WARSTWA or GAT_KOD
							if (el.getLok() != null && el.getAcSwsp() != null && el.getAcSwsp().getWarstwa() != null
									&& el.getKlGrub() != null && el.getGatKod() != null) {
						
								// Only kl_grub values 1, 2 and 3 are counted. Other values still
								// take part in grouping and can close a group.
								if (el.getKlGrub().equals("1")) {
									gr24 += 1;
								}
								if (el.getKlGrub().equals("2")) {
									gr25_34 += 1;
								}
								if (el.getKlGrub().equals("3")) {
									gr35 += 1;
								}
								// Accumulation continues while the next row is the same kind and
								// has equal lok, layer and species; otherwise the group is emitted
								// and the counters reset. For example, three AcMasy2 rows for one
								// lok, layer and species with kl_grub 1, 1 and 3 produce one row
								// showing 2, 0 and 1.
								if (i < count - 1 && massObjects.get(i+1) instanceof AcMasy2) {
									AcMasy2 next = (AcMasy2)massObjects.get(i+1);
									if (el.getLok().equals(next.getLok()) &&
										el.getAcSwsp().getWarstwa().equals(next.getAcSwsp().getWarstwa()) &&
										el.getGatKod().equals(next.getGatKod())) {
			
										// continue next loop
										continue;
									}
								}
								
								MassData item = new MassData();
								item.lok = el.getLok().toString();
								item.gatKod = el.getGatKod();
								item.warstwa = el.getAcSwsp().getWarstwa();
								item.gr24 = gr24.toString();
								item.gr25_34 = gr25_34.toString();
								item.gr35 = gr35.toString();
								massData.add(item);
								
								gr24 = 0;
								gr25_34 = 0;
								gr35 = 0;
							}
						}
				
						else if (massObjects.get(i) instanceof AcMasyPrj) {
							AcMasyPrj el = (AcMasyPrj)massObjects.get(i);
							// look for different ID, WARSTWA or GAT_KOD
							if (el.getLok() != null && el.getAcSwsp() != null && el.getAcSwsp().getWarstwa() != null
									&& el.getKlGrub() != null && el.getGatKod() != null) {
						
								// Masses are added only when both values are present, so a row
								// missing either value adds nothing to either sum.
								if (el.getKlGrub().equals("1") && el.getMasaObl() != null && el.getMasaProp() != null) {
									masa_obl24 += el.getMasaObl();
									masa_prop24 += el.getMasaProp();
								}
								if (el.getKlGrub().equals("2") && el.getMasaObl() != null && el.getMasaProp() != null) {
									masa_obl25_34 += el.getMasaObl();
									masa_prop25_34 += el.getMasaProp();
								}
								if (el.getKlGrub().equals("3") && el.getMasaObl() != null && el.getMasaProp() != null) {
									masa_obl35 += el.getMasaObl();
									masa_prop35 += el.getMasaProp();
								}
								// The same adjacency rule as the AcMasy2 branch, applied to
								// projected rows.
								if (i < count - 1 && massObjects.get(i+1) instanceof AcMasyPrj) {
									AcMasyPrj next = (AcMasyPrj)massObjects.get(i+1);
									if (el.getLok().equals(next.getLok()) &&
										el.getAcSwsp().getWarstwa().equals(next.getAcSwsp().getWarstwa()) &&
										el.getGatKod().equals(next.getGatKod())) {
										continue;
									}
								}
								
								MassData item = new MassData();
								item.lok = el.getLok().toString();
								item.gatKod = el.getGatKod();
								item.warstwa = el.getAcSwsp().getWarstwa();
								// Cells are formatted as computed/proposed through Float.toString;
								// for example, sums of 1.5 and 2.0 give "1.5/2.0".
								item.gr24 = masa_obl24.toString() + '/' + masa_prop24.toString();
								item.gr25_34 = masa_obl25_34.toString() + '/' + masa_prop25_34.toString();
								item.gr35 = masa_obl35.toString() + '/' + masa_prop35.toString();
								massData.add(item);
								
								masa_obl24 = 0f;
								masa_prop24 = 0f;
								masa_obl25_34 = 0f;
								masa_prop25_34 = 0f;
								masa_obl35 = 0f;
								masa_prop35 = 0f;
							}
						}
						
					}
				}
				
				return massData;
			}
			
			
			@Override
			protected  void onPostExecute(List<MassData> result) {
				
				// This runs on the UI thread and replaces all previous rows with the new result.
				mMassAdapter.clear();
	            for (int i=0; i < result.size(); i++) {
	            	mMassAdapter.add(result.get(i));
	            }
				
	            // The indicator is hidden only when the tab is visible, because setUserVisibleHint
	            // already hid it when the tab lost visibility.
	            mSearchRunning = false;
	        	if (getUserVisibleHint()) {
	        		mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
	        	}
			}
		};
		
        // From API 11 the task runs on the shared thread pool rather than the default executor;
        // older versions use execute.
        if (Build.VERSION.SDK_INT >= 11)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            task.execute();
        }
	}
	
	
	
	private ForestInfoActivity mForestInfo = null;
    private SzacFragment mSzac = null;
    private TableGridView mMassGrid;
    private TableGridView.TableGridAdapter<MassData> mMassAdapter = null;
    
    private boolean mSearchRunning = false;
    /**
     * The Handler binds to the looper of the thread that constructs the fragment, and the posted
     * runnable, and so requestMassData, runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * A single runnable instance is shared so that removeCallbacks can cancel a pending post
     * before a new one.
     */
    private Runnable mSearchRunnable = new Runnable() {
		public void run() {
			requestMassData();
		}
	};
	
	
	
	/**
	 * Every value is kept as display text. The gr fields hold class counts for S and M rows, or
	 * computed/proposed mass pairs for Z rows.
	 */
	private class MassData {
		public String lok;
		public String gatKod;
		public String warstwa;
		public String gr24;
		public String gr25_34;
		public String gr35;
	}
}
