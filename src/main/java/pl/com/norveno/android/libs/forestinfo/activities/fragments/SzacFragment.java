package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.DescFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.InfoFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.MassFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.ParcelFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.UsesFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcOpispow;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * A SzacFragment is a fragment used for view SZAC data.
 */
public class SzacFragment extends Fragment {

    /**
     * Key used to store Szac year data.
     */
    private static final String SELECTED_SZAC_YEAR = "forestinfo_szac_selected_year";
    /**
     * Key used to store Szac type data.
     */
    private static final String SELECTED_SZAC_TYPE = "forestinfo_szac_selected_type";

    /**
     * Reference to {@link ForestInfoActivity}.
     */
    private ForestInfoActivity mForestInfo = null;
    
    /**
     * Selected Szac year.
     */
    private Integer mSelectedSzacYear = Calendar.getInstance().get(Calendar.YEAR);
    
	/**
	 * Available Szac types.
	 */
	private Map<String, String> mSzacTypes = new HashMap<String, String>();
    /**
     * Selected Szac type.
     */
    private String mSelectedSzacType = "S";
	/**
	 * Szac year changed listener.
	 */
	private SzacYearChangedListener mSzacYearChangedListener = new SzacYearChangedListener();
	/**
	 * Szac type changed listener.
	 */
    private SzacTypeChangedListener mSzacTypeChangedListener = new SzacTypeChangedListener();
	/**
	 * Szac item clicked listener.
	 */
    private SzacItemClickListener mSzacItemClickListener = new SzacItemClickListener();
    /**
     * List of registered Szac selection changed listeners.
     */
    private List<SzacSelectionChangedListener> mSzacSelectionChangedListeners = new ArrayList<SzacSelectionChangedListener>();

    /**
     * Szac year autocompletion adapter.
     */
	private ArrayAdapter<String> mYearAdapter;
	/**
	 * Adapter of the table containing Szac details.
	 */
	private TableGridView.TableGridAdapter<AcLok> mSzacAdapter = null;
	/**
	 * Number of the most recently started Szac data request.
	 */
	private int mSzacRequestId = 0;
	
	/**
	 * Year of Szac data.
	 */
	private InstantAutoComplete mSzacYear;

    /**
     * Type of Szac data.
     */
	private InstantAutoComplete mSzacType;
	
	/**
	 * Table containing Szac details.
	 */
	private TableGridView mSzacGrid;
	
    /**
     * TabHost for Szac tabs.
     */
    private TabHost mTabHost;
    /**
     * Pager for tabs.
     */
    private ViewPager mViewPager;
    /**
     * Adapter for pager.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * Horizontal scrollview for tabs.
     */
    private HorizontalScrollView mHorizontalScroll;
	
