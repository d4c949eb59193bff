/*
 * Shows the measure plans of the current forest object in a selectable table, filtered by a radio
 * group, above a tab strip kept in step with a pager of child fragments. Resuming the fragment or
 * changing the radio calls requestPlansData, which cancels the previous background query, loads
 * rows through ORMLite and then, on the main thread, refills the table, keeps selections that
 * still exist and notifies listeners. Row clicks and the select-all or select-none menu also
 * notify listeners with the selected plan positions and colors. The filter option and the current
 * tab tag are saved in the instance state and restored.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem.ActivityFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem.InfoFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem.InspectionFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem.MaterialFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem.ProductsFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class PlanSystemFragment extends Fragment
{
	/**
	 * Bundle key for the filter option; the current tab tag is saved under a separate literal key.
	 */
	private static final String CHECKED_PLAN_OPTION = "forestinfo_plansystem_checked_plan_option";
	
	private ForestInfoActivity mForestInfo = null;
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private HorizontalScrollView mHorizontalScroll;
	private PagerAdapter mPagerAdapter;
	private RadioGroup mPlanRadio;
	/**
	 * Filter option: 0 all, 1 started, 2 finished. A query reads it only when it is started.
	 */
	private Integer mCheckedPlanOption = 0;
	private PlanRadioCheckedChangedListener mPlanRadioCheckedChangedListener = new PlanRadioCheckedChangedListener();
	private TableGridView mPlansGrid;
	private TableGridView.TableGridAdapter<FObjectMeasures> mPlanAdapter = null;
	/**
	 * Latest pending query, kept so that the next request can cancel it.
	 */
	private AsyncTask<Void, Void, List<FObjectMeasures>> mPlansQuery = null;
	private PlanItemClickListener mPlanItemClickListener = new PlanItemClickListener();
	/**
	 * Listeners are called in registration order on each selection change.
	 */
	private List<PlanSelectionChangedListener> mPlanSelectionChangedListeners = new ArrayList<PlanSystemFragment.PlanSelectionChangedListener>();	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View planSystemView = null;		
		// With no container the method returns before any view field is set.
		if (container == null)
		{
			return null;
		}
		mForestInfo = (ForestInfoActivity)getActivity();
		
		planSystemView = inflater.inflate(R.layout.forestinfo_plansystem, container, false);
				
		mTabHost =  (TabHost) planSystemView.findViewById(android.R.id.tabhost);
		mViewPager = (ViewPager) planSystemView.findViewById(R.id.tabviewpager);
		mHorizontalScroll = (HorizontalScrollView) planSystemView.findViewById(R.id.tabsScrollView);
		mPlanRadio = (RadioGroup) planSystemView.findViewById(R.id.plan_radio_select);
		mPlansGrid = (TableGridView) planSystemView.findViewById(R.id.forestinfo_plansystem_table);
		mPlansGrid.setHeaderContainer((ViewGroup) planSystemView.findViewById(R.id.forestinfo_plansystem_table_header));
		mPlansGrid.setRowColorMode(1);
		// Turns each record into four cells in column order; a null year or measure code gives a
		// null cell.
		mPlanAdapter = mPlansGrid.new TableGridAdapter<FObjectMeasures>(mForestInfo) {
			@Override
			protected String[] prepareData(FObjectMeasures el)
			{
				return new String[] {
						el.getPlanPosToDisplay(),
						el.getPlanYear() != null ? el.getPlanYear().toString() : null,
						el.getPlanTypeCd(),
						el.getMeasureCd() != null ? 
								el.getMeasureCd().toString() : null};
			}

			// A row's identity is its plan position as a string; selection, row colors and
			// select-all all key on this same string.
			@Override
			protected String getItemId(FObjectMeasures item)
			{
				return item.getPlanPos().toString();
			}
		};
		// Column order must match the order of the array returned by prepareData.
		mPlanAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_position), 120f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_year), 50f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_type), 60f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_measure), 110f)
		});
		registerForContextMenu(mPlansGrid);
		// Tabs are built before pages, and both use the same FULL check, so tab index i always
		// matches page index i.
		initialiseTabHost();
		intialiseViewPager();		
		return planSystemView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		
		ActionBar actionBar = mForestInfo.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_plan_system);
		// The title carries the short address of the current object and is refreshed on each
		// resume.
		actionBar.setTitle(getString(R.string.forestinfo_plansystem_title) + " ("
				+ mForestInfo.getArod().getShortAddressForest() +")");
		
		// onViewStateRestored runs before this, so on first creation its radio check happens
		// before the listener is attached and does not start an extra query.
		mPlanRadio.setOnCheckedChangeListener(mPlanRadioCheckedChangedListener);
		mPlansGrid.setOnItemClickListener(mPlanItemClickListener);
		
		// Data is reloaded on every resume, so the table follows changes made elsewhere.
		requestPlansData();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_table, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		// Context item events reach every fragment; only the fragment visible to the user handles
		// one and returns true, and the others return false so the event can pass on.
		if (getUserVisibleHint())
		{
			result = true;
			if (item.getItemId() == R.id.forestinfo_menu_select_all)
			{
				// Clears and refills the lists returned by the grid, then invalidates its views so
				// every row is redrawn.
				ArrayList<String> rows = mPlansGrid.getSelectedRows();
				HashMap<String, Integer> rowColors = mPlansGrid.getSelectedColors();
				rows.clear();
				rowColors.clear();
				for (int i=0, count=mPlanAdapter.getCount(); i < count; i++)
				{
					String itemId = mPlanAdapter.getItem(i).getPlanPos().toString();					
					rows.add(itemId);
					// Colors cycle by row index; with three colors, row index 4 gets color 4 % 3 =
					// 1.
					rowColors.put(itemId,
							TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
				}
				mPlansGrid.invalidateViews();
				// Bulk changes tell listeners true; a single row click tells them false.
				for (int i=0; i < mPlanSelectionChangedListeners.size(); i++)
					mPlanSelectionChangedListeners.get(i).onPlanSelectionChanged(
							getSelectedPlans(), getSelectedColors(), true);
			}
			else if (item.getItemId() == R.id.forestinfo_menu_select_none)
			{
				mPlansGrid.getSelectedRows().clear();
				mPlansGrid.invalidateViews();
				for (int i=0; i < mPlanSelectionChangedListeners.size(); i++)
					mPlanSelectionChangedListeners.get(i).onPlanSelectionChanged(
							getSelectedPlans(), getSelectedColors(), true);
			}
		}
		return result;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		// On first creation there is no saved state, so the radio is checked from the default
		// option 0.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(CHECKED_PLAN_OPTION))
			{
				mCheckedPlanOption = savedInstanceState.getInt(CHECKED_PLAN_OPTION);		
			}
			if (savedInstanceState.containsKey("key_plan_system"))
			{
				mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_plan_system"));
			}
		}
		mPlanRadio.check(getCheckedRadioId(mCheckedPlanOption));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{			
		outState.putInt(CHECKED_PLAN_OPTION, mCheckedPlanOption);
		// mTabHost is still null if onCreateView returned early.
		if(mTabHost != null)
		{
			outState.putString("key_plan_system", mTabHost.getCurrentTabTag());
		}
		super.onSaveInstanceState(outState);
	}
	
	private class PlanItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Toggles by plan position, the same id the adapter uses.
			FObjectMeasures item = (FObjectMeasures) mPlansGrid.getItemAtPosition(position); 
			String itemId = item.getPlanPos().toString();

			mPlansGrid.toggleRowSelection(itemId);
			
			for (int i=0; i < mPlanSelectionChangedListeners.size(); i++)
				mPlanSelectionChangedListeners.get(i).onPlanSelectionChanged(
						getSelectedPlans(), getSelectedColors(), false);
		}
		
	}
	
	private class PlanRadioCheckedChangedListener implements RadioGroup.OnCheckedChangeListener
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// Maps the radio id to 0, 1 or 2, then reloads with the new filter.
			mCheckedPlanOption = getCheckedPlanOption(checkedId);
			
			requestPlansData();
		}
		
	}
	
	private void initialiseTabHost()
	{
		// setup() must run on a TabHost found by id before any tab is added.
		mTabHost.setup();
		addTab("tab_plan_system_activity", R.string.forestinfo_plansystem_tab_activity);
		addTab("tab_plan_system_material", R.string.forestinfo_plansystem_tab_material);
		addTab("tab_plan_system_products", R.string.forestinfo_plansystem_tab_products);
		addTab("tab_plan_system_info", R.string.forestinfo_plansystem_tab_info);
		if (mForestInfo.getAppType() == ForestInfoActivity.AppType.FULL)
		{
			addTab("tab_plan_system_inspection", R.string.forestinfo_plansystem_tab_inspection);
		}
		//Set the tab selected listener to change the viewpager page
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabId)
			{
				// The tab index is used directly as the page index.
				final int pos = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(pos);
			}
		});
	}
	
	private void intialiseViewPager()
	{
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(new ActivityFragment());
		fragments.add(new MaterialFragment());
		fragments.add(new ProductsFragment());
		fragments.add(new InfoFragment());
		if (mForestInfo.getAppType() == ForestInfoActivity.AppType.FULL)
		{
			fragments.add(new InspectionFragment());
		}
		// The pages belong to the child fragment manager, so they share this fragment's lifecycle.
		mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);
		mViewPager.setAdapter(this.mPagerAdapter);
		//Set the page listener to change the tab (ie swipe between fragments)
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Centres the tab in the scroll view. For example, with a scroll width of 480 and
				// a tab 120 wide whose left edge is at 600, the side offset is 180 and the scroll
				// position 420, so the tab shows at 180 to 300. With no tab at that position, it
				// scrolls by the pixel offset instead.
				View tabWidget = mTabHost.getTabWidget().getChildAt(position);
				if(null != tabWidget){
					//Calculate view width and move scrollview to show tab at middle
					int totalWidth = mHorizontalScroll.getWidth();
					int sideOffset = (totalWidth - tabWidget.getWidth()) / 2;
					int scrollPos = tabWidget.getLeft() - sideOffset;
					mHorizontalScroll.scrollTo(scrollPos, 0);
				}else{
					mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
				}
			}
			@Override
			public void onPageSelected(int position) {
				// Selecting the tab fires onTabChanged, which sets the pager to this same index.
				mTabHost.setCurrentTab(position);
			}			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	/**
	 * Adds tab
	 * @param TabTag - name of tag
	 * @param resourceName - string resource id of the tab label
	 */
		private void addTab(String TabTag, int resourceName){
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(TabTag);
		String tabName = getString(resourceName);
		View tab = LayoutInflater.from(getActivity()).inflate(
				R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		TextView tabTitle = (TextView) tab.findViewById(R.id.forestinfo_tab_title);
		tabTitle.setText(tabName);
		
		tabSpec.setIndicator(tab);
		// The tab content is only a placeholder for the TabHost; the visible page comes from the
		// view pager.
		tabSpec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(tabSpec);
	}
		
	public Integer getCheckedPlanOption()
	{
		return mCheckedPlanOption;
	}
	
	// Plan options: 0 = all, 1 = started, 2 = finished
	private int getCheckedPlanOption(int radioId)
	{
		// Any unknown id maps to 0, all.
		return radioId == R.id.forestinfo_plansystem_radio_started
				? 1
				: radioId == R.id.forestinfo_plansystem_radio_finished
					? 2
					: 0;
	}
	
	/**
	 * The inverse of getCheckedPlanOption; any value other than 1 or 2 checks the "all" radio.
	 */
	private int getCheckedRadioId(int objectMeasuresOption)
	{
		int radioId;
		switch (objectMeasuresOption)
		{
		case 1:
			radioId = R.id.forestinfo_plansystem_radio_started;
			break;
		case 2:
			radioId = R.id.forestinfo_plansystem_radio_finished;
			break;
		default:
			radioId = R.id.forestinfo_plansystem_radio_all;
			break;
		}
		return radioId;
	}
	
	/**
	 * Returns the grid's own selection list, which the select-all code clears and refills in
	 * place.
	 */
	public ArrayList<String> getSelectedPlans()
	{
		return mPlansGrid.getSelectedRows();
	}
	
	public HashMap<String, Integer> getSelectedColors()
	{
		return mPlansGrid.getSelectedColors();
	}
	
	public void addPlanSelectionChangedListener(PlanSelectionChangedListener listener)
	{
		mPlanSelectionChangedListeners.add(listener);
	}
	
	public void removePlanSelectionChangedListener(PlanSelectionChangedListener listener)
	{
		mPlanSelectionChangedListeners.remove(listener);
	}
	
	public interface PlanSelectionChangedListener
	{
		/**
		 * planPoses holds plan positions as strings, the same form used for row ids.
		 */
		public void onPlanSelectionChanged(List<String> planPoses, HashMap<String, Integer> planColors, boolean onlyMapMove);
	}
	
	@SuppressLint("NewApi")
	private void requestPlansData()
	{
		// The progress indicator is turned off in onPostExecute once the rows are in place.
		mForestInfo.setProgressBarIndeterminateVisibility(true);
		// The option is copied to a final local, so the background thread uses the value from the
		// moment of the request.
		final int checkedPlanOption = mCheckedPlanOption;
		if (mPlansQuery != null)
			mPlansQuery.cancel(false);
		AsyncTask<Void, Void, List<FObjectMeasures>> query =
		new AsyncTask<Void, Void, List<FObjectMeasures>>() {
			@Override
			protected List<FObjectMeasures> doInBackground(Void... params)
			{
				try {
					Dao<FObjectMeasures, Integer> daoObjMeasures = mForestInfo.getDb()
							.getDao(FObjectMeasures.class);
					// Rows of the current object, sorted by plan year and then by plan position.
					Where<FObjectMeasures, Integer> whereObjMeasures =
							daoObjMeasures.queryBuilder().orderBy("plan_year", true).orderBy("plan_pos", true)
							.where().eq("object_ref", mForestInfo.getArod().getId());
					// Option 1 adds actual_qty_fl = "T" and measure_done_fl = "N", option 2 adds
					// measure_done_fl = "T", and option 0 adds no filter.
					switch(checkedPlanOption)
					{
					case 1:
						whereObjMeasures.and().eq("actual_qty_fl", "T").and()
						.eq("measure_done_fl", "N");
						break;
					case 2:
						whereObjMeasures.and().eq("measure_done_fl", "T");
						break;								
					}
					
					return whereObjMeasures.query();
				} catch (SQLException e) {
					// A SQL error is rethrown unchecked and ends the background task.
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<FObjectMeasures> result)
			{					
				// Keeps the selected rows that still exist, and selects the row automatically when
				// the result has exactly one. For example, with {"3","7"} selected and rows 3 and
				// 5 returned, the selection becomes {"3"}; with only row 5 returned, it becomes
				// {"5"}.
				ArrayList<String> selectedPlans = getSelectedPlans();
				ArrayList<String> newSelectedPlans = new ArrayList<String>();
				
				mPlanAdapter.clear();
				int i;
				for (i=0; i < result.size(); i++)
				{
					FObjectMeasures item = result.get(i);
					String itemId = item.getPlanPos().toString();
					if (selectedPlans.contains(itemId) || (result.size() == 1))
						newSelectedPlans.add(itemId);
				}
				// The new selection is set before the rows are added back, so it replaces the
				// stale ids.
				mPlansGrid.setSelectedRows(newSelectedPlans);
				for (i=0; i < result.size(); i++)
					mPlanAdapter.add(result.get(i));
				
				mForestInfo.setProgressBarIndeterminateVisibility(false);
				// Listeners receive the rebuilt selection, with true because this is a reload.
				for (i=0; i < mPlanSelectionChangedListeners.size(); i++)
					mPlanSelectionChangedListeners.get(i).onPlanSelectionChanged(
									newSelectedPlans, getSelectedColors(), true);
			}
		};
		mPlansQuery = query;
		// From Honeycomb on, execute() runs tasks one after another, so the thread pool executor
		// is requested explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			query.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			query.execute();
	}
	
}
