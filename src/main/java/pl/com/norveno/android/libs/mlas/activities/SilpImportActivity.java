/*
 * Hosts a two-tab screen where the user picks forest areas and a data range, then queues an import
 * task with a background download service. Swiping the pager and tapping action-bar tabs keep each
 * other in step. On each resume the activity starts and binds the service, and the connection
 * callback either warns about a running import, reports a missing configuration, or builds the two
 * fragments and the pager adapter. The menu's generate item is enabled only once areas are chosen;
 * pressing it queues the task and shows a dialog whose dismissal finishes the activity.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.amldata.silp.SilpAreaTab;
import pl.com.norveno.android.amldata.silp.SilpConfiguration;
import pl.com.norveno.android.amldata.silp.SilpDataTab;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.amldata.silp.SilpImportConfig;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.view.ScreenOrientationSetter;

public class SilpImportActivity extends SherlockFragmentActivity {

	private ViewPager pager;
	private SilpAreaTab areaTab;
	private SilpDataTab dataTab;
	/**
	 * Null until the first successful connection builds the tabs; on later rebinds the existing
	 * fragments are taken from it.
	 */
	private PgAdapter mPagerAdapter;
	private SilpConfiguration silpConfig;
	/**
	 * Non-null only between bindToService and onPause, so onPause uses it to tell whether an
	 * unbind is owed.
	 */
	private ServiceConnection mConnection = null;
	/**
	 * Set by the connection callback and cleared on disconnect; cancelImport and generatePack
	 * check it for null because the menu or dialog can be used before the binding completes.
	 */
	private SilpDownloadService sDownloadService;
	/**
	 * Kept in a field so onStop can close it if it is still showing.
	 */
	private AlertDialog importStartedDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * Set requested screen orientation. Saved instance state prevents
		 * from running after screen rotation.
		 */
		if (savedInstanceState == null) {
			setRequestedOrientation(ScreenOrientationSetter.getInstance().getOrientation().orientation);
		}

		setContentView(R.layout.silp_import_dialog);
		pager = (ViewPager) findViewById(R.id.viewpager);
		
		silpConfig = (SilpConfiguration) getIntent().getParcelableExtra("silpConfig");
		// Pager swipes select the matching tab, and tab taps below move the pager, so the two stay
		// on the same index.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setSelectedNavigationItem(position);
			}

		});
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}
		};
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().addTab(
				getSupportActionBar().newTab().setText(R.string.silp_area_tab_title).setTabListener(tabListener));
		getSupportActionBar().addTab(
				getSupportActionBar().newTab().setText(R.string.silp_data_tab_title).setTabListener(tabListener));
		ScreenOrientationHelper.lockScreenOrientation(SilpImportActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding here and unbinding in onPause means the connection callback runs again on every
		// resume, re-checking import state and configuration.
		bindToService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mConnection != null){
			// Cleared after unbinding so a later onPause without a new bind does not unbind a
			// second time.
			unbindService(mConnection);
			mConnection = null;
		}
	}
	
	
	@Override
	protected void onStop() {
//		sprawdzenie czy nie wisi w połączeniu		
		if (areaTab != null && areaTab.isConnecting()){			
			areaTab.cancelConnecting();			
			Toast.makeText(this, R.string.silp_import_connection_cancel,Toast.LENGTH_LONG).show();	
		}
		
		if (importStartedDialog != null && importStartedDialog.isShowing()){
			importStartedDialog.dismiss();
		}
		// Finishing here ends the activity whenever it leaves the screen instead of keeping it in
		// the background.
		finish();
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		if (areaTab != null && areaTab.isConnecting()){	
			areaTab.cancelConnecting();		
		}
		finish();
		super.onBackPressed();
	}

	private void cancelImport(){
		if (sDownloadService != null){
			sDownloadService.cancelImport(false);
		}
	}	

	/**
	 * Either button closes the dialog, and the dismiss listener then finishes the activity, so
	 * every path out of this warning ends the screen; only "yes" also cancels the running import.
	 */
	private void showImportInProgressDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(R.string.silp_config_dialog_silp_title)
		.setIcon(R.drawable.ic_action_warning)
		.setMessage(R.string.silp_config_dialog_import_in_progress)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelImport();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}


	/**
	 * The service is started before binding so it keeps running after onPause unbinds, letting a
	 * queued import continue without this activity.
	 */
	private void bindToService(){

		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				sDownloadService = ((SilpDownloadService.LocalBinder) binder).getService();
				Log.d("importIn","conected to service");
				// A running import is checked first, so the missing-configuration message is shown
				// only when nothing is importing.
				if (sDownloadService.isImportInProgress()) {
					showImportInProgressDialog();
				} else {					
					if (silpConfig == null) {
						showNoConfigDialog();
					} else {
						if (mPagerAdapter != null){
							// After a rebind the adapter already exists, so the fragments are
							// taken from it. This avoids making duplicates of fragments the
							// adapter still holds.
							dataTab = (SilpDataTab) mPagerAdapter.getItem(1);
							areaTab = (SilpAreaTab) mPagerAdapter.getItem(0);
						}
						// On the first connection the adapter is null and both fields are still
						// null, so new fragments are created here.
						if (dataTab == null){
							dataTab = (SilpDataTab) Fragment.instantiate(SilpImportActivity.this, SilpDataTab.class.getName());
						}
						if (areaTab == null){
							areaTab = (SilpAreaTab) Fragment.instantiate(SilpImportActivity.this, SilpAreaTab.class.getName());
						}
						// The configuration is handed to the area tab on every connection, before
						// the adapter is rebuilt.
						areaTab.setConfiguration(silpConfig);
						initTabs();
					}
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				sDownloadService = null;
			}
		};
		startService(new Intent(this, SilpDownloadService.class));
		Intent in = new Intent(this, SilpDownloadService.class);
		bindService(in, mConnection , Context.BIND_AUTO_CREATE);		
	}

	/**
	 * The list order fixes the page indexes: 0 is the area tab and 1 the data tab, matching the
	 * action-bar tab order, the getItem casts in the connection callback and getPageTitle. A new
	 * adapter is made on each call.
	 */
	private void initTabs() {
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(areaTab);
		fragments.add(dataTab);
		mPagerAdapter = new PgAdapter(
				this.getSupportFragmentManager(), fragments);

		pager.setAdapter(mPagerAdapter);				

	}


	private void showNoConfigDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_title_error);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setMessage(R.string.silp_config_dialog_no_conf);
		// The OK button has no listener of its own; closing the dialog by any means reaches the
		// dismiss listener, which finishes the activity.
		builder.setPositiveButton(R.string.ok, null);

		AlertDialog dialog = builder.create();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.silp_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Handle item selection
		if (item.getItemId() == R.id.silp_menu_silp_generate) {
			// Disabled at once so a second tap cannot queue a duplicate task before the
			// confirmation dialog appears.
			item.setEnabled(false);
			generatePack();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;

		if (menu != null) {
			// Only the first menu item is managed; an empty menu returns false, which keeps the
			// menu from being shown.
			if (menu.size() != 0) {
				MenuItem menuItem = menu.getItem(0);
				if (menuItem != null) {
					// Enabled only when the area tab exists, is not connecting and has at least
					// one selected forestry; the show-as-action flags are the same in both
					// branches.
					if (areaTab != null && 
							!areaTab.isConnecting() && 
							areaTab.getSelectedForestries() != null &&
							areaTab.getSelectedForestries().size() > 0) {
						menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menuItem.setEnabled(true);
					} else {
						menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menuItem.setEnabled(false);
					}
					result = true;
				}
			}
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void generatePack() {
		// Combines the data range from the data tab, the activity's configuration and the selected
		// forestries copied into an array, e.g. three selected names give an array of length
		// three.
		SilpImportConfig silpImportConfig = dataTab.getDataRange();
		silpImportConfig.setSilpConfig(silpConfig);
		silpImportConfig.setForestries(areaTab.getSelectedForestries()
				.toArray(new String[areaTab.getSelectedForestries().size()]));

		// With no bound service nothing is queued and no dialog appears, so the menu item stays
		// disabled.
		if (sDownloadService != null) {
			sDownloadService.addTask(silpImportConfig);
			// No dialog is opened once the activity is already finishing.
			if (!isFinishing()){
				showCreatingProjectDialog();
			}
		}
	}

	private void showCreatingProjectDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(R.string.silp_config_dialog_silp_title)
		.setMessage(R.string.silp_config_dialog_import_initialized)
		.setPositiveButton(R.string.ok, null);
		importStartedDialog = builder.create();
		// Dismissing the confirmation, including via OK, ends the activity.
		importStartedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		importStartedDialog.show();
	}

	/**
	 * Serves the fixed fragment list built in initTabs, with page titles matching the action-bar
	 * tabs.
	 */
	public class PgAdapter extends FragmentStatePagerAdapter {

		private List<Fragment> fragments;

		public PgAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		public String getTag(int position){
			// Returns an empty string when the list or the entry is null; an index outside the
			// list still throws.
			if (fragments != null && fragments.get(position) != null){
				return fragments.get(position).getTag();
			} else {
				return "";
			}
		}


		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Any position other than 0 gets the data tab title.
			if (position == 0) {
				return getString(R.string.silp_area_tab_title);
			} else {
				return getString(R.string.silp_data_tab_title);
			}
		}
	}
}
