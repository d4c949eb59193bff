/*
 * Main map screen of the Lite edition, adding three checks to every onStart: license registration,
 * recovery of an interrupted measurement, and a throttled update check. An unregistered app, or a
 * registered one with an expiry date whose refreshed status is no longer registered, is sent to
 * the license activity. A licensing exception shows its message and moves the task to the
 * background. A non-empty measurement backup with no measurement tool running brings up a recovery
 * dialog. The update check starts the UpdateCheck service and registers a local receiver that
 * onPause unregisters.
 */
package pl.com.norveno.android.apps.mlaslite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;

import java.io.File;

import pl.com.norveno.android.apps.mlaslite.R;
import pl.com.norveno.android.apps.mlaslite.activities.commands.StartAppLicenseActivityCommand;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationSafeException;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlasextension.activities.MLasMainExtendedActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementTool;
import pl.com.norveno.android.libs.mlasextension.updates.ApkVersion;
import pl.com.norveno.android.libs.mlasextension.updates.UpdateCheck;
import pl.com.norveno.android.libs.mlasextension.updates.UpdateResult;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;

public class MLasLiteMainActivity extends MLasMainExtendedActivity {

    private static final boolean DISABLE_REGISTRATION = false;

    @Override
	protected void onStart()
	{
        super.onStart();

        final AppLicenseRegistrationModule licRegMod = AppLicenseRegistrationModule.getInstance();

        try
        {
            boolean startAppLicensing = false;

            // Any status other than registered forces licensing. A refresh is attempted only for
            // registered apps whose license has an expiration date, so a registered license
            // without an expiry date is not re-checked here.
            if ( licRegMod.getRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED )
            {
                startAppLicensing = true;
            }
            else if ( licRegMod.getAppLicenseExpirationDate() != null )
            {
                if ( licRegMod.refreshAppRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED )
                {
                    startAppLicensing = true;
                }
            }

            if ( startAppLicensing )
            {
                new StartAppLicenseActivityCommand( this).executeCommand();
            }
        }
        catch ( AppLicenseRegistrationSafeException ex )
        {
            // A licensing failure does not open the license screen. The user sees the exception
            // message and the task is sent to the back instead of the activity finishing.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            moveTaskToBack(true);
        }



		// Runs whatever the licensing outcome above, including after moveTaskToBack.
		if (hasUnfinishedMeasurement()) {
			// A backup file while a measurement tool is still executing means the measurement is
			// live, so no recovery prompt is shown.
			if (!isMeasurementInProgress()) {
                final FragmentManager fm = getSupportFragmentManager();

                final UnfinishedMeasurementDialog dialog = new UnfinishedMeasurementDialog();
                final FragmentTransaction fragmentTransaction = fm.beginTransaction();


                // onStart runs every time the activity becomes visible. Removing any dialog with
                // the same tag in the same transaction keeps at most one copy on screen.
                final Fragment dlgFragment = fm.findFragmentByTag(UnfinishedMeasurementDialog.TAG);
                if (dlgFragment != null) {
                    fragmentTransaction.remove(dlgFragment);
                }
                fragmentTransaction.add(dialog, UnfinishedMeasurementDialog.TAG);
                // Allows committing after the activity state has been saved, where a plain commit
                // would throw. If the state is later restored, the transaction may be lost.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
        // Called last, after the licensing and measurement checks.
        triggerUpdate();
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister since the activity is paused.
		if (updateReceiver != null){
			// updateReceiver is assigned only when triggerUpdate actually starts a check, so it
			// stays null until the first check.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		}
	}

    private void triggerUpdate() {
        // Throttle: proceeds only once getTimeOfUpdateCheck milliseconds have passed since the
        // stored timestamp. For example, with an interval of 86400000 and a last check at 1000,
        // the next check runs once currentTimeMillis reaches 86401000.
        if (System.currentTimeMillis() - AppProperties.getInstance().getLastTimeStampOfUpdateCheck() >= AppProperties.getInstance().getTimeOfUpdateCheck()) {
            if (AppProperties.getInstance().getAutoUpdateCheck() && ! AppProperties.getInstance().getOfflineMode() && isOnline()) {
                // The timestamp is saved before the service starts, so a check that fails or gets
                // no answer still waits a full interval before the next attempt.
                AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());

                // Construct our Intent specifying the Service
                Intent mServiceIntent = new Intent(this, UpdateCheck.class);

                try {
                    // Add extra to the Intent telling the service what to do when it gets started
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                    // Bundles the installed versionCode with the version, app code and update-file
                    // URL strings from resources. It goes to the service as a Parcelable extra
                    // under ApkVersion.TAG.
                    ApkVersion currentVersion = new ApkVersion(
                            packageInfo.versionCode,
                            getString(R.string.applicenseclient_app_version),
                            getString(R.string.applicenseclient_app_code),
                            getString(R.string.url_to_update_file)
                    );

                    mServiceIntent.putExtra(ApkVersion.TAG, currentVersion);


                    // A new receiver is registered before startService, so the service's broadcast
                    // on this action already has a listener when it arrives.
                    updateReceiver = new UpdateResultReceiver();
                    IntentFilter mStatusIntentFilter = new IntentFilter("broadcastUpdateKey");
                    LocalBroadcastManager.getInstance(this).registerReceiver(
                            updateReceiver,
                            mStatusIntentFilter);

                    startService(mServiceIntent);

                } catch (PackageManager.NameNotFoundException e) {
                    // Reached only if this app's own package cannot be found. The service is then
                    // not started, but the timestamp has already been updated.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inner class so it can use the activity's fragment manager. The resultStateKey extra carries
     * an UpdateResult value.
     */
    private class UpdateResultReceiver extends BroadcastReceiver {
        private UpdateResultReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Only UPDATE_AVAILABLE and UPDATE_NOT_AVAILABLE change the stored flag; any other
                // result leaves it as it was.
                if (intent.getSerializableExtra("resultStateKey").equals(UpdateResult.UPDATE_AVAILABLE)) {
                    AppProperties.getInstance().setNewVersionAvailable(true);
                    // The new version from the broadcast is passed on unchanged to the dialog
                    // through its arguments bundle.
                    ApkVersion newVersion = intent.getParcelableExtra(ApkVersion.TAG);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(ApkVersion.TAG, newVersion);

                    final ApplicationUpdateAvailableDialog dialog = new ApplicationUpdateAvailableDialog();
                    dialog.setArguments(bundle);

                    final FragmentManager fm = getSupportFragmentManager();
                    final FragmentTransaction fragmentTransaction = fm.beginTransaction();

                    // Same tag-based replacement as the measurement dialog, so repeated results
                    // show a single update dialog.
                    final Fragment dlgFragment = fm.findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
                    if (dlgFragment != null) {
                        fragmentTransaction.remove(dlgFragment);
                    }
                    fragmentTransaction.add(dialog, ApplicationUpdateAvailableDialog.TAG);
                    fragmentTransaction.commitAllowingStateLoss();

                } else if (intent.getSerializableExtra("resultStateKey").equals(UpdateResult.UPDATE_NOT_AVAILABLE)) {
                    AppProperties.getInstance().setNewVersionAvailable(false);
                }
            }
        }
    }


    /**
     * Replaced each time triggerUpdate starts a check and unregistered in onPause; null before the
     * first check.
     */
    private UpdateResultReceiver updateReceiver;

    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as online; no active network returns false.
        return networkInfo != null  && networkInfo.isConnectedOrConnecting();
    }

    /**
     * True only when the map component exists and its executor is running a LayerMeasurementTool
     * or a subclass of it. A missing component, no tool, or any other tool gives false.
     */
    private boolean isMeasurementInProgress() {
		final MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent != null) {
			final CustomMapTool mapTool = mapComponent.getToolExecutor()
					.getExecutingCustomTool();
			if (mapTool != null) {
				if (mapTool instanceof LayerMeasurementTool) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasUnfinishedMeasurement() {
		final File backupFile = new File(ContextFileHelper.getRootDir(this, true), 
				getString(R.string.measure_backup_file));
		// A backup of zero or one byte counts as no unfinished measurement, and a missing file
		// gives false without checking its length.
		return backupFile.exists() && backupFile.length() > 1;
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Hides the bug-report item created by super.onCreateOptionsMenu and keeps the
		// superclass's return value.
		menu.findItem(R.id.map_menu_bug_report).setVisible(false);
		return result;
	}

}
