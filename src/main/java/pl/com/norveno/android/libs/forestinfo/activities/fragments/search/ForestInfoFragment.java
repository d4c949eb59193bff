/*
 * Builds and runs a forest-stand search from five criteria pages. A tab host and a view pager show
 * those pages and are kept on the same index by their listeners. The pages hand their entries to
 * this fragment through the setters. requestSearchResult turns the stored entries into one SQL
 * query that joins f_arodes only with the tables some set criterion needs, and groups the matches
 * by arodes_int_num. The query runs on a background thread through the activity's data database,
 * and the rows go back to the activity on the UI thread with a source description read when the
 * view is created.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PagerAdapter;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.TabFactory;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;

public class ForestInfoFragment extends Fragment implements SearchFragment {
  private static final String TAG = ForestInfoFragment.class.getSimpleName();
  private TabHost mTabHost;
  private ViewPager mViewPager;
  private PagerAdapter mPagerAdapter;
  /**
   * Child pages in pager order. Entry i must belong to the i-th tab added in initialiseTabHost,
   * because the tab and pager listeners translate selections purely by index.
   */
  List<Fragment> mFragments = new Vector<Fragment>();
  private ForestInfoSearchActivity mForestInfoSearch;
  /**
   * Criterion values. Apart from addressMask and part, each value is appended right after a column
   * name in the SQL, so a non-empty value must carry its own comparison, such as "=3" or ">20". A
   * null or empty value leaves that criterion out of the query.
   */
  private String addressMask;
  private String areaType;
  private String standStruct;
  private String silviculture;
  private String forestPec;
  private String protCategory;
  private String subArea;
  private String type;
  private String moisure;
  private String degradation;
  private String vegCover;
  private String soilSubtype;
  private String soilKind;

  private String storey;
  private String mixture;
  private String density;
  private String silvQuality;
  private String standdensity;
  /**
   * Null counts as false. When true, matches are limited to storeys whose storey_rank_order is 1.
   */
  private Boolean rankChk;

  private String species;
  private String part;
  private String partOperator;
  private String age;
  private String cls;
  private String bhd;
  private String height;
  private String volume;
  /**
   * Null counts as false. When true, the species joined must be first-ranked in a first-ranked
   * storey, so both the storey and species tables get joined.
   */
  private Boolean dominantChk;

  private String group;
  private String cuttingNr;
  private String cuttingArea;
  private String largeTimberPerc;
  private Boolean urgencyChk;
  /**
   * Read from resources in onCreateView and passed to the activity together with each result list.
   */
  private String mResultSourceDesc;
  private HorizontalScrollView mHorizontalScroll;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Cast requires the host to be ForestInfoSearchActivity; onResume and the search both go
    // through this reference.
    mForestInfoSearch = (ForestInfoSearchActivity)getActivity();

    // Inflate the layout holding the tab host and the view pager.
    View searchView = inflater.inflate(R.layout.forestinfo_search_tabs, container, false);

    // Locate the tab host, the view pager and the tab scroll container
    mTabHost = (TabHost) searchView.findViewById(android.R.id.tabhost);
    mViewPager = (ViewPager) searchView.findViewById(R.id.tabviewpager);
    mHorizontalScroll = (HorizontalScrollView) searchView.findViewById(R.id.tabsScrollView);

    // Tabs and pages are created in the same order, so tab index and page position stay
    // interchangeable.
    initialiseTabHost();
    intialiseViewPager();

    mResultSourceDesc = getString(R.string.forestinfo_search_forestinfo_result_desc);
    return searchView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so the inventory icon and title return whenever this fragment comes
    // back to the front.
    ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
    actionBar.setIcon(R.drawable.forestinfo_icon_inventory);
    actionBar.setTitle(getString(R.string.forestinfo_inventory_title));
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // Null on a first creation. Otherwise the tag saved in onSaveInstanceState reselects the tab,
    // and the tab listener then moves the pager to the same position.
    if (savedInstanceState != null) {
      mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_search"));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // mTabHost is still null if the view was never created, so no tag is saved in that case.
    if (mTabHost != null) {
      outState.putString("key_search", mTabHost.getCurrentTabTag());
    }
    super.onSaveInstanceState(outState);
  }

  private void initialiseTabHost() {
    // A TabHost obtained with findViewById needs setup() before any addTab call.
    mTabHost.setup();
    addTab("tab_search_subarea", R.string.forestinfo_search_tab_subarea);
    addTab("tab_search_site", R.string.forestinfo_search_tab_site);
    addTab("tab_search_storeys", R.string.forestinfo_search_tab_storeys);
    addTab("tab_search_species", R.string.forestinfo_search_tab_species);
    addTab("tab_search_cue", R.string.forestinfo_search_tab_cue);
    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tag) {
        // Uses the current index rather than the tag, which relies on the tab order matching
        // mFragments.
        int pos = mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(pos);
      }
    });
  }

  private void intialiseViewPager() {
    mFragments.clear();
    mFragments.add(new SubareaFragment());
    mFragments.add(new SiteFragment());
    mFragments.add(new StoreysFragment());
    mFragments.add(new SpeciesFragment());
    mFragments.add(new CueFragment());
    mPagerAdapter = new PagerAdapter(this.getChildFragmentManager(), mFragments);
    mViewPager.setAdapter(mPagerAdapter);

    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrollStateChanged(int state) { }
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Keeps the tab strip following the pager as it scrolls; tabView is the tab at the page's
        // own index.
        View tabView = mTabHost.getTabWidget().getChildAt(position);
        if (tabView != null) {
          int width = mHorizontalScroll.getWidth();
          // Centres the tab in the scroll view. Example: scroll width 480, tab left 600 and tab
          // width 160 give 600 - (480 - 160) / 2 = 440. The visible range 440..920 then has its
          // middle at 680, which is the tab's middle.
          int scrollPos = tabView.getLeft() - (width - tabView.getWidth()) / 2;
          mHorizontalScroll.scrollTo(scrollPos, 0);
        } else {
          // Fallback when no tab view exists at that index: the strip shifts by the pager's pixel
          // offset instead.
          mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
        }
      }
      @Override
      public void onPageSelected(int position) {
        // on changing the page make respective tab selected
        mTabHost.setCurrentTab(position);
      }
    });
  }

  /**
   * Adds a tab whose indicator shows the given string resource.
   * @param titleId
   */
  private void addTab(String tabTag, int titleId) {
    TabHost.TabSpec tabSpec;
    tabSpec = mTabHost.newTabSpec(tabTag);
    String title = getString(titleId);

    // Inflated with the tab widget as parent only for layout parameters and not attached;
    // mTabHost.addTab attaches it.
    View myTabIndicator = LayoutInflater.from(getActivity()).inflate(
        R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);

    TextView myTabTitle =
        (TextView) myTabIndicator.findViewById(R.id.forestinfo_tab_title);
    myTabTitle.setText(title);
    tabSpec.setIndicator(myTabIndicator);
    // The tab content comes from TabFactory; the visible page itself is shown by the view pager.
    tabSpec.setContent(new TabFactory(getActivity()));
    mTabHost.addTab(tabSpec);
  }

  // Search criteria set by the tab fragments
  public void setAddressMask(String addressMask) { this.addressMask = addressMask; }
  public void setAreaType(String areaType) { this.areaType = areaType; }
  public void setStandStruct(String standStruct) { this.standStruct = standStruct; }
  public void setSilviculture(String silviculture) { this.silviculture = silviculture; }
  public void setForestPec(String forestPec) { this.forestPec = forestPec; }
  public void setProtCategory(String protCategory) { this.protCategory = protCategory; }

  public void setSubArea(String subArea) { this.subArea = subArea; }
  public void setType(String type) { this.type = type; }
  public void setMoisure(String moisure) { this.moisure = moisure; }
  public void setDegradation(String degradation) { this.degradation = degradation; }
  public void setVegCover(String vegCover) { this.vegCover = vegCover; }
  public void setSoilSubtype(String soilSubtype) { this.soilSubtype = soilSubtype; }
  public void setSoilKind(String soilKind) { this.soilKind = soilKind; }

  public void setStorey(String storey) { this.storey = storey; }
  public void setMixture(String mixture) { this.mixture = mixture; }
  public void setDensity(String density) { this.density = density; }
  public void setSilvQuality(String silvQuality) { this.silvQuality = silvQuality; }
  public void setStanddensity(String standdensity) { this.standdensity = standdensity; }
  public void setRankChk(Boolean rankChk) { this.rankChk = rankChk; }

  public void setSpecies(String species) { this.species = species; }
  public void setPart(String part) { this.part = part; }
  public void setPartOperator(String partOperator) { this.partOperator = partOperator; }
  public void setAge(String age) { this.age = age; }
  public void setCls(String cls) { this.cls = cls; }
  public void setBhd(String bhd) { this.bhd = bhd; }
  public void setHeight(String height) { this.height = height; }
  public void setVolume(String volume) { this.volume = volume; }
  public void setDominantChk(Boolean dominantChk) { this.dominantChk = dominantChk; }

  public void setGroup(String group) { this.group = group; }
  public void setCuttingNr(String cuttingNr) { this.cuttingNr = cuttingNr; }
  public void setCuttingArea(String cuttingArea) { this.cuttingArea = cuttingArea; }
  public void setLargeTimberPerc(String largeTimberPerc) { this.largeTimberPerc = largeTimberPerc; }
  public void setUrgencyChk(Boolean urgencyChk) { this.urgencyChk = urgencyChk; }

  @Override
  public void requestSearchResult() {
    // The criterion fields are read on the background thread at run time, not copied when the
    // search is requested.
    AsyncTask<Void, Void, List<String[]>> asyncTask = new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected List<String[]> doInBackground(Void... params) {
        try {
          // Each flag decides whether a table is added to FROM and whether its row is tied to
          // f_arodes by arodes_int_num.
          boolean querySubarea = false;
          boolean queryStoreys = false;
          boolean querySpecies = false;
          boolean queryCue = false;

          // check whether or not subarea is needed
          if ((areaType != null && areaType.length() > 0)
              || (standStruct != null && standStruct.length() > 0)
              || (silviculture != null && silviculture.length() > 0)
              || (forestPec != null && forestPec.length() > 0)
              || (protCategory != null && protCategory.length() > 0)
              || (subArea != null && subArea.length() > 0)
              || (type != null && type.length() > 0)
              || (moisure != null && moisure.length() > 0)
              || (degradation != null && degradation.length() > 0)
              || (vegCover != null && vegCover.length() > 0)
              || (soilSubtype != null && soilSubtype.length() > 0)
              || (soilKind != null && soilKind.length() > 0)) {
            querySubarea = true;
          }
          // check whether or not f_arod_storey is needed
          if ((storey != null && storey.length() > 0)
              || (mixture != null && mixture.length() > 0)
              || (density != null && density.length() > 0)
              || (silvQuality != null && silvQuality.length() > 0)
              || (standdensity != null && standdensity.length() > 0)
              || ((rankChk != null && rankChk) || (dominantChk != null && dominantChk))) {
            queryStoreys = true;
          }
          // check whether or not f_storey_species is needed
          if ((species != null && species.length() > 0)
              || (part != null && part.length() > 0)
              || (age != null && age.length() > 0)
              || (cls != null && cls.length() > 0)
              || (bhd != null && bhd.length() > 0)
              || (height != null && height.length() > 0)
              || (volume != null && volume.length() > 0)
              || (dominantChk != null && dominantChk)) {
            querySpecies = true;
          }
          // check whether or not f_arod_cue is needed
          if ((group != null && group.length() > 0)
              || (cuttingNr != null && cuttingNr.length() > 0)
              || (cuttingArea != null && cuttingArea.length() > 0)
              || (largeTimberPerc != null && largeTimberPerc.length() > 0)
              || (urgencyChk != null && urgencyChk)) {
            queryCue = true;
          }

          // QUERY CONSTRUCTION
          String sql = "SELECT f_arodes.arodes_int_num FROM f_arodes";
          // bound values for the free-text conditions
          List<String> args = new ArrayList<String>();
          // build join part
          if (querySubarea == true) sql += ",f_subarea";
          if (queryStoreys == true) sql += ",f_arod_storey";
          if (querySpecies == true) sql += ",f_storey_species";
          if (queryCue == true) sql += ",f_arod_cue";
          // These two tables are added only for their own criterion and are joined inside that
          // criterion's clause further down.
          if (forestPec != null && forestPec.length() > 0) sql += ",f_arod_stand_pec";
          if (protCategory != null && protCategory.length() > 0) sql += ",f_arod_category";
          // build WHERE part
          sql += " WHERE 1 = 1";
          if (querySubarea == true) sql += " AND f_arodes.arodes_int_num=f_subarea.arodes_int_num";
          if (queryStoreys == true) sql += " AND f_arodes.arodes_int_num=f_arod_storey.arodes_int_num";
          if (querySpecies == true) sql += " AND f_arodes.arodes_int_num=f_storey_species.arodes_int_num";
          if (queryCue == true) sql += " AND f_arodes.arodes_int_num=f_arod_cue.arodes_int_num";

          if (addressMask != null && addressMask.length() > 0) {
            // LIKE lets the mask use SQL wildcards, % and _. The mask is bound as the first
            // positional argument.
            sql += " AND f_arodes.adress_forest LIKE ?";
            args.add(addressMask);
          }

          // ADD AUXILIARY TABLES WHERE CLAUSES
          if (areaType != null && areaType.length() > 0) sql += " AND f_subarea.area_type_cd"+areaType;
          if (standStruct != null && standStruct.length() > 0) sql += " AND f_subarea.stand_struct_cd"+standStruct;
          if (silviculture != null && silviculture.length() > 0) sql += " AND f_subarea.silviculture_cd"+silviculture;
          // Ties the stand table to f_subarea, which is in FROM here because a non-empty forestPec
          // also set querySubarea.
          if (forestPec != null && forestPec.length() > 0) sql += " AND f_subarea.arodes_int_num=f_arod_stand_pec.arodes_int_num AND f_arod_stand_pec.forest_pec_cd"+forestPec;
          if (protCategory != null && protCategory.length() > 0) sql += " AND f_subarea.arodes_int_num=f_arod_category.arodes_int_num AND f_arod_category.prot_category_cd"+protCategory;

          // ADD SUBAREA WHERE CLAUSES
          if (subArea != null && subArea.length() > 0) sql += " AND f_subarea.sub_area"+subArea;
          if (type != null && type.length() > 0) sql += " AND f_subarea.site_type_cd"+type;
          if (moisure != null && moisure.length() > 0) sql += " AND f_subarea.moisture_cd"+moisure;
          if (degradation != null && degradation.length() > 0) sql += " AND f_subarea.degradation_cd"+degradation;
          if (vegCover != null && vegCover.length() > 0) sql += " AND f_subarea.veg_cover_cd"+vegCover;
          if (soilSubtype != null && soilSubtype.length() > 0) sql += " AND f_subarea.soil_subtype_cd"+soilSubtype;
          if (soilKind != null && soilKind.length() > 0) sql += " AND f_subarea.soil_kind_cd"+soilKind;

          // ADD STOREYS WHERE CLAUSES
          if (storey != null && storey.length() > 0) sql += " AND f_arod_storey.storey_cd"+storey;
          if (mixture != null && mixture.length() > 0) sql += " AND f_arod_storey.mixture_cd"+mixture;
          if (density != null && density.length() > 0) sql += " AND f_arod_storey.density_cd"+density;
          if (silvQuality != null && silvQuality.length() > 0) sql += " AND f_arod_storey.silv_quality_cd"+silvQuality;
          if (standdensity != null && standdensity.length() > 0) sql += " AND f_arod_storey.standdensity_index"+standdensity;
          // Only the true case adds a clause. False and null both leave the storey rank
          // unrestricted.
          if (rankChk != null && rankChk) sql += " AND f_arod_storey.storey_rank_order = 1";

          // ADD SPECIES WHERE CLAUSES
          if (species != null && species.length() > 0) sql += " AND f_storey_species.species_cd"+species;
          if (part != null && part.length() > 0) {
            // With "=", part_cd is compared as text against the bound value. Any other operator
            // compares it as an integer.
            if (partOperator.equals("=")) {
              sql += " AND f_storey_species.part_cd=?";
              args.add(part);
            } else {
              // non-numeric part codes (MJS, PJD) are excluded before the numeric comparison
              sql += " AND f_storey_species.part_cd!=\"MJS\" AND f_storey_species.part_cd!=\"PJD\" AND CAST(f_storey_species.part_cd AS INTEGER)"+partOperator+"?";
              // Bound after addressMask when both are set, matching the order of the two
              // placeholders in the SQL.
              args.add(part);
            }
          }
          if (age != null && age.length() > 0) sql += " AND f_storey_species.species_age"+age;
          if (cls != null && cls.length() > 0) sql += " AND f_storey_species.site_class_cd"+cls;
          if (bhd != null && bhd.length() > 0) sql += " AND f_storey_species.bhd"+bhd;
          if (height != null && height.length() > 0) sql += " AND f_storey_species.height"+height;
          if (volume != null && volume.length() > 0) sql += " AND f_storey_species.volume"+volume;
          // Requires the species to sit in the same storey code and to rank first in a
          // first-ranked storey.
          if (dominantChk != null && dominantChk) sql += " AND f_storey_species.storey_cd=f_arod_storey.storey_cd AND f_storey_species.species_rank_order = 1 AND f_arod_storey.storey_rank_order = 1 ";

          // ADD CUE WHERE CLAUSES
          if (group != null && group.length() > 0) sql += " AND f_arod_cue.measure_cd"+group;
          if (cuttingNr != null && cuttingNr.length() > 0) sql += " AND f_arod_cue.cutting_nr"+cuttingNr;
          if (cuttingArea != null && cuttingArea.length() > 0) sql += " AND f_arod_cue.cutting_area"+cuttingArea;
          if (largeTimberPerc != null && largeTimberPerc.length() > 0) sql += " AND f_arod_cue.large_timber_perc"+largeTimberPerc;
          // Only the true case filters, matching rows whose urgency is 'T'.
          if (urgencyChk != null && urgencyChk) sql += " AND f_arod_cue.urgency = 'T'";

          // one result row per arodes_int_num
          sql += " GROUP BY f_arodes.arodes_int_num";

          Log.d(TAG, "SQL: "+sql);

          // Run the query against the data database
          return  mForestInfoSearch.getDataDb().getDao(FArodes.class).queryRaw(sql, args.toArray(new String[args.size()])).getResults();
        } catch (SQLException e) {
          // Wrapped as unchecked so the failure leaves doInBackground, which cannot throw
          // SQLException.
          throw new RuntimeException("Database query error", e);
        }
      }
      @Override
      protected void onPostExecute(List<String[]> result) {
        // Pass the found rows to the search activity
        if (result != null) {
          // Runs on the UI thread; the row list and the description read in onCreateView go to the
          // activity together.
          mForestInfoSearch.createSearchResult(result,
              mResultSourceDesc);
        }
      }
    };

    Log.d(TAG, "Searching forestinfo results");
    // execute background task
    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