    /**
     * Called to have the fragment instantiate its user interface view.
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (container != null) {
            mForestInfo = (ForestInfoActivity) getActivity();
            
    		// The display label maps to the type code stored in typ_szac. Since
    		// SzacTypeChangedListener looks a code up by the text typed in the field, any text
    		// that is not one of these labels gives a null type.
    		mSzacTypes.clear();
    		mSzacTypes.put(getText(R.string.forestinfo_szac_chk_pieces).toString(), "S");
    		mSzacTypes.put(getText(R.string.forestinfo_szac_chk_mass).toString(), "M");
    		mSzacTypes.put(getText(R.string.forestinfo_szac_chk_comp).toString(), "Z");

            view = inflater.inflate(R.layout.forestinfo_szac, container, false);

            mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
            mViewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
            mHorizontalScroll = (HorizontalScrollView) view.findViewById(R.id.tabsScrollView);

            mSzacYear = (InstantAutoComplete) view.findViewById(R.id.forestinfo_szac_year);
			mYearAdapter = new ArrayAdapter<String>(mForestInfo, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
			mSzacYear.setAdapter(mYearAdapter);

			final ArrayAdapter<CharSequence> szacTypeAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.forestinfo_dropdown_item);
			szacTypeAdapter.add(getText(R.string.forestinfo_szac_chk_pieces));
			szacTypeAdapter.add(getText(R.string.forestinfo_szac_chk_mass));
			szacTypeAdapter.add(getText(R.string.forestinfo_szac_chk_comp));
			mSzacType = (InstantAutoComplete) view.findViewById(R.id.forestinfo_szac_type);
			mSzacType.setAdapter(szacTypeAdapter);

			mSzacGrid = (TableGridView) view.findViewById(R.id.forestinfo_szac_table);
			mSzacGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_szac_table_header));
		    mSzacGrid.setRowColorMode(1);
            
			// Each row of the adapter is built from an AcLok; the values returned by prepareData
			// line up, position for position, with the ten columns set by setColumns below. If a
			// column is added or removed in one place, it must be added or removed in the other as
			// well.
			mSzacAdapter = mSzacGrid.new TableGridAdapter<AcLok>(mForestInfo) {

                @Override
                protected String[] prepareData(AcLok el) {
                    // Any cell whose AcOpispow is missing, or whose field is null, comes out as
                    // null rather than as an empty string. Dates are written as yyyy-MM-dd.
                    return new String[] { 
                        (el.getOpispow() instanceof AcOpispow && el.getOpispow().getNrRapt() != null ? el.getOpispow().getNrRapt().toString() : null), 
                        el.getGrCzynn(), 
                        (el.getOpispow() instanceof AcOpispow ? el.getOpispow().getCzpozyskdrewna() : null), 
                        (el.getOpispow() instanceof AcOpispow ? el.getOpispow().getStPil() : null), 
                        (el.getOpispow() instanceof AcOpispow && el.getOpispow().getPowMan() != null ? el.getOpispow().getPowMan().toString() : null), 
                        (el.getOpispow() instanceof AcOpispow && el.getOpispow().getPowZred() != null ? el.getOpispow().getPowZred().toString() : null), 
                        (el.getOpispow() instanceof AcOpispow && el.getOpispow().getPowProb() != null ? el.getOpispow().getPowProb().toString() : null), 
                        (el.getOpispow() instanceof AcOpispow && el.getOpispow().getPowOdn() != null ? el.getOpispow().getPowOdn().toString() : null), 
                        (el.getOpispow() instanceof AcOpispow && el.getOpispow().getDatWprow() instanceof Date ? DateFormat.format("yyyy-MM-dd", el.getOpispow().getDatWprow()).toString() : null), 
                        (el.getOpispow() instanceof AcOpispow && el.getOpispow().getDatKor() instanceof Date ? DateFormat.format("yyyy-MM-dd", el.getOpispow().getDatKor()).toString() : null), };
                }

                @Override
                protected String getItemId(AcLok item) {
                    return item.getLok().toString();
                }
            };
            mSzacAdapter.setColumns(new TableGridView.TableGridColumn[] {
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_nr_rapt), 70),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_gr_czynn), 90),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_czynn_poz), 80),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_st_pil), 60),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pow_man), 70),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pow_zred), 70),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pow_prob), 70),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pow_odn), 80),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_data_wprow), 100),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_data_kor), 100)
            });
		    
			registerForContextMenu(mSzacGrid);
			
            initialiseTabHost();
            intialiseViewPager();
			
            // This runs before onResume attaches the text watchers, so setting the first type
            // label here starts no query of its own.
            mSzacType.setText(szacTypeAdapter.getItem(0)); 
        }
		return view;
	}
	
	/**
	 * Called when the Fragment is visible to the user.
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

        ActionBar actionBar = mForestInfo.getSupportActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_szac);
        actionBar.setTitle(getString(R.string.forestinfo_szac_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");

		requestYearData();

		// The watchers are added on every onResume and are never removed in the code shown, so
		// each later resume registers the same listener on the field one more time.
		mSzacYear.addTextChangedListener(mSzacYearChangedListener);
        mSzacType.addTextChangedListener(mSzacTypeChangedListener);
        mSzacGrid.setOnItemClickListener(mSzacItemClickListener);

        // This query runs with whatever year and type are set at the moment. It may run before the
        // year list has come back.
        requestSzacData();
	}

	@Override 
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_table, menu);
	}

	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// Context menu callbacks reach every fragment that is attached. The user visible hint
		// limits handling to the fragment on screen, and only that fragment reports the item as
		// consumed.
		if (getUserVisibleHint()) {
			if (item.getItemId() == R.id.forestinfo_menu_select_all) {
				int len = mSzacAdapter.getCount();

				ArrayList<String> selectedSzac = mSzacGrid.getSelectedRows();
				HashMap<String, Integer> selectedColors = mSzacGrid.getSelectedColors();
				
				selectedSzac.clear();
				selectedColors.clear();
	        	// Each row gets a colour that cycles through ROW_COLORS by its position. For
	        	// example, with 3 colours, row 4 gets colour 1. The selected rows list and the
	        	// colour map are cleared first, so after this loop they match the adapter exactly.
	        	for (int i = 0; i < len; ++i) {
					String selectedSzacItem = mSzacAdapter.getItem(i).getLok().toString();
					
					mSzacGrid.setItemChecked(i, true);
					
					selectedSzac.add(selectedSzacItem);
					selectedColors.put(selectedSzacItem, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
				}
				
				mSzacGrid.invalidateViews();
				// The newTable flag is true, which marks the change as made from the menu rather
				// than by touching a row.
				for (int i = 0; i < mSzacSelectionChangedListeners.size(); ++i) {
					mSzacSelectionChangedListeners.get(i).onSzacSelectionChanged(getSelectedSzac(), getSelectedColors(), true);
				}
			} 
			else
			if (item.getItemId() == R.id.forestinfo_menu_select_none) {
				// Only the checked positions and the row id list are cleared here. The colour map
				// keeps its old entries, and listeners receive it as it is.
				mSzacGrid.clearChoices();
				mSzacGrid.getSelectedRows().clear();
				mSzacGrid.invalidateViews();
				for (int i = 0; i < mSzacSelectionChangedListeners.size(); ++i) {
					mSzacSelectionChangedListeners.get(i).onSzacSelectionChanged(getSelectedSzac(), getSelectedColors(), true);
				}
			}
			result = true;
		}
		return result;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The restored year and type are written into the text fields after onResume has attached
		// its watchers only if the state is restored late. When the watchers are already attached,
		// each setText here starts a new query.
		if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SELECTED_SZAC_YEAR)) {
            	mSelectedSzacYear = savedInstanceState.getInt(SELECTED_SZAC_YEAR);
            }
            if (savedInstanceState.containsKey(SELECTED_SZAC_TYPE)) {
            	mSelectedSzacType = savedInstanceState.getString(SELECTED_SZAC_TYPE);
            }

            if (savedInstanceState.containsKey("key_szac")) {
                mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_szac"));
            }
        }
		if (mSelectedSzacYear != null) {
    		mSzacYear.setText(mSelectedSzacYear.toString());
		}
		if (mSelectedSzacType != null) {
			// The map goes from label to code, so finding the label for a code needs a scan
			// through all entries.
			for (Map.Entry<String, String> e : mSzacTypes.entrySet()) {
				if (e.getValue().equals(mSelectedSzacType)) {
					mSzacType.setText(e.getKey());
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mSelectedSzacYear is saved as a primitive int. It is put in the bundle only when it is
		// not null, because unboxing a null Integer would throw.
		if (mSelectedSzacYear != null) {
			outState.putInt(SELECTED_SZAC_YEAR, mSelectedSzacYear);
		}
		if (mSelectedSzacType != null) {
			outState.putString(SELECTED_SZAC_TYPE, mSelectedSzacType);
		}
        if (mTabHost != null) {
            outState.putString("key_szac", mTabHost.getCurrentTabTag());
        }
 		super.onSaveInstanceState(outState);
	}
	
    /**
     * Initialise the TabHost of the SZAC module screen.
     */
    private void initialiseTabHost() {
        mTabHost.setup();

        addTab("tab_szac_desc", R.string.forestinfo_szac_tab_desc);
        addTab("tab_szac_mass", R.string.forestinfo_szac_tab_mass);
        addTab("tab_szac_parcel", R.string.forestinfo_szac_tab_parcel);
        addTab("tab_szac_uses", R.string.forestinfo_szac_tab_uses);
        addTab("tab_szac_info", R.string.forestinfo_szac_tab_info);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabID) {
                // The tab position and the pager page are kept in step in both directions: a tab
                // change moves the pager here, and a page change moves the tab in onPageSelected.
                int pos = mTabHost.getCurrentTab();
                mViewPager.setCurrentItem(pos);
            }

        });

    }

    /**
     * Initialise the ViewPager of the SZAC module screen.
     */
    private void intialiseViewPager() {
        // The order of the pages must follow the order in which addTab is called in
        // initialiseTabHost, because tab position and page position are treated as the same index.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(new DescFragment());
        fragments.add(new MassFragment());
        fragments.add(new ParcelFragment());
        fragments.add(new UsesFragment());
        fragments.add(new InfoFragment());

        // A child fragment manager is used because these pages are nested inside this fragment.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                View tabView = mTabHost.getTabWidget().getChildAt(position);
                if (tabView != null) {
                    int scrollViewWidth = mHorizontalScroll.getWidth();
                    // This centres the tab in the scroll view. For example, with a tab at left 300
                    // and width 100 in a view 400 wide, the scroll position is 300 − (400 − 100)/2
                    // = 150.
                    int scrollPos = tabView.getLeft() - (scrollViewWidth - tabView.getWidth()) / 2;
                    mHorizontalScroll.scrollTo(scrollPos, 0);
                } else {
                    mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }

        });
    }
    
    /**
     * Add a TabSpec to the TabHost of the SZAC module screen.
     */
	private void addTab(String id, int titleResId) {
		TabHost.TabSpec tab = mTabHost.newTabSpec(id);

        String tabTitle = getString(titleResId);
        View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, 
                mTabHost.getTabWidget(), false);
        TextView title = (TextView) tabIndicator.findViewById(R.id.forestinfo_tab_title);
        title.setText(tabTitle);

        tab.setIndicator(tabIndicator);
        // The TabHost content is a placeholder from TabFactory, since the actual pages are shown
        // by the ViewPager.
        tab.setContent(new TabFactory(getActivity()));
        mTabHost.addTab(tab);
	}
	
    /**
     * Returns the row ID's of all selected rows.
     * 
     * @return list of identifiers of selected rows.
     */
    public ArrayList<String> getSelectedSzac() {
    	return mSzacGrid.getSelectedRows();
    }
    
    /**
     * Returns the list of all selected Szacs.
     * 
     * @return list of data of selected Szacs.
     */
    public ArrayList<AcLok> getSelectedSzacData() {
    	ArrayList<AcLok> data = new ArrayList<AcLok>();
    	
    	SparseBooleanArray checkedItems = mSzacGrid.getCheckedItemPositions();
        for (int i = 0; i < checkedItems.size(); ++i) {
			// The checked positions refer to the current contents of the adapter. The isEmpty
			// check skips lookups that would fail after the adapter has been cleared.
			if (checkedItems.valueAt(i) && !mSzacAdapter.isEmpty()) {
				data.add(mSzacAdapter.getItem(checkedItems.keyAt(i)));
        	}
        }
    	
    	return data;
    }
    
	
    /**
     * Returns the map which defines colors assigned to rows.
     * 
     * @return map describing colors assigned to rows.
     */
    public HashMap<String, Integer> getSelectedColors() {
    	return mSzacGrid.getSelectedColors();
    }
    
    /**
     * Adds {@link SzacSelectionChangedListener}. 
     * A listener can be removed from listener set. 
     * 
     * @param listener to be added
     */
    public void addSzacSelectionChangedListener(SzacSelectionChangedListener listener) {
    	mSzacSelectionChangedListeners.add(listener);
    }

    /**
     * Removes {@link SzacSelectionChangedListener} from listener set.
     * After this method, the listener will no longer receive callbacks.
     * 
     * @param listener to be removed
     */
    public void removeSzacSelectionChangedListener(SzacSelectionChangedListener listener) {
    	mSzacSelectionChangedListeners.remove(listener);
    }
    
    /**
     * Requests a list of all valid years to be used in an autocompletion context.
     * This method is executed as {@link AsyncTask} in background.
     */
    @SuppressLint("NewApi")
	private void requestYearData() {
		AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
			
			protected List<String[]> doInBackground(Void... unused) {
				try {
					// DISTINCT rok sorted descending puts the newest year at index 0, and
					// onPostExecute then picks that year as the default.
					return mForestInfo.getDb().getDao(AcLok.class).queryBuilder()
							.selectRaw("DISTINCT rok")
							.orderBy("rok", false)
							.queryRaw()
							.getResults();
				}
				catch (SQLException e) {
                    // A database error is rethrown on the worker thread, so it is not caught in
                    // this fragment.
                    throw new RuntimeException("Database query error", e);
				}
			}

			protected void onPostExecute(List<String[]> items) {
				mYearAdapter.clear();
				for (int i = 0; i < items.size(); ++i) {
					// Null years are skipped, so the adapter only ever holds text that
					// Integer.parseInt can read in the year watcher.
					if (items.get(i)[0] != null) {
						mYearAdapter.add(items.get(i)[0]);
					}
				}
				if (mYearAdapter.getCount() > 0
						&& (mSelectedSzacYear == null || mYearAdapter.getPosition(mSelectedSzacYear.toString()) < 0)) {
					mSzacYear.setText(mYearAdapter.getItem(0));
				}
			}
		};
	    // From API 11 on, a plain execute runs tasks one after another. The thread pool lets this
	    // task run alongside the data query.
	    if (Build.VERSION.SDK_INT >= 11) {
	    	asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    } else {
	    	asyncTask.execute();
	    }
	}
	
    /**
     * Queries the Szac data from database using the currently set year and type.
     * On each query the table containing all Szacs is refreshed.
     * This method is executed as {@link AsyncTask} in background.
     */
    @SuppressLint("NewApi")
    private void requestSzacData() {
    	// The progress indicator is turned off only in onPostExecute. If the query throws, it
    	// stays on.
    	mForestInfo.setProgressBarIndeterminateVisibility(true);
    	final int requestId = ++mSzacRequestId;
		AsyncTask<Void, Void, List<AcLok>> asyncTask = new AsyncTask<Void, Void, List<AcLok>>() {
			
			protected List<AcLok> doInBackground(Void... unused) {
				try {
					return mForestInfo.getDb().getDao(AcLok.class).queryBuilder()
							.join(mForestInfo.getDb().getDao(AcOpispow.class).queryBuilder())
							.where()
							.eq("adres", mForestInfo.getArod().getAddressForest())
							.and()
							.eq("rok", mSelectedSzacYear)
							.and()
							.eq("typ_szac", mSelectedSzacType)
							.query();
				}
				catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
				}
			}

			protected void onPostExecute(List<AcLok> items) {
				// If requests overlap, only the most recently started request updates the
				// table, and its result replaces the adapter contents in full.
				if (requestId != mSzacRequestId) {
					return;
				}
				mSzacAdapter.clear();
				
				for (int i = 0; i < items.size(); ++i) {
					mSzacAdapter.add(items.get(i));
				}

				// When exactly one row is returned, it is selected automatically with the first
				// colour. This is skipped if that row is already selected, so that an existing
				// selection is left alone.
				if (items.size() == 1) {
					String selectedSzac = items.get(0).getLok().toString();
					
					if (!mSzacGrid.getSelectedRows().contains(selectedSzac)) {
						ArrayList<String> selectedRows = mSzacGrid.getSelectedRows();
						HashMap<String, Integer> selectedColors =  mSzacGrid.getSelectedColors();
						
						selectedRows.clear();
						selectedColors.clear();
						
						mSzacGrid.setItemChecked(0, true);
						
						selectedRows.add(selectedSzac);
						selectedColors.put(selectedSzac, TableGridView.ROW_COLORS[0]);
						
						mSzacGrid.invalidateViews();
					}
				}
				
				mForestInfo.setProgressBarIndeterminateVisibility(false);
				
				// Listeners are told about every reload, with newTable set to true, even when the
				// selection did not change.
				for (int i = 0; i < mSzacSelectionChangedListeners.size(); ++i) {
					mSzacSelectionChangedListeners.get(i).onSzacSelectionChanged(getSelectedSzac(), getSelectedColors(), true);
				}

			};
		};
	    if (Build.VERSION.SDK_INT >= 11) {
	    	asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    } else {
	    	asyncTask.execute();
	    }
    }
    
	/**
	 * An interface to be implemented by classes who want to be notified when the selection of Szac is changed.
	 */
	public interface SzacSelectionChangedListener {
		
		/**
		 * Called when the Szac selection has changed.
		 * 
		 * @param rowIds list of identifiers of selected rows
		 * @param colors map describing colors assigned to rows
		 * @param newTable is true when the selection was changed by a data table update or a menu action, false when changed by touching a row
		 */
		public void onSzacSelectionChanged(List<String> rowIds, HashMap<String, Integer> colors, boolean newTable);
	
	}
	
	/**
	 * Listener to be called when the year of the Szac is changed. 
	 */
	private class SzacYearChangedListener implements TextWatcher {

		public void afterTextChanged(Editable text) {
			// Text that is empty or not a number, which can happen if the user edits the field by
			// hand, is ignored.
			try {
				mSelectedSzacYear = Integer.parseInt(mSzacYear.getText().toString());
			} catch (NumberFormatException e) {
				return;
			}
			// Any change of year drops the current selection before the reload, because the old
			// row ids belong to a different result set.
			mSzacGrid.getSelectedRows().clear();
			mSzacGrid.clearChoices();
			requestSzacData();
		}

		/**
		 * Method intentionally left blank.
		 * 
		 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
		 */
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// nothing to do 
		}

		/**
		 * Method intentionally left blank.
		 * 
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
		 */
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// nothing to do
		}
	}
	
	/**
	 * Listener to be called when the type of the Szac is changed. 
	 */
    private class SzacTypeChangedListener implements TextWatcher {

		public void afterTextChanged(Editable text) {
			// This gives null when the text does not match one of the labels exactly. The query
			// then uses typ_szac equal to null.
			mSelectedSzacType = mSzacTypes.get(mSzacType.getText().toString());
			mSzacGrid.getSelectedRows().clear();
			mSzacGrid.clearChoices();
			requestSzacData();
		}

		/**
		 * Method intentionally left blank.
		 * 
		 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
		 */
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// nothing to do 
		}

		/**
		 * Method intentionally left blank.
		 * 
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
		 */
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// nothing to do
		}

	}
	
    /**
     * Listener to be called when an item of the table containing Szacs is touched. 
     * It toggles the selection of the touched row and notifies the selection listeners.
     */
	private class SzacItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AcLok item = (AcLok) mSzacGrid.getItemAtPosition(position);
			String szac = item.getLok().toString();
			// toggleRowSelection updates both the selected rows and their colours in the grid, and
			// then listeners are told with newTable set to false.
			mSzacGrid.toggleRowSelection(szac);
			for (int i = 0; i < mSzacSelectionChangedListeners.size(); ++i) {
				mSzacSelectionChangedListeners.get(i).onSzacSelectionChanged(getSelectedSzac(), getSelectedColors(), false);
			}
		}
	    
    }
	
}
