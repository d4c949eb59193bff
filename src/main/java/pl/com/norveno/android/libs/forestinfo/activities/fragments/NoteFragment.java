/*
 * Builds the notes screen: five titled tabs over a ViewPager of five child note fragments, linked
 * by position. Tapping a tab shows the page with the same index, and swiping a page selects the
 * tab with that index. onCreateView inflates forestinfo_note and builds the tabs before the pager.
 * onResume labels the action bar with the notes title and the current arod's short forest address.
 * The selected tab's tag is saved under key_note and reselected when view state is restored.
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
import pl.com.norveno.android.libs.forestinfo.activities.fragments.note.InventoryNoteFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.note.PlanProjectNoteFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.note.PlanSystemNoteFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.note.WoodStockNoteFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.note.WorkNoteFragment;

public class NoteFragment extends Fragment{
	
	/**
	 * Cast from getActivity in onCreateView, which throws if the host is not a ForestInfoActivity;
	 * onResume depends on it already being set.
	 */
	private ForestInfoActivity mForestInfo = null;

	private TabHost mTabHost;

	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	
    public NoteFragment() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        mForestInfo = (ForestInfoActivity)getActivity();
        
        // inventoryView holds the notes layout, which must contain a TabHost with id
        // android.R.id.tabhost and a ViewPager with id tabviewpager.
        View inventoryView = inflater.inflate(R.layout.forestinfo_note, container, false);
        
        this.mTabHost = (TabHost) inventoryView.findViewById(android.R.id.tabhost);
        this.mViewPager = (ViewPager) inventoryView.findViewById(R.id.tabviewpager);
        
        // Tabs come before the pager, so both listeners are wired before onViewStateRestored
        // reselects the saved tab.
        initialiseTabHost();
        intialiseViewPager();

        return inventoryView;
	}
    
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = mForestInfo.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_notes);
		// The title reads as the notes string followed by the short forest address in parentheses.
		actionBar.setTitle(	getString(R.string.forestinfo_note_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
	}
    
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// On a first display savedInstanceState is null and the first tab stays selected;
		// otherwise the saved tag picks the tab and the tab listener moves the pager to it.
		if(savedInstanceState!=null)
			this.mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_note"));
	}
 
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Skips saving when onCreateView has not yet found the tab host.
        if(mTabHost!=null)
        outState.putString("key_note", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }
    
	private void initialiseTabHost() {
        mTabHost.setup();
    	    	
    	// Tab order sets each tab's index and must match the fragment list, e.g. tab 3 (work)
    	// shows the WorkNoteFragment page.
    	addTab("tab_note_inventory", R.string.forestinfo_note_tab_inventory);
    	addTab("tab_note_plan_system", R.string.forestinfo_note_tab_plansystem);    
    	addTab("tab_note_wood_stock", R.string.forestinfo_note_tab_woodstock);  
    	addTab("tab_note_work", R.string.forestinfo_note_tab_work);  
    	addTab("tab_note_plan_project", R.string.forestinfo_note_tab_planproject);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
    		@Override
    		public void onTabChanged(String tag) {
    			// Uses the new tab's index, not its tag, as the page position.
    			int pos = mTabHost.getCurrentTab();
    			mViewPager.setCurrentItem(pos);
    		}
    	});
    }
	
	private void intialiseViewPager(){
    	List<Fragment> fragments = new Vector<Fragment>();
    	fragments.add(new InventoryNoteFragment());
    	fragments.add(new PlanSystemNoteFragment());
    	fragments.add(new WoodStockNoteFragment());
    	fragments.add(new WorkNoteFragment());
    	fragments.add(new PlanProjectNoteFragment());
    	
    	// The pages are handed to PagerAdapter with the child fragment manager, so they belong to
    	// this fragment.
    	this.mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);    	
    	this.mViewPager.setAdapter(this.mPagerAdapter);
    	this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Keeps the tab strip in step with swipes; reselecting the current tab changes
				// nothing, so this does not bounce back through the tab listener.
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
	 * Adds one tab whose indicator is the forestinfo_tab_text layout titled from the resource; its
	 * tag is the value saved and restored under key_note.
	 */
	private void addTab(String tabTag, int tabIndicatorResource) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTag);
		String tabTitle = getString(tabIndicatorResource);

		// Inflated with the tab widget as parent only for layout parameters; mTabHost.addTab
		// attaches it.
		View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.forestinfo_tab_title);
		title.setText(tabTitle);

		tabSpec.setIndicator(tabIndicator);
		tabSpec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(tabSpec);
	} 

}
