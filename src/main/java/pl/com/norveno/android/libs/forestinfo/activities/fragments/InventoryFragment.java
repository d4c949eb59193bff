/*
 * Builds the inventory screen: a strip of nine titled tabs above a ViewPager of nine child
 * fragments, linked by position. onCreateView inflates the layout, finds the TabHost, the pager
 * and the horizontal scroll strip, then builds the tabs before the pager. Tapping a tab moves the
 * pager to the same index, swiping a page selects the same tab, and scrolling keeps that tab
 * centred in the strip. Tab i and page i are matched only by the order in which they are added.
 * The selected tab's tag is saved under key_inventory and reselected when view state is restored,
 * and onResume sets the action bar icon and title.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.ArodStoreyFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.CueFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.HistFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.LmpFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.ParcelFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.PhenomenaFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.PnswFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.SetFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.SubareaFragment;

public class InventoryFragment extends SherlockFragment{
	
	/**
	 * Set in onCreateView by casting getActivity, so the host must be a ForestInfoActivity or the
	 * cast throws; onResume reads it, which works because the view is created before onResume
	 * runs.
	 */
	private ForestInfoActivity mForestInfo = null;

	private TabHost mTabHost;
	/**
	 * Holds the tab strip; onPageScrolled scrolls it so the current page's tab stays visible even
	 * with nine tabs.
	 */
	private HorizontalScrollView mHorizontalScroll;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	
    public InventoryFragment() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        mForestInfo = (ForestInfoActivity)getActivity();
        
        View inventoryView = inflater.inflate(R.layout.forestinfo_inventory, container, false);
        
        // The TabHost must carry the platform id android.R.id.tabhost; otherwise this lookup gives
        // null and mTabHost.setup() in initialiseTabHost throws.
        this.mTabHost = (TabHost) inventoryView.findViewById(android.R.id.tabhost);
        this.mViewPager = (ViewPager) inventoryView.findViewById(R.id.tabviewpager);
        this.mHorizontalScroll = (HorizontalScrollView) inventoryView.findViewById(R.id.tabsScrollView);
        
        // Tabs are built first and the pager second, so both listeners exist before
        // onViewStateRestored selects the saved tab, and that selection also moves the pager.
        initialiseTabHost();
        intialiseViewPager();

        return inventoryView;
	}
    
    
	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = mForestInfo.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_inventory);
		// The title is the inventory string plus the current arod's short forest address in
		// parentheses, e.g. title T and address A give "T (A)".
		actionBar.setTitle(	getString(R.string.forestinfo_inventory_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
	}
    
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Runs after onCreateView, so mTabHost is set; the saved tag picks the tab, and the tab
		// listener then moves the pager to it.
		if(savedInstanceState!=null)
			this.mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_inventory"));
	}
 
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mTabHost is still null if state is saved before any view was created, so the tag is
        // stored only once the tabs exist.
        if(mTabHost!=null)
        outState.putString("key_inventory", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    
    
	private void initialiseTabHost() {
        // setup must run before any tab is added, because a TabHost loaded from a layout has to
        // find its tab widget and content container first.
        mTabHost.setup();
    	    	
    	// The order of these calls fixes each tab's index and must match the fragment order in
    	// intialiseViewPager, e.g. tab index 2 (cues) selects page 2, the CueFragment.
    	addTab("tab_inventory_subarea", R.string.forestinfo_inventory_tab_subarea);
    	addTab("tab_inventory_arod_storey", R.string.forestinfo_inventory_tab_arod_storey);    
    	addTab("tab_inventory_cues", R.string.forestinfo_inventory_tab_cues);  
    	addTab("tab_inventory_pnsw", R.string.forestinfo_inventory_tab_pnsw);  
    	addTab("tab_inventory_phenomena", R.string.forestinfo_inventory_tab_phenomena);  
    	addTab("tab_inventory_parcel", R.string.forestinfo_inventory_tab_parcel);     
    	addTab("tab_inventory_lmp", R.string.forestinfo_inventory_tab_lmp);     
    	addTab("tab_inventory_set", R.string.forestinfo_inventory_tab_set);     
    	addTab("tab_inventory_hist", R.string.forestinfo_inventory_tab_hist);     

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
    		@Override
    		public void onTabChanged(String tag) {
    			// The tag is ignored; the numeric index of the new tab is used directly as the
    			// page position.
    			int pos = mTabHost.getCurrentTab();
    			mViewPager.setCurrentItem(pos);
    		}
    	});
    }
	
	private void intialiseViewPager(){
    	List<Fragment> fragments = new Vector<Fragment>();
    	fragments.add(new SubareaFragment());
    	fragments.add(new ArodStoreyFragment());
    	fragments.add(new CueFragment());
    	fragments.add(new PnswFragment());
    	fragments.add(new PhenomenaFragment());
    	fragments.add(new ParcelFragment());
    	fragments.add(new LmpFragment());
    	fragments.add(new SetFragment());
    	fragments.add(new HistFragment());
    	
    	// The child fragment manager makes the pages children of this fragment rather than of the
    	// activity.
    	this.mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);
    	
    	this.mViewPager.setAdapter(this.mPagerAdapter);
    	this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Mirrors a swipe back to the tab strip; selecting the tab that is already current
				// leaves the TabHost unchanged, so the two listeners do not keep calling each
				// other.
				mTabHost.setCurrentTab(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
				// keep the tab of the current page centred in the tab strip
				View tabView = mTabHost.getTabWidget().getChildAt(position);
				// Centres the tab: a tab at left 600 px and 200 px wide in a 480 px strip gives
				// hsCenteredX = 600 - (480 - 200) / 2 = 460, so the strip shows 460 to 940 with
				// the tab's middle, 700, in its middle; near the ends the value can fall outside
				// the scroll range, which HorizontalScrollView clamps. With no tab view at this
				// position the strip scrolls by the page's pixel offset instead.
				if (tabView != null) {
					int tabViewWidth = tabView.getWidth();
					int hsScrollWidth = mHorizontalScroll.getWidth();
					int tabViewLeft = tabView.getLeft();
					int hsCenteredX = tabViewLeft - (hsScrollWidth - tabViewWidth) / 2;
					mHorizontalScroll.scrollTo(hsCenteredX, 0);
				} else
					mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});		
    }
	
	/**
	 * Creates one tab from its tag and title resource; the tag is what onSaveInstanceState stores
	 * and setCurrentTabByTag looks up, so a duplicate tag would restore the first tab carrying it.
	 */
	private void addTab(String tabTag, int tabIndicatorResource) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTag);
		String tabTitle = getString(tabIndicatorResource);

		// Inflated against the tab widget to get matching layout parameters but not attached;
		// mTabHost.addTab attaches it.
		View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.forestinfo_tab_title);
		title.setText(tabTitle);

		tabSpec.setIndicator(tabIndicator);
		// Every tab takes its content from a TabFactory built on the activity, while the visible
		// page comes from the ViewPager.
		tabSpec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(tabSpec);
	} 
}
