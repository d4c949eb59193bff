/*
 * Builds the screen for the forestinfo_ord layout: two tabs over a two-page ViewPager of child
 * fragments, joined by index, so tab 0 shows OrdZlecFragment and tab 1 shows OrdZestFragment.
 * onCreateView wires the tabs before the pager, and each listener moves the other widget to the
 * same position. onResume puts the ord title and the current arod's short forest address in the
 * action bar. The selected tab's tag is kept under key_ord across saved state.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.ord.OrdZestFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.ord.OrdZlecFragment;

public class OrdFragment extends Fragment{
	
	/**
	 * Set by casting getActivity in onCreateView, so the host must be a ForestInfoActivity;
	 * onResume reads it afterwards.
	 */
	private ForestInfoActivity mForestInfo = null;

	private TabHost mTabHost;

	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	
    public OrdFragment() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        mForestInfo = (ForestInfoActivity)getActivity();
        
        View ordView = inflater.inflate(R.layout.forestinfo_ord, container, false);
        
        // The layout must provide android.R.id.tabhost and tabviewpager, or the later setup and
        // setAdapter calls throw on null.
        this.mTabHost = (TabHost) ordView.findViewById(android.R.id.tabhost);
        this.mViewPager = (ViewPager) ordView.findViewById(R.id.tabviewpager);
        
        initialiseTabHost();
        intialiseViewPager();

        return ordView;
	}
    
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = mForestInfo.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_ord);
		// The title is the ord string plus the short forest address in parentheses.
		actionBar.setTitle(	getString(R.string.forestinfo_ord_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
	}
    
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// When there is saved state, the stored tag reselects the tab, and the tab listener then
		// moves the pager.
		if(savedInstanceState!=null)
			this.mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_ord"));
	}
 
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guards against saving state before the view, and so the tab host, exists.
        if(mTabHost!=null)
        outState.putString("key_ord", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }
    
	private void initialiseTabHost() {
        // setup must precede the addTab calls for a TabHost inflated from a layout.
        mTabHost.setup();
    	    	
    	// The order of these two calls must match the fragment order below, because tabs and pages
    	// are matched only by index.
    	addTab("tab_ord_zlec", R.string.forestinfo_ord_tab_zlec);
    	addTab("tab_ord_zest", R.string.forestinfo_ord_tab_zest);    

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
    		@Override
    		public void onTabChanged(String tag) {
    			// The tab's index doubles as the page position.
    			int pos = mTabHost.getCurrentTab();
    			mViewPager.setCurrentItem(pos);
    		}
    	});
    }
	
	private void intialiseViewPager(){
    	List<Fragment> fragments = new Vector<Fragment>();
    	fragments.add(new OrdZlecFragment());
    	fragments.add(new OrdZestFragment());
    	
    	// Child fragment manager keeps both pages under this fragment.
    	this.mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);    	
    	this.mViewPager.setAdapter(this.mPagerAdapter);
    	this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// A swipe selects the tab at the same index; reselecting the current tab is
				// ignored, so the listeners do not loop.
				mTabHost.setCurrentTab(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});		
    }
	
	/**
	 * Builds one tab; its tag is the value saved under key_ord and matched by setCurrentTabByTag
	 * on restore.
	 */
	private void addTab(String tabTag, int tabIndicatorResource) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTag);
		String tabTitle = getString(tabIndicatorResource);

		// Inflated with the tab widget as parent only for layout parameters and attached later by
		// mTabHost.addTab.
		View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.forestinfo_tab_title);
		title.setText(tabTitle);

		tabSpec.setIndicator(tabIndicator);
		tabSpec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(tabSpec);
	} 

}
