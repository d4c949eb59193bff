/*
 * Loads and shows the wood stock records (CWoodHead) of the activity's current arod in a
 * selectable table, with a tab strip and a pager of five child fragments beneath it. onCreateView
 * reads the saved mode, builds the table adapter and columns, and wires the tabs and pager
 * together. onResume sets up the action bar and listeners, then starts a background query. The
 * mode decides which field keys a row and how the SQL groups rows, while the radio option decides
 * whether only rows with a positive stock quantity are kept. Each selection change, from a tap,
 * the context menu or a reload, is sent to the registered listeners.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.ArticleFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.AssortFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.ExpendFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.PosFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.SpeciesFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class WoodStockFragment extends SherlockFragment {

	/**
	 * Name of the SharedPreferences file this fragment reads and writes; it is public, so code
	 * outside the class can open the same file.
	 */
	public static final String PREFERENCES_KEY = "key_forestinfo_woodstock_preferences";
	
	/**
	 * Preference key holding the mode's enum name; it is read in onCreateView and written when a
	 * new mode is picked in the settings dialog.
	 */
	private static final String WOOD_STOCK_MODE = "forestinfo_woodstock_mode";
	/**
	 * Bundle key for the radio option; the current tab tag is saved under the literal
	 * "key_wood_stock" instead.
	 */
	private static final String CHECKED_WOOD_STOCK_OPTION = "forestinfo_woodstock_checked_option";
	
	/**
	 * STOCK keeps only heads with a c_wood_pos row whose stock_qty is above zero; ALL leaves out
	 * that join.
	 */
	public enum WoodStockOption { STOCK, ALL }
	/**
	 * The mode picks the row key and first column: ROD uses getOrigDocumentNr, WOD uses
	 * getStockNr.
	 */
	public enum WoodStockMode { ROD, WOD }
	
	/**
	 * checkedRows holds keys in the current mode, and checkedColors maps each key to its row
	 * colour. fromClientRequest is false for a single-row tap and true for select all, select none
	 * and reloads.
	 */
	public interface WoodStockSelectionChangedListener {
		void onWoodStockSelectionChanged(List<String> checkedRows, HashMap<String, Integer> checkedColors, boolean fromClientRequest);
	}
	
	/**
	 * Set in onCreateView. onResume and every query dereference it, so a view must have been
	 * created with a non-null container first.
	 */
	private ForestInfoActivity mForestInfo = null;
	/**
	 * Overwritten from preferences in onCreateView, so WOD only applies when nothing has been
	 * saved.
	 */
	private WoodStockMode mWoodStockMode = WoodStockMode.WOD;
	/**
	 * Stays ALL until it is restored from saved state or changed through the radio group.
	 */
	private WoodStockOption mCheckedWoodStockOption = WoodStockOption.ALL;
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private HorizontalScrollView mHorizontalScroll;
	private PagerAdapter mPagerAdapter;
	private TableGridView mWoodStockGrid;
	private TableGridView.TableGridAdapter<CWoodHead> mWoodStockAdapter = null;
	/**
	 * The most recently started query; requestWoodStockData cancels it before starting the next
	 * one.
	 */
	private AsyncTask<Void, Void, List<CWoodHead>> mWoodStockQuery = null;
	
	private RadioGroup mWoodStockRadio;
	private WoodstockRadioCheckedChangedListener mWoodstockRadioCheckedChangedListener = new WoodstockRadioCheckedChangedListener();
	private WoodstockItemClickListener mWoodstockItemClickListener = new WoodstockItemClickListener();
	
	/**
	 * Child pages in tab order. Index i of this list is the page for tab i, and both the tab and
	 * page listeners rely on that.
	 */
	List<Fragment> mFragments;
	private List<WoodStockSelectionChangedListener> mWoodStockSelectionChangedListeners = new ArrayList<WoodStockSelectionChangedListener>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null container means the view will not be attached, so nothing is inflated and no
		// fields are set.
		if (container == null) {
	        return null;
	    } else {
	    	mForestInfo = (ForestInfoActivity)getActivity();
	    	SharedPreferences prefs = mForestInfo.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
	    	// The WOD name is the default when the key is absent; valueOf throws
	    	// IllegalArgumentException for a stored string that is not an enum name.
	    	mWoodStockMode = WoodStockMode.valueOf(prefs.getString(WOOD_STOCK_MODE, WoodStockMode.WOD.toString()));
	    	
	    	View v = inflater.inflate(R.layout.forestinfo_woodstock, container, false);
	    	
	    	mTabHost = (TabHost)v.findViewById(android.R.id.tabhost);
	    	mViewPager = (ViewPager)v.findViewById(R.id.tabviewpager);
	        mHorizontalScroll = (HorizontalScrollView)v.findViewById(R.id.tabsScrollView);
	        
	        mWoodStockRadio = (RadioGroup)v.findViewById(R.id.forestinfo_woodstock_radio_group);
	        mWoodStockGrid = (TableGridView)v.findViewById(R.id.forestinfo_woodstock_table);
	        mWoodStockGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_woodstock_table_header));
	        mWoodStockGrid.setRowColorMode(1);
	        
	        // Adapter bound to this grid. prepareData returns six cells in the column order set
	        // below, using null where the year, measure code or wood date is missing.
	        mWoodStockAdapter = mWoodStockGrid.new TableGridAdapter<CWoodHead>(mForestInfo) {
				@Override
				protected String[] prepareData(CWoodHead el) {
					
					// The first cell follows the current mode on each redraw, and the wood date is
					// formatted as year-month-day.
					return new String[]{
						mWoodStockMode == WoodStockMode.ROD? el.getOrigDocumentNr() : el.getStockNr(),
						el.getPlanPosToDisplay(),
						el.getPlanYear() != null ? el.getPlanYear().toString() : null,
						el.getMeasureCd() != null ? el.getMeasureCd().toString() : null,
						el.getWodCategoryFl(),
						el.getWoodDat() instanceof Date ?
							DateFormat.format("yyyy-MM-dd", el.getWoodDat()).toString() :
							null
					};
				}

				// The id uses the same mode-dependent key as the selection lists, so each selected
				// key matches its row.
				@Override
				protected String getItemId(CWoodHead item) {
					return mWoodStockMode == WoodStockMode.ROD? 
							item.getOrigDocumentNr() :
							item.getStockNr();
				}
	        };
        
	        // Column widths in order are 150, 100, 50, 120, 50 and 100. The first header text is
	        // fixed here from the mode, and the settings dialog later rewrites header child 0.
	        mWoodStockAdapter.setColumns(new TableGridView.TableGridColumn[]{
				new TableGridView.TableGridColumn(mWoodStockMode == WoodStockMode.ROD? 
					getString(R.string.forestinfo_woodstock_nr_rod) :
					getString(R.string.forestinfo_woodstock_nr_wod), 150),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_plan), 100),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_year), 50),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_activity), 120),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_category), 50),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_recv), 100)
			});
	        
	    	// A long press on the grid opens the menu built in onCreateContextMenu.
	    	registerForContextMenu(mWoodStockGrid);
	    	
	    	// The tab host is set up before the pager. The listeners attached in each method refer
	    	// to the other view, and both views are already found above.
	    	initialiseTabHost();
	    	intialiseViewPager();
	    	
	    	return v;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without this call, onCreateOptionsMenu is not called, so the settings item never
	    // appears.
	    setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		ActionBar actionBar = mForestInfo.getSupportActionBar();
    	actionBar.setIcon(R.drawable.forestinfo_icon_wood_stock);
    	// The title joins the title string with the arod's short forest address in parentheses.
    	actionBar.setTitle(getString(R.string.forestinfo_woodstock_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
		
    	// The listeners are attached here, after onViewStateRestored has checked a radio button,
    	// so that restore does not start a query of its own.
    	mWoodStockRadio.setOnCheckedChangeListener(mWoodstockRadioCheckedChangedListener);
    	mWoodStockGrid.setOnItemClickListener(mWoodstockItemClickListener);
    	
    	// Reloads on every resume, so the rows follow the activity's current arod.
    	requestWoodStockData();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);		
		inflater.inflate(R.menu.forestinfo_woodstock_settings, menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;
		int id = item.getItemId();
		
		// Only the settings item is handled here; all other items go to the superclass.
		if (id == R.id.forestinfo_woodstock_settings_action) {
			showSettingsDialog();
			wasHandled = true;
		} else {
			wasHandled = super.onOptionsItemSelected(item);
		}
		
		return wasHandled;
	}
	
	@SuppressLint("NewApi")
	private void showSettingsDialog() {	
		// The list order fixes positions: 0 is WOD and 1 is ROD. setItemChecked and the click
		// handler both use this order.
		String[] modesList = new String[]{WoodStockMode.WOD.toString(), WoodStockMode.ROD.toString()};
		final Dialog closeDialog;		
		
		// The Holo dialog theme only exists from Honeycomb on; older devices get the plain dialog
		// theme.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			closeDialog = new Dialog(mForestInfo, android.R.style.Theme_Holo_Dialog);
		} else {
			closeDialog = new Dialog(mForestInfo, android.R.style.Theme_Dialog);
		}
		
		closeDialog.setContentView(R.layout.forestinfo_woodstock_settings);
		closeDialog.setTitle(getText(R.string.forestinfo_woodstock_settings_title));
		Button close = (Button)closeDialog.findViewById(R.id.forestinfo_woodstock_settings_close);
		close.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	closeDialog.dismiss();
		    }
		});
				
		ListView list = (ListView)closeDialog.findViewById(R.id.forestinfo_woodstock_settings_list);
		list.setAdapter(new ArrayAdapter<String>(mForestInfo, R.layout.forestinfo_woodstock_settings_item, android.R.id.text1, modesList));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(mWoodStockMode == WoodStockMode.ROD? 1 : 0, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listAdapterView, View view,
					int position, long id) {
				
				WoodStockMode newWoodStockMode = position == 1 ? WoodStockMode.ROD : WoodStockMode.WOD;
				// Picking the current mode does nothing. A new mode is saved, the first header
				// cell is relabelled, and the data is reloaded.
				if (mWoodStockMode != newWoodStockMode) {
					mWoodStockMode = newWoodStockMode;
					
					SharedPreferences prefs = mForestInfo.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putString(WOOD_STOCK_MODE, mWoodStockMode.toString());
					// commit writes the preference synchronously, before the reload starts.
					prefEditor.commit();
					
					//Update header
			        ViewGroup header = (ViewGroup) getView().findViewById(R.id.forestinfo_woodstock_table_header);
			        TextView tvHeaderItem = (TextView) header.getChildAt(0);
			        tvHeaderItem.setText(mWoodStockMode == WoodStockMode.ROD? 
							getString(R.string.forestinfo_woodstock_nr_rod) :
							getString(R.string.forestinfo_woodstock_nr_wod));
			        
			        // A reload is needed because both the row keys and the SQL grouping depend on
			        // the mode.
			        requestWoodStockData();
				}				
			}
		});
		
		closeDialog.show();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// This uses the activity's platform MenuInflater, because context menus use android.view
		// types rather than the Sherlock ones.
		android.view.MenuInflater inflater = mForestInfo.getMenuInflater();
	    inflater.inflate(R.menu.forestinfo_menu_table, menu);
	}
	
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean wasHandled = false;
		
		// Context item callbacks can reach several fragments. Only the fragment the user can see
		// handles the item; the others return false.
		if (WoodStockFragment.this.getUserVisibleHint()) {
			wasHandled = true;
			
			if (item.getItemId() == R.id.forestinfo_menu_select_all) {
				// The grid's selection lists are cleared and refilled in place, then
				// invalidateViews redraws the rows with the new state.
				ArrayList<String> rowsKeys = mWoodStockGrid.getSelectedRows();
				HashMap<String, Integer> rowsColors = mWoodStockGrid.getSelectedColors();
				rowsKeys.clear();
				rowsColors.clear();
								
				for (int i = 0, n = mWoodStockAdapter.getCount(); i < n; i++) {
					String key = mWoodStockMode == WoodStockMode.ROD?
							mWoodStockAdapter.getItem(i).getOrigDocumentNr() :
							mWoodStockAdapter.getItem(i).getStockNr();					
					rowsKeys.add(key);
					// Colours cycle by row index. If ROW_COLORS held four colours, row 5 would get
					// index 5 % 4 = 1.
					rowsColors.put(key, TableGridView.ROW_COLORS[i%TableGridView.ROW_COLORS.length]);
				}
				mWoodStockGrid.invalidateViews();
				
				for (int i = 0; i<mWoodStockSelectionChangedListeners.size(); i++) {
					mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(getSelectedWoodStocks(), getSelectedColors(), true);
				}
			} else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
				ArrayList<String> rowsKeys = mWoodStockGrid.getSelectedRows();
				rowsKeys.clear();
				mWoodStockGrid.invalidateViews();
				
				for (int i = 0; i<mWoodStockSelectionChangedListeners.size(); i++) {
					mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(getSelectedWoodStocks(), getSelectedColors(), true);
				}
			}			
		}
		
		return wasHandled;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The bundle is null on first creation, so the defaults are kept; after that, each key is
		// read only if it is present.
		if(savedInstanceState != null) {
			if (savedInstanceState.containsKey(CHECKED_WOOD_STOCK_OPTION))
				mCheckedWoodStockOption = WoodStockOption.valueOf(savedInstanceState.getString(CHECKED_WOOD_STOCK_OPTION));
			
			if (savedInstanceState.containsKey("key_wood_stock"))
				mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_wood_stock"));
		}
		
		// The radio group is always synced to the option, ALL when nothing was saved. The listener
		// is not attached yet, so this starts no query.
		mWoodStockRadio.check(getCheckedRadioId(mCheckedWoodStockOption));
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		outState.putString(CHECKED_WOOD_STOCK_OPTION, mCheckedWoodStockOption.toString());
		
		// mTabHost is null when onCreateView returned early for a null container.
		if (mTabHost != null)
			outState.putString("key_wood_stock", mTabHost.getCurrentTabTag());
		
        super.onSaveInstanceState(outState);
    }
	
	private void initialiseTabHost() {
	    // setup() has to run before tabs are added to a TabHost that was found by id.
	    mTabHost.setup();

	    // The tag order must match the fragment order in intialiseViewPager, because the tab index
	    // is used directly as the page index.
	    addTab("tab_wood_stock_pos", R.string.forestinfo_woodstock_tab_pos);
        addTab("tab_wood_stock_article", R.string.forestinfo_woodstock_tab_article);
        addTab("tab_wood_stock_assort", R.string.forestinfo_woodstock_tab_assort);
        addTab("tab_wood_stock_species", R.string.forestinfo_woodstock_tab_species);
        addTab("tab_wood_stock_expend", R.string.forestinfo_woodstock_tab_expend);
        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	@Override
            public void onTabChanged(String tag) {
                // Tab selection drives the pager: tab n shows page n.
                int pos = mTabHost.getCurrentTab();
                mViewPager.setCurrentItem(pos);
            }
        });
    }  
    
    private void intialiseViewPager() {
    	mFragments = new Vector<Fragment>();
    	mFragments.add(new PosFragment());
    	mFragments.add(new ArticleFragment());
    	mFragments.add(new AssortFragment());
    	mFragments.add(new SpeciesFragment());
    	mFragments.add(new ExpendFragment());
        
        // The child fragment manager keeps the pages nested in this fragment.
        mPagerAdapter  = new PagerAdapter(getChildFragmentManager(), mFragments);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the current tab centred, with scrollPos = left - (scrollWidth - tabWidth)
                // / 2. A tab at left 300 and width 100 in a 400-wide strip gives 300 - 150 = 150,
                // so 150..550 is visible and the tab sits in the middle.
                View tabView = mTabHost.getTabWidget().getChildAt(position);
                if (tabView!=null) {
                    int width = mHorizontalScroll.getWidth();
                    int scrollPos = tabView.getLeft() - (width - tabView.getWidth()) / 2;
                    mHorizontalScroll.scrollTo(scrollPos, 0);
                } else {
                    // When no tab view exists at that position, the strip just moves by the page's
                    // pixel offset.
                    mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg) {/* empty */}

            @Override
            public void onPageSelected(int pos) {
                // Page selection drives the tab; the resulting onTabChanged sets the pager to the
                // same page again, which changes nothing.
                mTabHost.setCurrentTab(pos);
            }
        });
    }

    private void addTab(String tabTag, int tabIndicatorResource) {
    	TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTag);
    	
    	String label = getString(tabIndicatorResource);
    		
        // The indicator is inflated without being attached, because the TabHost attaches it when
        // the tab is added.
        View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
        TextView title = (TextView) tabIndicator.findViewById(R.id.forestinfo_tab_title);
        title.setText(label);
        
        tabSpec.setIndicator(tabIndicator);
        // Page content is shown through the ViewPager; the tabs switch it through onTabChanged.
        tabSpec.setContent(new TabFactory(getActivity()));
        mTabHost.addTab(tabSpec);
    }
    
    private class WoodstockRadioCheckedChangedListener implements RadioGroup.OnCheckedChangeListener {				
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each radio change stores the option and reloads, because the STOCK and ALL queries
			// differ.
			mCheckedWoodStockOption = getObjectMeasuresOption(checkedId);
			
			requestWoodStockData();
		}
    }
    
    private class WoodstockItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			CWoodHead item = (CWoodHead)mWoodStockGrid.getItemAtPosition(position);
			String key = mWoodStockMode == WoodStockMode.ROD?
					item.getOrigDocumentNr() :
					item.getStockNr();
			
			// Tapping a row flips its selection by key; listeners then get false, which marks a
			// single-row tap.
			mWoodStockGrid.toggleRowSelection(key);
			
			for (int i = 0; i<mWoodStockSelectionChangedListeners.size(); i++) {
				mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(getSelectedWoodStocks(), getSelectedColors(), false);
			}
		}
    }
    
    /**
     * Returns the grid's selection list directly, so onPostExecute reads the previous selection
     * through this method before it replaces it.
     */
    public ArrayList<String> getSelectedWoodStocks() {
    	return mWoodStockGrid.getSelectedRows();
    }
    
    public HashMap<String, Integer> getSelectedColors() {
    	return mWoodStockGrid.getSelectedColors();
    }

	/**
	 * Duplicates are not checked: a listener added twice is notified twice, and each removal
	 * removes one of its entries.
	 */
	public void addWoodStockSelectionChangedListener(WoodStockSelectionChangedListener listener) {
		mWoodStockSelectionChangedListeners.add(listener);	
	}

	public void removeWoodStockSelectionChangedListener(WoodStockSelectionChangedListener listener) {		
		mWoodStockSelectionChangedListeners.remove(listener);
	}
	
	public WoodStockMode getWoodStockMode() {
		return mWoodStockMode;
	}
	
	public WoodStockOption getWoodStockOption() {
		return mCheckedWoodStockOption;
	}
	
	private WoodStockOption getObjectMeasuresOption(int checkedId) {
		// Any id other than radio_all maps to STOCK.
		return checkedId == R.id.forestinfo_woodstock_radio_all ? WoodStockOption.ALL : WoodStockOption.STOCK;
	}
	
	private int getCheckedRadioId(WoodStockOption woodStockOption) {
		switch (woodStockOption) {
			case ALL:
				return R.id.forestinfo_woodstock_radio_all;
			// The default branch covers STOCK.
			default:
				return R.id.forestinfo_woodstock_radio_stock;
		}
	}
	
	@SuppressLint("NewApi")
	private void requestWoodStockData() {
		// The spinner stays visible until onPostExecute hides it.
		mForestInfo.setProgressBarIndeterminateVisibility(true);
		// The mode and option are copied into finals, so the background query uses the values from
		// the moment of the request even if the fields change while it runs.
		final WoodStockMode woodStockMode = mWoodStockMode;
		final WoodStockOption checkedWoodStockOption = mCheckedWoodStockOption;
		// cancel(false) does not interrupt a running query, but a cancelled AsyncTask skips
		// onPostExecute, so older results cannot replace newer ones.
		if (mWoodStockQuery != null)
			mWoodStockQuery.cancel(false);
		AsyncTask<Void, Void, List<CWoodHead>> readObjectMeasurements = new AsyncTask<Void, Void, List<CWoodHead>>() {
			
			// Maps columns by position, matching the SELECT order in all four queries:
			// orig_document_nr, orig_document_dat, stock_nr, plan_pos, plan_year, measure_cd,
			// wod_category_fl, wood_dat.
			private RawRowMapper<CWoodHead> mWoodStockRowMapper = new RawRowMapper<CWoodHead>() {			
				@Override
				public CWoodHead mapRow(String[] columnNames, String[] resultColumns) {
					CWoodHead s = new CWoodHead();
					
					s.setOrigDocumentNr(resultColumns[0]);
					s.setOrigDocumentDat(ParseHelper.parseDate(resultColumns[1]));
					s.setStockNr(resultColumns[2]);
					s.setPlanPos(ParseHelper.parseLong(resultColumns[3]));
					s.setPlanYear(ParseHelper.parseInt(resultColumns[4]));
					s.setMeasureCd(resultColumns[5]);
					s.setWodCategoryFl(resultColumns[6]);
					s.setWoodDat(ParseHelper.parseDate(resultColumns[7]));
									
					return s;
				}
			}; 
			
			@Override
			protected List<CWoodHead> doInBackground(Void... arg0) {
				try {
					List<CWoodHead> results = null;
					
					// ROD queries group by document number and date, plan position, year and
					// measure code, and sort by document date. In each query the arod id is bound
					// as the single string parameter.
					if (woodStockMode == WoodStockMode.ROD) {
						// The INNER JOIN with stock_qty>0 keeps heads that have a position in
						// stock, and GROUP BY folds the repeated rows that several positions would
						// produce.
						if (checkedWoodStockOption == WoodStockOption.STOCK) {
							results = mForestInfo.getDb().getDao(CWoodHead.class)
									.queryRaw("SELECT c_wood_head.orig_document_nr,c_wood_head.orig_document_dat,c_wood_head.stock_nr,c_wood_head.plan_pos,f_object_measures.plan_year,f_object_measures.measure_cd,c_wood_head.wod_category_fl,c_wood_head.wood_dat FROM c_wood_head " +
											"INNER JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr " +
											"LEFT JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos " +
											"WHERE c_wood_head.arodes_int_num=? AND c_wood_pos.stock_qty>0 " +
											"GROUP BY c_wood_head.orig_document_nr,c_wood_head.orig_document_dat,c_wood_head.plan_pos,f_object_measures.plan_year,f_object_measures.measure_cd " +
											"ORDER BY c_wood_head.orig_document_dat",
									mWoodStockRowMapper, mForestInfo.getArod().getId().toString())
									.getResults();
						} else {
							results = mForestInfo.getDb().getDao(CWoodHead.class)
									.queryRaw("SELECT c_wood_head.orig_document_nr,c_wood_head.orig_document_dat,c_wood_head.stock_nr,c_wood_head.plan_pos,f_object_measures.plan_year,f_object_measures.measure_cd,c_wood_head.wod_category_fl,c_wood_head.wood_dat FROM c_wood_head " +
											"LEFT JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos " +
											"WHERE c_wood_head.arodes_int_num=? " +
											"GROUP BY c_wood_head.orig_document_nr,c_wood_head.orig_document_dat,c_wood_head.plan_pos,f_object_measures.plan_year,f_object_measures.measure_cd " +
											"ORDER BY c_wood_head.orig_document_dat",
									mWoodStockRowMapper, mForestInfo.getArod().getId().toString())
									.getResults();
						}
					} else {
						// WOD queries sort by wood date. The STOCK variant groups by stock number,
						// plan position, year, measure code, category and wood date.
						if (checkedWoodStockOption == WoodStockOption.STOCK) {
							results = mForestInfo.getDb().getDao(CWoodHead.class)
									.queryRaw("SELECT c_wood_head.orig_document_nr,c_wood_head.orig_document_dat,c_wood_head.stock_nr,c_wood_head.plan_pos,f_object_measures.plan_year,f_object_measures.measure_cd,c_wood_head.wod_category_fl,c_wood_head.wood_dat FROM c_wood_head " +
											"INNER JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr " +
											"LEFT JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos " +
											"WHERE c_wood_head.arodes_int_num=? AND c_wood_pos.stock_qty>0 " +
											"GROUP BY c_wood_head.stock_nr,c_wood_head.plan_pos,f_object_measures.plan_year,f_object_measures.measure_cd,c_wood_head.wod_category_fl,c_wood_head.wood_dat " +
											"ORDER BY c_wood_head.wood_dat",
									mWoodStockRowMapper, mForestInfo.getArod().getId().toString())
									.getResults();
						} else {
							// This WOD query has no GROUP BY, so a head appears once for each
							// matching f_object_measures row.
							results = mForestInfo.getDb().getDao(CWoodHead.class)
									.queryRaw("SELECT c_wood_head.orig_document_nr,c_wood_head.orig_document_dat,c_wood_head.stock_nr,c_wood_head.plan_pos,f_object_measures.plan_year,f_object_measures.measure_cd,c_wood_head.wod_category_fl,c_wood_head.wood_dat FROM c_wood_head " +
											"LEFT JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos " +
											"WHERE c_wood_head.arodes_int_num=? " +
											"ORDER BY c_wood_head.wood_dat",
									mWoodStockRowMapper, mForestInfo.getArod().getId().toString())
									.getResults();
						}
					}
					
					return results;
				} catch (SQLException e) {
					// The SQLException is wrapped unchecked and thrown on the worker thread.
					throw new RuntimeException("Database query error", e);
				}
			}
				
			@Override
			protected void onPostExecute(List<CWoodHead> results) {
				// The previous selection is read before the adapter is cleared.
				ArrayList<String> lastSelectedWoodStocks = getSelectedWoodStocks();
				ArrayList<String> selectedWoodStocks = new ArrayList<String>();
				
				mWoodStockAdapter.clear();
				
				for (int i = 0; i<results.size(); i++) {
					CWoodHead item = results.get(i);
					String key = mWoodStockMode == WoodStockMode.ROD?
							item.getOrigDocumentNr() :
							item.getStockNr();
							
					// Previously selected keys that are still present stay selected, and a lone
					// result row is always selected, even with no prior selection.
					if (lastSelectedWoodStocks.contains(key) || results.size() == 1) {
						selectedWoodStocks.add(key);
					}					
				}				
				
				// The selection is set before the rows are added, so the added rows draw with the
				// right state.
				mWoodStockGrid.setSelectedRows(selectedWoodStocks);
				
				for (int i = 0; i < results.size(); i++) {
					mWoodStockAdapter.add(results.get(i));
				}
				
				mForestInfo.setProgressBarIndeterminateVisibility(false);						
				
				// Listeners get the freshly built key list and true.
				for (int i = 0; i<mWoodStockSelectionChangedListeners.size(); i++) {
					mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(selectedWoodStocks, getSelectedColors(), true);
				}
			}
		};
		mWoodStockQuery = readObjectMeasurements;
		
		// From Honeycomb on, execute() runs tasks one after another; the thread pool lets this
		// query run alongside other AsyncTasks.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			readObjectMeasurements.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			readObjectMeasurements.execute();
		}
    }
}
