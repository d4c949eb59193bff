/*
 * Shows the forest data of one record in sections picked from a navigation drawer; the record is
 * loaded by id from a database whose path comes from the launch intent. onCreate reads the extras,
 * opens the database helper and loads the FArodes record. If the record is found, it builds the
 * FragmentInfo list that both DrawerAdapter and the click handler index by position. selectItem is
 * the single path that swaps the content fragment. The record, helper and app type are exposed
 * through getters, and onDestroy closes the helper.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.Constants;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.InventoryFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.OrdFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WorkFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;

public class ForestInfoActivity extends SherlockFragmentActivity {

	/**
	 * These are intent extra keys read in onCreate; the value under KEY_APP_TYPE must be the exact
	 * name of an AppType constant.
	 */
	public static final String REQUESTED_ORIENTATION_KEY = "REQUESTED_ORIENTATION_KEY";
	public static final String KEY_APP_TYPE = "key_app_type";
	public static final String KEY_DB_PATH = "key_db_path";
	public static final String KEY_AROD_ID = "key_arod_id";
	public static final int SELECTION_DELAY = 500;

	/**
	 * LITE limits the drawer to the first three sections, and FULL adds four more.
	 */
	public static enum AppType {
		FULL, LITE
	}

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Drawer entries in display order; a list position is also the entry index for the adapter,
	 * the click handler and setItemChecked.
	 */
	private List<FragmentInfo> mFragments = new ArrayList<FragmentInfo>();
	/**
	 * The entry currently shown. selectItem compares it by reference, so choosing the entry
	 * already on screen does nothing.
	 */
	private FragmentInfo mCurrentFragment;
	private AppType mAppType = AppType.FULL;

	private DatabaseOpenHelper mDataDb;
	public DatabaseOpenHelper getDb() {
		return mDataDb;
	}

	private FArodes mArod = null;
	public FArodes getArod() {
		return mArod;
	}

	public AppType getAppType() {
		return mAppType;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientacja ekranu, bez dziwnych rzeczy ;)
		final Bundle bundle = getIntent().getExtras();
		// The orientation is applied only on first creation; after a recreate, savedInstanceState
		// is non-null and the orientation is not requested again.
		if (bundle != null && savedInstanceState == null
				&& bundle.containsKey(REQUESTED_ORIENTATION_KEY)) {
			setRequestedOrientation(bundle.getInt(REQUESTED_ORIENTATION_KEY,
					-1));
		}

		// Włączenie progressbara - tym razem taki ActionBar style
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// The content is set only after the window feature request above, because requesting a
		// feature after setContentView throws.
		setContentView(R.layout.forestinfo);

		if (mDataDb == null && bundle != null) {
			mDataDb = new DatabaseOpenHelper(bundle.getString(KEY_DB_PATH),
					17);
		}

		// restore application type
		if (bundle.containsKey(KEY_APP_TYPE))
			mAppType = AppType.valueOf(bundle.getString(KEY_APP_TYPE));

		// getInt returns 0 when KEY_AROD_ID is absent, so the lookup then queries id 0.
		final int arodID = bundle.getInt(KEY_AROD_ID);
		try {
			final Dao<FArodes, Integer> arodesDao = mDataDb
					.getDao(FArodes.class);
			// queryForId gives null when no row has that id; a SQLException is only printed, which
			// also leaves mArod null.
			mArod = arodesDao.queryForId(arodID);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Both failure paths end here: a toast is shown and the activity finishes without building
		// the drawer.
		if (mArod == null) {
			Toast.makeText(ForestInfoActivity.this,
					R.string.forestinfo_no_data, Toast.LENGTH_SHORT).show();
			ForestInfoActivity.this.finish();
		} else {
			// Drawer
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			// The toggle ties the action bar home icon to the drawer, and each open or close
			// invalidates the options menu so it is rebuilt for the new drawer state.
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
					R.drawable.forestinfo_navigation_drawer,
					R.string.forestinfo_drawer_open,
					R.string.forestinfo_drawer_close) {

				@Override
				public void onDrawerClosed(View drawerView) {
					supportInvalidateOptionsMenu();
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					supportInvalidateOptionsMenu();
				}
			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);

			getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
			getSherlock().getActionBar().setHomeButtonEnabled(true);

			// Drawer list
			mDrawerList = (ListView) findViewById(R.id.left_drawer);
			// Entry order matters, because list positions index this list and position 0 is the
			// default section.
			mFragments.add(new FragmentInfo(
					Constants.tabForestInfoInventoryTag,
					InventoryFragment.class,
					R.string.forestinfo_inventory_title,
					R.drawable.forestinfo_icon_inventory));
			mFragments.add(new FragmentInfo(
					Constants.tabForestInfoPlanSystemTag,
					PlanSystemFragment.class,
					R.string.forestinfo_plansystem_title,
					R.drawable.forestinfo_icon_plan_system));
			mFragments.add(new FragmentInfo(
					Constants.tabForestInfoWoodStockTag,
					WoodStockFragment.class,
					R.string.forestinfo_woodstock_title,
					R.drawable.forestinfo_icon_wood_stock));
			// Only FULL adds these four entries, so a LITE drawer has three rows.
			if (mAppType == AppType.FULL) {
				mFragments.add(new FragmentInfo(
						Constants.tabForestInfoWorkTag,
						WorkFragment.class,
						R.string.forestinfo_work_title,
						R.drawable.forestinfo_icon_work));
				mFragments.add(new FragmentInfo(
						Constants.tabForestInfoPlanProjectTag,
						PlanProjectFragment.class,
						R.string.forestinfo_planproject_title,
						R.drawable.forestinfo_icon_plan_project));
				mFragments.add(new FragmentInfo(
						Constants.tabForestInfoOrdTag,
						OrdFragment.class,
						R.string.forestinfo_ord_title,
						R.drawable.forestinfo_icon_ord));
				mFragments.add(new FragmentInfo(
						Constants.tabForestInfoSzacTag,
						SzacFragment.class,
						R.string.forestinfo_szac_title,
						R.drawable.forestinfo_icon_szac));
			}
			mDrawerList.setAdapter(new DrawerAdapter());
			mDrawerList
					.setOnItemClickListener(new ListView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, final int position, long id) {

							// position maps straight into mFragments because the adapter serves
							// the same list in the same order.
							selectItem(mFragments.get(position));
						}
					});

			// On recreation the fragment manager restores the shown fragment by itself, so none is
			// selected here and mCurrentFragment stays null until the next drawer click.
			if (savedInstanceState == null) {
				// The requested tag must match an entry's tag, and in a LITE drawer the FULL-only
				// tags match no entry.
				if (bundle.containsKey(Constants.keyForestInfoFragment)) {
					selectItem(findFragmentByTag(bundle
							.getString(Constants.keyForestInfoFragment)));
				} else {
					selectItem(mFragments.get(0));
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ActionBarDrawerToggle's item_id = android.R.id.home
		if (item.getItemId() == android.R.id.home) {
			// The drawer is toggled by hand on the home button, and the item is then still passed
			// to the superclass.
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
				mDrawerLayout.closeDrawer(mDrawerList);
			else
				mDrawerLayout.openDrawer(mDrawerList);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate; the null check covers the case where no helper was
		// created.
		if (mDataDb != null) {
			mDataDb.close();
		}
		super.onDestroy();
	}

	/**
	 * Linear search that returns the first entry with an equal tag, or null when none matches.
	 */
	public FragmentInfo findFragmentByTag(String tag) {
		for (FragmentInfo fragmentInfo : mFragments) {
			if (fragmentInfo.tag.equals(tag))
				return fragmentInfo;
		}
		return null;
	}

	private void selectItem(final FragmentInfo fi) {
		// With the reference check, reselecting the entry already shown skips the transaction, so
		// its fragment is not rebuilt.
		if (mCurrentFragment != fi) {
			mCurrentFragment = fi;

			Fragment fragment;
			try {
				// Each selection creates a new fragment through the class's public no-argument
				// constructor; a missing or inaccessible constructor becomes an
				// IllegalStateException.
				fragment = fi.cls.newInstance();
			} catch (InstantiationException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			final FragmentManager fragmentManager = getSupportFragmentManager();
			// replace removes the fragments the content container held, so only one section
			// fragment is attached at a time.
			fragmentManager.beginTransaction()
					.replace(R.id.forest_info_content, fragment).commit();

			// ... update selected item, then close the drawer
			mDrawerList.setItemChecked(mFragments.indexOf(fi), true);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	private class DrawerAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public DrawerAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Object getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled through convertView, so each reused row gets its text and icon set
			// again below.
			if (v == null)
				v = mInflater.inflate(R.layout.forestinfo_drawer_list_item,
						null);
			final FragmentInfo fi = (FragmentInfo) getItem(position);
			final Button btn = (Button) v;
			btn.setText(fi.title);
			// The icon goes on the left, and the zeros leave the other three sides without a
			// drawable.
			btn.setCompoundDrawablesWithIntrinsicBounds(fi.icon, 0, 0, 0);
			return v;
		}
	}

	/**
	 * One drawer entry: a tag for lookups, the fragment class to instantiate, and string and
	 * drawable resource ids for the row's title and icon.
	 */
	private class FragmentInfo {
		public String tag;
		public Class<? extends Fragment> cls;
		public int title;
		public int icon;

		public FragmentInfo(final String tag,
				final Class<? extends Fragment> cls, final int title,
				final int icon) {
			this.tag = tag;
			this.cls = cls;
			this.title = title;
			this.icon = icon;
		}
	}
}
