/*
 * Shows the plan and measure records of the activity's current arod in a selectable table, above
 * three tabs whose TabHost and ViewPager are kept in step with each other. onCreateView builds the
 * table, its adapter and columns, then the tabs and then the pager. onResume loads rows on a
 * background AsyncTask and sets the action bar title. Row clicks, the select-all and select-none
 * context items, and each finished load all pass the grid's selected row ids and their colors to
 * the registered listeners.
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
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.planproject.ActivityFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.planproject.MaterialFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.planproject.ProductsFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FcObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class PlanProjectFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (container == null) return null;

    // The host must be a ForestInfoActivity, or this cast throws; it supplies the database, the
    // current arod and the action bar used below.
    mForestInfo = (ForestInfoActivity) getActivity();

    View planProjectView = inflater.inflate(R.layout.forestinfo_planproject,
        container, false);

    // Get the tabhost
    mTabHost = (TabHost) planProjectView.findViewById(android.R.id.tabhost);

    // Get the tab ViewPager
    mViewPager = (ViewPager) planProjectView.findViewById(R.id.tabviewpager);

    // Get the tabs scroller
    mHorizontalScroll = (HorizontalScrollView) planProjectView.findViewById(R.id.tabsScrollView);

    mPlanProjectGrid = (TableGridView) planProjectView.findViewById(R.id.forestinfo_planproject_table);
    mPlanProjectGrid.setHeaderContainer((ViewGroup) planProjectView.findViewById(R.id.forestinfo_planproject_table_header));
    mPlanProjectGrid.setRowColorMode(1);
    mPlanProjectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parentView,  View childView, int position, long id) {
        // A row's id is its plan position as a string, the same key used by getItemId, select-all
        // and containsPlanPos; toggling adds the id if it is absent and removes it if present.
        FcObjectMeasures plan = (FcObjectMeasures) mPlanProjectGrid.getItemAtPosition(position);
        String planId = plan.getPlanPos().toString();
        mPlanProjectGrid.toggleRowSelection(planId);
        // A click changes only one row, so listeners are told with fullUpdate false.
        for (int i = 0; i < mPlanProjectSelectionChangedListeners.size(); i++) {
          mPlanProjectSelectionChangedListeners.get(i).onPlanProjectSelectionChanged(
              mPlanProjectGrid.getSelectedRows(), mPlanProjectGrid.getSelectedColors(), false);
        }
      }
    });
    // prepareData turns a record into the four cells in column order; a null year or measure code
    // gives a null cell instead of throwing.
    mPlanProjectAdapter = mPlanProjectGrid.new TableGridAdapter<FcObjectMeasures>(
        this.mForestInfo) {
      @Override
      protected String[] prepareData(FcObjectMeasures el) {
        return new String[] {
          el.getPlanPosToDisplay(),
          el.getPlanYear() != null ? el.getPlanYear().toString() : null,
          el.getPlanTypeCd(),
          el.getMeasureCd() != null ? el.getMeasureCd().toString() : null
        };
      }
        
      @Override
      protected String getItemId(FcObjectMeasures item) {
        return item.getPlanPos().toString();
      } 
    };

    // Column order must match the array order in prepareData; the numbers are the column widths.
    mPlanProjectAdapter.setColumns(new TableGridView.TableGridColumn[] {
      new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_position), 120),
      new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_year),  50),
      new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_type), 70),
      new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_measure), 100)
    });

    // Long presses on the table then open the menu built in onCreateContextMenu.
    this.registerForContextMenu(mPlanProjectGrid);

    // The tabs are created first so that the pager's scroll callback finds a tab view for each
    // page index.
    this.initialiseTabHost();
    this.intialiseViewPager();

    return planProjectView;
  }

  @Override public void onResume() {
    super.onResume();
    // Runs on every resume; onPostExecute skips rows already in the adapter, so repeat loads add
    // no duplicates.
    this.requestPlanProjectData();
    final ActionBar actionBar = mForestInfo.getSupportActionBar();
    actionBar.setIcon(R.drawable.forestinfo_icon_plan_project);
    actionBar.setTitle(getString(R.string.forestinfo_planproject_title) + 
        " (" + mForestInfo.getArod().getShortAddressForest() + ")");
  }

  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = mForestInfo.getMenuInflater();
    inflater.inflate(R.menu.forestinfo_menu_table, menu);
  }

  public boolean onContextItemSelected(MenuItem item) {
    // Android offers a context item to each fragment in turn until one returns true, so a hidden
    // fragment returns false and leaves the item to the visible one.
    if (this.getUserVisibleHint()) {
      if (item.getItemId() == R.id.forestinfo_menu_select_all) {
        ArrayList<String> selectedItems = mPlanProjectGrid.getSelectedRows();
        HashMap<String, Integer> selectedColors = mPlanProjectGrid.getSelectedColors();
        // Both selection structures are cleared and refilled in place, so getSelectedPlanProjects
        // and getSelectedColors return the new contents afterwards.
        selectedItems.clear();
        selectedColors.clear();
        int i = 0;
        int n = mPlanProjectAdapter.getCount();
        for (; i < n; i++) {
          String planId = mPlanProjectAdapter.getItem(i).getPlanPos().toString();
          selectedItems.add(planId);
          // Colors cycle by row index; if ROW_COLORS held 4 entries, row index 5 would get entry
          // 1.
          selectedColors.put(planId, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
        }
        mPlanProjectGrid.invalidateViews();
        for (i = 0; i < mPlanProjectSelectionChangedListeners.size(); i++) {
          mPlanProjectSelectionChangedListeners.get(i).onPlanProjectSelectionChanged(this.getSelectedPlanProjects(),
              this.getSelectedColors(), true);
        }
      } else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
        // Only the row ids are cleared; invalidateViews redraws the rows, and the listeners get a
        // full update.
        mPlanProjectGrid.getSelectedRows().clear();
        mPlanProjectGrid.invalidateViews();
        for (int i = 0; i < mPlanProjectSelectionChangedListeners.size(); i++) {
          mPlanProjectSelectionChangedListeners.get(i).onPlanProjectSelectionChanged(this.getSelectedPlanProjects(),
              this.getSelectedColors(), true);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      // Uses the tag stored by onSaveInstanceState under the same key; the tab change listener
      // then moves the pager to match.
      mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_plan_project"));
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // mTabHost is null when onCreateView returned early without a container.
    if (mTabHost != null) {
      outState.putString("key_plan_project", mTabHost.getCurrentTabTag());
    }
    super.onSaveInstanceState(outState);
  }

  /** Initialise the Tab Host */
  private void initialiseTabHost() {
    // A TabHost found with findViewById must have setup called before tabs are added.
    mTabHost.setup();
    // Tabs are added in the same order as the pages in intialiseViewPager, so a tab index equals a
    // page index.
    addTab("tab_plan_project_activity", 
        R.string.forestinfo_planproject_tab_activity);
    addTab("tab_plan_project_material", 
        R.string.forestinfo_planproject_tab_material);
    addTab("tab_plan_project_products", 
        R.string.forestinfo_planproject_tab_products);

    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tag) {
        // Maps the tab index straight to the page index, relying on both lists having the same
        // order.
        int pos = mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(pos);
      }
    });
  }

  /** Initialise ViewPager */
  private void intialiseViewPager() {
    // Page order must match the tab order in initialiseTabHost.
    List<Fragment> fragments = new Vector<Fragment>();
    fragments.add(new ActivityFragment());
    fragments.add(new MaterialFragment());
    fragments.add(new ProductsFragment());
    // Child fragment manager, because these pages are fragments nested inside this fragment.
    this.mPagerAdapter  = new PagerAdapter(getChildFragmentManager(), fragments);

    this.mViewPager.setAdapter(mPagerAdapter);
    this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Keeps the tab for the current page centred in the scroller; for example, a
        // 400-pixel-wide scroller and a tab at left 300, width 100, gives scrollTo(300 - 150) =
        // 150.
        View tab = mTabHost.getTabWidget().getChildAt(position);
        if (tab != null) {
          int visibleSize = mHorizontalScroll.getWidth();
          int nextScrollTo = tab.getLeft() - ((visibleSize - tab.getWidth()) / 2);
          mHorizontalScroll.scrollTo(nextScrollTo, 0);
        } else {
          // With no tab view at that index, the scroller just moves by the page's pixel offset.
          mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
        }
      }
      @Override
      public void onPageScrollStateChanged(int state) {
      }
      @Override
      public void onPageSelected(int position) {
        // Completes the two-way link: a swipe selects the tab, and the tab listener then sets the
        // pager to the page it is already on.
        mTabHost.setCurrentTab(position);
      }
    });
  }

  /**
   * Add Tab content to the Tabhost
   * 
   * @param tabTag
   * @param tabIndicatorResource
   */
  private void addTab(String tabTag, int tabIndicatorResource) {
    TabHost.TabSpec tabSpec = this.mTabHost.newTabSpec(tabTag);
    String title = this.getString(tabIndicatorResource);
    // The tab widget is passed only for layout parameters; attach is false because mTabHost.addTab
    // attaches the indicator.
    View w = LayoutInflater.from(this.getActivity()).inflate(R.layout.forestinfo_tab_text,
        mTabHost.getTabWidget(), false);
    TextView tv = (TextView) w.findViewById(R.id.forestinfo_tab_title);
    tv.setText(title);
    tabSpec.setIndicator(w);
    tabSpec.setContent(new TabFactory(this.getActivity()));
    this.mTabHost.addTab(tabSpec);
  }

  /**
   * Returns the grid's own list, which select-all and select-none change in place.
   */
  public ArrayList<String> getSelectedPlanProjects() {
    return mPlanProjectGrid.getSelectedRows();
  }

  public HashMap<String, Integer> getSelectedColors() {
    return mPlanProjectGrid.getSelectedColors();
  }

  public void addPlanProjectSelectionChangedListener(PlanProjectSelectionChangedListener planProjectSelectionChangedListener) {
    mPlanProjectSelectionChangedListeners.add(planProjectSelectionChangedListener);
  }

  public void removePlanProjectSelectionChangedListener(PlanProjectSelectionChangedListener planProjectSelectionChangedListener) {
    mPlanProjectSelectionChangedListeners.remove(planProjectSelectionChangedListener);
  }

  private TabHost mTabHost;
  private ViewPager mViewPager;
  private HorizontalScrollView mHorizontalScroll;

  private TableGridView mPlanProjectGrid;

  private ForestInfoActivity mForestInfo = null;
  private TableGridView.TableGridAdapter<FcObjectMeasures> mPlanProjectAdapter = null;
  /**
   * Listeners are called in the order they were added; the list does not reject duplicates, so one
   * added twice is called twice.
   */
  private List<PlanProjectSelectionChangedListener> mPlanProjectSelectionChangedListeners = new ArrayList<PlanProjectSelectionChangedListener>();

  private PagerAdapter mPagerAdapter;

  /**
   * A linear scan over the adapter, so loading n rows into a full adapter costs about n squared
   * comparisons of plan position strings.
   */
  private boolean containsPlanPos(FcObjectMeasures plan) {
    String planId = plan.getPlanPos().toString();
    for (int i = 0; i < mPlanProjectAdapter.getCount(); i++) {
      if (planId.equals(mPlanProjectAdapter.getItem(i).getPlanPos().toString())) return true;
    }
    return false;
  }

  @SuppressLint("NewApi")
  private void requestPlanProjectData() {
    // The spinner stays on until onPostExecute turns it off.
    this.mForestInfo.setProgressBarIndeterminateVisibility(true);
    AsyncTask<Void, Void, List<FcObjectMeasures>> asyncTask = new AsyncTask<Void, Void, List<FcObjectMeasures>>() {
      protected List<FcObjectMeasures> doInBackground(Void... args) {
        List<FcObjectMeasures> result = null;
        try {
          // Fetches every record whose object_ref is the current arod's id, sorted by plan_year
          // ascending.
          result = mForestInfo.getDb().getDao(FcObjectMeasures.class).queryBuilder()
              .orderBy("plan_year", true).where()
              .eq("object_ref", mForestInfo.getArod().getId()).query();
        } catch (SQLException e) {
          // The checked SQLException is rethrown unchecked, so a failed query ends the background
          // work with an exception instead of returning null.
          throw new RuntimeException("Database query error", e);
        }
        return result;
      }
      protected void onPostExecute(List<FcObjectMeasures> result) {
        // Rows whose plan position the adapter already holds are skipped, so a repeat call from
        // onResume adds only rows that are not shown yet.
        for (int i = 0; i < result.size(); i++) {
          if (!containsPlanPos(result.get(i))) {
            mPlanProjectAdapter.add(result.get(i));
          }
        }
        // A lone record is preselected; the contains check is needed because toggling an already
        // selected row would deselect it.
        if (result.size() == 1) {
          FcObjectMeasures plan = result.get(0);
          String planId = plan.getPlanPos().toString();
          if (!mPlanProjectGrid.getSelectedRows().contains(planId)) {
            mPlanProjectGrid.toggleRowSelection(planId);
          }
        }
        mForestInfo.setProgressBarIndeterminateVisibility(false);
        // Listeners get a full update after each load, even when no new rows were added.
        for (int i = 0; i < mPlanProjectSelectionChangedListeners.size(); i++) {
          mPlanProjectSelectionChangedListeners.get(i).onPlanProjectSelectionChanged(
              getSelectedPlanProjects(), getSelectedColors(), true);
        }
      }
    };
    // From Honeycomb on, execute runs tasks one at a time; the thread pool executor lets this load
    // run without waiting behind other tasks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      asyncTask.execute();
    }
  }

  /**
   * newColors maps each selected row id to its color; fullUpdate is false after a single-row click
   * and true after select-all, select-none or a load.
   */
  public interface PlanProjectSelectionChangedListener {
    void onPlanProjectSelectionChanged(List<String> newSelection, HashMap<String, Integer> newColors, boolean fullUpdate);
  }
}
