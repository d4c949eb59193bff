/*
 * Settings screen that lists setting rows, opens a dialog, activity or command for the tapped row,
 * and collects what the user changed as extras in a result intent. That intent is kept across
 * recreation and is handed back with RESULT_OK when Back is pressed. Rows are added once in
 * onCreate through loadSettings into SettingsAdapter, and clicks are routed by row id. Receivers
 * and the import-service binding are paired across the lifecycle: the project receiver runs from
 * onStart to onStop, and the download receiver and service binding run from onResume to onPause.
 * The user manual is fetched with DownloadManager when the local copy is missing, too small or
 * from another URL; the completion receiver moves the file into the app folder and opens it in a
 * PDF viewer.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportFeedback;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.gps.GPSDialog;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlas.dialogs.ClearCacheDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;
import pl.com.norveno.android.libs.mlas.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewColorFilter;
import pl.com.norveno.android.mapview.views.MapViewMagnifierSettingsDialog;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsDataItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;
import pl.com.norveno.android.tileproviders.CacheDbExtensions;
import pl.com.norveno.android.view.OnBackPressedMode;
import pl.com.norveno.android.view.ScreenOrientationSetter;
import pl.com.norveno.android.view.ScreenOrientationSetter.Orientation;

/**
 * The ClearCacheDialog.ClearCacheResponse interface is met by onClearCacheDialogClose at the end
 * of the class, which recomputes the cache-size row.
 */
public class SettingsActivity extends SherlockFragmentActivity implements ClearCacheDialog.ClearCacheResponse{
    static final boolean DEBUG = false;
    static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Key under which resultIntent is saved in instance state, so extras gathered before a
     * recreation are not lost.
     */
    private static final String RESULT_INTENT_KEY = "RESULT_INTENT_KEY";

    /**
     * Key for the pending manual download id; it is written only while an id exists, and onCreate
     * restores it only if present.
     */
    private static final String DOWNLOAD_ENQUEUE_ID_KEY = "downloadEnqueueId";
    /**
     * 4096 bytes. userManualLocalFileExists needs a length strictly greater than this, so a file
     * of exactly 4096 bytes still counts as absent and triggers a new download.
     */
    private static final long USER_MANUAL_FILE_MIN_LENGTH = 1024 * 4;
    /**
     * MIME type set on the view intent so the system resolves an app that can open the manual as a
     * PDF.
     */
    private static final String PDF_APPLICATION_TYPE = "application/pdf";

    /**
     * Requested orientation result intent's key
     */
    public static final String REQUESTED_ORIENTATION_KEY = "RequestedOrientation";

    /**
     * Requested rotation result intent's key
     */
    public static final String REQUESTED_ROTATION_KEY = "RequestedRotation";

    /**
     * Row ids used by the click switch and by SettingsAdapter.findItemById; no row uses 4. DATA,
     * MEASUREMENT_PROPERTIES and UPDATE are the ids of the rows that loadSettings gets from the
     * three item factories.
     */
    public static class SettingsAdapterItemId {
        private static final int OFFLINE_MODE = 0;
        private static final int LOCALIZATION = 1;
        public static final int DATA = 2;
        private static final int BACKBUTTON_MODE = 3;
        private static final int SCREEN_ORIENTATION = 5;
        private static final int MAGNIFIER_PROPERTIES = 6;
        private static final int COLOR_FILTER = 7;
        private static final int ABOUT = 8;
        private static final int CLEAR_CACHE = 9;
        public static final int MEASUREMENT_PROPERTIES = 10;
        private static final int HELP = 11;
        public  static final int UPDATE = 12;
    }

    /*
     * Bundle result types enumerator - used as result of SettingsActivity
     * to strict results types
     */
    public enum BundleResultsTypes {
        /**
         * Offline mode result type
         */
        OFFLINE_MODE,
        /**
         * Localization setting result type
         */
        LOCALIZATION_SOURCE,
        /**
         * Data imported result type
         */
        DATA_IMPORTED,
        /**
         * Back button mode result type
         */
        BACKBUTTON_MODE,
        /**
         * Screen orientation result type
         */
        SCREEN_ORIENTATION,
        /**
         * Magnifier settings result type
         */
        MAGNIFIER_SETTINGS,
        /**
         * Color filter settings result type
         */
        COLOR_FILTER,
        /**
         * Cache cleans status result type
         */
        CLEAR_CACHE,
        /**
         * Measurement settings result type
         */
        MEASUREMENT_SETTINGS,
        /**
         * Clear measurements after layers set or changed
         */
        CLEAR_MEASUREMENTS
    }

    /**
     * Current back-button mode, read from AppProperties in onCreate; the dialog compares a pick
     * against it so an extra is written only on a real change.
     */
    private OnBackPressedMode backPressedMode;
    /**
     * Current map colour filter, loaded and compared the same way as the back-button mode.
     */
    private MapViewColorFilter colorFilter;
    /**
     * Current screen orientation choice; also drives whether the orientation lock is released.
     */
    private ScreenOrientationSetter.Orientation screenOrientation;

    /**
     * Holds all rows; it must exist before loadSettings runs and before the list view is given it.
     */
    private SettingsAdapter sAdapter;
    private ListView settingsList;
    /**
     * Accumulates every change as an extra keyed by a BundleResultsTypes name; onBackPressed is
     * where it becomes the activity result.
     */
    private Intent resultIntent;
    /**
     * Bound import service, set when the binding connects and cleared on disconnect; while null,
     * isSilpServiceBusy reports not busy.
     */
    private SilpDownloadService sDownloadService;
    /**
     * Id returned by DownloadManager.enqueue; while it is null the completion receiver ignores
     * download broadcasts.
     */
    private Long downloadEnqueueId = null;
    private DownloadManager downloadManager = null;

    /**
     * Created once with the activity, registered in onResume and unregistered in onPause.
     */
    private final UserManualDownloadBroadcastReceiver downloadReceiver = new UserManualDownloadBroadcastReceiver();
    private DownloadedProjectReceiver projectReceiver;
    /**
     * Builds a fresh receiver on each onStart for SilpDownloadService.BROADCAST_MSG; onStop
     * unregisters that same instance.
     */
    private void registerNewProjectReceiver() {
        projectReceiver = new DownloadedProjectReceiver();
        IntentFilter filter = new IntentFilter(SilpDownloadService.BROADCAST_MSG);
        registerReceiver(projectReceiver, filter);
    }

    /**
     * Local copy of the manual under the app's external root folder; the relative path comes from
     * a string resource.
     */
    private File userManualFile;
    /**
     * Progress dialog shown during the manual download; onCreate looks it up by tag so a dialog
     * still showing after recreation can be dismissed.
     */
    private ProgressInfoDialogFragment progressDialog = null;
    private MapComponent mapComponent;

    /**
     * Replaced by a new connection on each bindToImportService call, and unbound in onPause.
     */
    private ServiceConnection mConnection;

    /**
     * Set only on a fresh start when the stored orientation is UNSPECIFIED; released when the user
     * picks a specific orientation.
     */
    private ScreenOrientationHelper.Lock orientationLock = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The result intent and the pending download id are saved so recreation keeps collected
        // changes and still handles the completion broadcast.
        outState.putParcelable(RESULT_INTENT_KEY, resultIntent);
        if (downloadEnqueueId != null) {
            outState.putLong(DOWNLOAD_ENQUEUE_ID_KEY, downloadEnqueueId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Paired with the unregister in onStop, so a new-project broadcast is handled only while
        // the activity is started.
        registerNewProjectReceiver();
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapComponent = MapComponent.getInstance();
        boolean wasOrientationChanged = false;
        // Orientation is applied only on first creation, when there is no saved state.
        if (savedInstanceState == null) {
            ScreenOrientationSetter soSetter = ScreenOrientationSetter.getInstance();
            // A stored fixed orientation is applied directly.
            if (soSetter.getOrientation() != Orientation.UNSPECIFIED) {
                this.setRequestedOrientation(soSetter.getOrientation().orientation);
                wasOrientationChanged = true;
            }
            // Reached only when the stored orientation is UNSPECIFIED; the current orientation is
            // locked and the lock kept so a later choice can release it.
            if (!wasOrientationChanged && soSetter.getOrientation() == Orientation.UNSPECIFIED) {
                orientationLock =  ScreenOrientationHelper.lockScreenOrientation(this);
            }
        }
        this.setContentView(R.layout.settings_activity);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Restoring the id lets a download that finishes after recreation still be picked up by
        // the receiver.
        if (savedInstanceState != null && savedInstanceState.containsKey(DOWNLOAD_ENQUEUE_ID_KEY)) {
            downloadEnqueueId = savedInstanceState.getLong(DOWNLOAD_ENQUEUE_ID_KEY);
        }
        File extRootDir = ContextFileHelper.getRootDir(this, true);

        String manualLocalPath = getString(R.string.app_manual_local_file_path);
        userManualFile = new File(extRootDir, manualLocalPath);

        // Reattaches to a progress dialog fragment that survived recreation, or stays null if none
        // exists.
        progressDialog = (ProgressInfoDialogFragment) getSupportFragmentManager().findFragmentByTag(ProgressInfoDialogFragment.TAG);

        // The three current choices are taken from AppProperties so the dialogs can preselect them
        // and detect changes.
        backPressedMode = OnBackPressedMode.valueOf(AppProperties.getInstance().getBackButtonMode());
        screenOrientation = Orientation.valueOf(AppProperties.getInstance().getScreenOrientation());
        colorFilter = MapViewColorFilter.valueOf(AppProperties.getInstance().getColorFilter());

        // The saved result intent is reused; a new empty one is created only when nothing was
        // saved.
        if (savedInstanceState != null) {
            resultIntent = (Intent) savedInstanceState.get(RESULT_INTENT_KEY);
        }
        if (resultIntent == null) {
            resultIntent = new Intent();
        }

        // The adapter must exist before loadSettings adds rows to it.
        sAdapter = new SettingsAdapter();

        loadSettings();
        settingsList = (ListView) findViewById(R.id.settings_list);
        settingsList.setOnItemClickListener(settingsClickListener);
        settingsList.setAdapter(sAdapter);
        // When the activity was started with a non-empty DownloadedProjectUri extra, the data
        // management dialog opens at once with that project.
        String projectUri = getIntent().getStringExtra("DownloadedProjectUri");
        if (!StringUtils.isNullOrEmpty(projectUri)) {
            showDataDialog(projectUri);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the manual download progress dialog so it does not outlive the activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Handles a finished project download: removes the service's notification and asks whether to
     * open data management at the new project. A Yes opens it only for a non-empty URI.
     */
    private void newProjectDialog(final String projectUri) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(SilpDownloadService.NOTIFICATION);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.silp_config_dialog_title)
        .setMessage(R.string.silp_import_finished_message)
        .setIcon(R.drawable.ic_action_about)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!StringUtils.isNullOrEmpty(projectUri)) {
                    showDataDialog(projectUri);
                }
            }} )
            .setNegativeButton(R.string.no, null);

        builder.create();
        builder.show();
        // The last imported project property is cleared as soon as the question is shown, whatever
        // the user answers.
        AppProperties.getInstance().setSilpLastImportedProject("");
    }

    @Override
    protected void onStop() {
        // Matches the registration in onStart; projectReceiver is the instance made there.
        unregisterReceiver(projectReceiver);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }

        // Releases the binding made in onResume; a new connection is created on the next resume.
        unbindService(mConnection);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The download-complete receiver is active only while resumed, so a download that
        // completes while paused is not handled by it.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Each resume binds again, and sDownloadService is filled in later when the connection
        // arrives.
        bindToImportService();

        // Recomputes the Help row's layout after returning, because the manual may have been
        // downloaded meanwhile. The == test works because prepareHelpDescription returns the
        // interned literal "" itself: no download needed gives a single-line row, otherwise a
        // two-line row.
        sAdapter.findItemById(SettingsAdapterItemId.HELP).setItemViewType(prepareHelpDescription()==""?ItemViewType.SINGLE_LINE_ITEM:ItemViewType.SIMPLE_ITEM);
        sAdapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Adds rows in display order. Factory-built rows that come back null are skipped by addItem,
     * so list positions can differ from the numbered order below.
     */
    private void loadSettings() {
        //1. offline mode
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.OFFLINE_MODE,ItemViewType.CHECKBOX_ITEM, R.drawable.settings_offline_mode, getString(R.string.offline_mode),getString(R.string.offline_mode_description), mapComponent.isOfflineMode()));
        //2. localization
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.LOCALIZATION,ItemViewType.SIMPLE_ITEM, R.drawable.settings_localization, getString(R.string.gps_localization_title),getString(R.string.gps_localization_description), null));
        //3. data
        sAdapter.addItem(SettingsDataItemFactory.getInstance().create(this));
        //4. back button mode
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.BACKBUTTON_MODE,ItemViewType.SIMPLE_ITEM, R.drawable.settings_back, getString(R.string.backbutton_mode),prepareBackButtonDescription(),null));
        //5. screen orientation
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.SCREEN_ORIENTATION,ItemViewType.SIMPLE_ITEM, R.drawable.settings_orientation, getString(R.string.screen_orientation),prepareScreenOrientationDescription(),null));
        //6. measurement properties
        sAdapter.addItem(SettingsMeasurementItemFactory.getInstance().create(this));
        //7. magnifier properties
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.MAGNIFIER_PROPERTIES,ItemViewType.SIMPLE_ITEM, R.drawable.settings_magnifier, getString(R.string.mapviewmagnifiersettings_title),getString(R.string.mapviewmagnifiersettings_description),null));
        //8. color filter properties
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.COLOR_FILTER, ItemViewType.SIMPLE_ITEM, R.drawable.settings_color_filter,getString(R.string.settings_color_filter), prepareColorFilterDescription(), null));
        //9. clear cache
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.CLEAR_CACHE, ItemViewType.SIMPLE_ITEM, R.drawable.settings_cache,getString(R.string.clear_cache_dialog_title), prepareClearCacheDescription(), null));
        //10. update item
        sAdapter.addItem(SettingsUpdateItemFactory.getInstance().create(this));
        //11. help
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.HELP, prepareHelpDescription()==""?ItemViewType.SINGLE_LINE_ITEM:ItemViewType.SIMPLE_ITEM,R.drawable.settings_help, getString(R.string.help), prepareHelpDescription(), null));
        //12. About
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.ABOUT, ItemViewType.SINGLE_LINE_ITEM, R.drawable.settings_about, getString(R.string.title_about_activity), "", null));
    }

    /**
     * Returns the download prompt while the manual needs downloading, else the empty literal that
     * onResume and loadSettings test against.
     */
    private String prepareHelpDescription() {
        return userManualShouldBeDownloaded() ? getString(R.string.app_about_user_manual_download_current_version) : "" ;
    }

    /**
     * Shared warning dialog; every warning uses the About activity title and a single Close
     * button, and it can be dismissed by tapping outside.
     */
    private void showWarningDialog(int stringResId) {
        AlertDialog dlg = new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_action_warning)
        .setTitle(R.string.title_about_activity)
        .setMessage(stringResId)
        .setNeutralButton(R.string.close, null)
        .create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    private void showUserManualLocalFileDoesNotExistDialog() {
        showWarningDialog(R.string.app_about_warning_local_user_manual_does_not_exist);
    }

    /**
     * Opens the local manual through an ACTION_VIEW intent with the PDF type. If no app can handle
     * it, ActivityNotFoundException is caught and a warning is shown.
     */
    private void showUserManualFromAppLocalFile() {
        Uri path = Uri.fromFile(userManualFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, PDF_APPLICATION_TYPE);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showWarningDialog(R.string.app_about_warning_cannot_show_manual_because_no_pdf_viewer_installed);
        }
    }

    /**
     * Receives the new-project broadcast from the download service and asks the user about the
     * project URI carried in the extra.
     */
    private class DownloadedProjectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String projectUri = intent.getStringExtra("DownloadedProjectUri");
            newProjectDialog(projectUri);
        }
    }

    /**
     * Handles DownloadManager completion for the manual. It first closes the progress dialog, then
     * checks the recorded download's status, moves the file, and opens it or shows a warning
     * matching the failure step.
     */
    private class UserManualDownloadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Any completion broadcast is ignored until a manual download has been enqueued by
                // this activity.
                if (downloadEnqueueId != null) {
                    dismissProgressDialog();
                    long receivedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    // Query the status and check if user manual was downloaded
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The status is looked up for the stored enqueue id.
                    query.setFilterById(downloadEnqueueId);
                    Cursor c = downloadManager.query(query);

                    // No row for the id means the download is unknown to DownloadManager, which
                    // gets its own warning.
                    if (c.moveToFirst()) {
                        int statusColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(statusColumnIndex)) {
                            // COLUMN_LOCAL_URI is a URI string, not a plain path;
                            // moveLocalFileToUserManualFile parses it.
                            String localPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if (moveLocalFileToUserManualFile(localPath)) {
                                showUserManualFromAppLocalFile();
                            } else {
                                Log.w(TAG, "onReceive() - file move problem: " + localPath);
                                showWarningDialog(R.string.app_about_manual_download_failed_on_file_copy);
                            }
                        } else {
                            Log.w(TAG, "onReceive() - wrong status: " + c.getString(statusColumnIndex));
                            showWarningDialog(R.string.app_about_manual_download_failed_on_download_manager_status);
                        }
                    } else {
                        Log.w(TAG, "onReceive() - problem with no results");
                        showWarningDialog(R.string.app_about_manual_download_failed_on_download_manager_file_query);
                    }
                }
            }
        }
    }

    /**
     * Nulling the field makes later calls, such as from onDestroy, do nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Both checks are needed: a file at or below 4096 bytes is treated as a failed or partial
     * download.
     */
    private boolean userManualLocalFileExists() {
        return userManualFile.exists() && userManualFile.length() > USER_MANUAL_FILE_MIN_LENGTH;
    }

    /**
     * Downloads when the manual is missing, too small or from a different source URL. Otherwise it
     * opens the local copy if the file exists, or shows the missing-file warning.
     */
    public synchronized void userManual() {
        if (userManualShouldBeDownloaded()) {
            downloadUserManualAndShow();
        } else if (userManualFile.exists()) {
            showUserManualFromAppLocalFile();
        } else {
            showUserManualLocalFileDoesNotExistDialog();
        }
    }

    /**
     * Routes a row tap by the row's id, not its position, since factory rows may be absent.
     */
    AdapterView.OnItemClickListener settingsClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            SettingsAdapterItem item = sAdapter.get(position);
            switch(item.getId()) {
            // Offline mode has no action here; the checkbox toggle below handles it.
            case SettingsAdapterItemId.OFFLINE_MODE:
                break;
            case SettingsAdapterItemId.LOCALIZATION:
                showLocalizationDialog();
                break;
            case SettingsAdapterItemId.DATA:
                showDataDialog(null);
                break;
            case SettingsAdapterItemId.BACKBUTTON_MODE:
                showBackButtonSettings();
                break;
            case SettingsAdapterItemId.SCREEN_ORIENTATION:
                showScreenOrientationSettings();
                break;
            case SettingsAdapterItemId.MAGNIFIER_PROPERTIES:
                showMagnifierProperties();
                break;
            case SettingsAdapterItemId.COLOR_FILTER:
                showColorFilterProperties();
                break;
            case SettingsAdapterItemId.ABOUT:
                showAboutActivity();
                break;
            case SettingsAdapterItemId.UPDATE:
                showUpdateActivity();
                break;
            case SettingsAdapterItemId.CLEAR_CACHE:
                // The toast shows only when the formatted description reads exactly "0 MB".
                // DecimalFormat("#.##") rounds to two decimals, so a total under about 0.005 MB
                // (roughly 5 KB) formats as "0".
                if(prepareClearCacheDescription().equals("0 MB")) {
                    Toast.makeText(SettingsActivity.this, getText(R.string.clear_cache_no_cache_toast), Toast.LENGTH_LONG).show();
                } else {
                    showClearCacheDialog();
                }
                break;
            case SettingsAdapterItemId.MEASUREMENT_PROPERTIES:
                showMeasurementProperties();
                break;
            case SettingsAdapterItemId.HELP:
                userManual();
                break;
            default:
                break;
            }
            // Tapping anywhere on a checkbox row flips its box. That fires
            // ItemOnCheckedChangeListener, which stores the state in the item and, for offline
            // mode, in the result intent.
            if(item.getItemViewType() == ItemViewType.CHECKBOX_ITEM) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.settings_simple_item_enabled);
                if(checkBox.isChecked()) {
                    checkBox.setChecked(false);
                } else {
                    checkBox.setChecked(true);
                }
            }
        }
    };

    /**
     * Cached child views kept in each row view's tag. description is null for single-line rows and
     * enabled is set only for checkbox rows.
     */
    public static class ViewHolder {
        public ImageView iconView;
        public TextView title;
        public TextView description;
        public CheckBox enabled;
    }

    /**
     * Layout kinds for rows. BaseAdapter requires every getItemViewType value to lie in
     * 0..getViewTypeCount()-1, so these must stay 0, 1 and 2 with a count of 3.
     */
    public static class ItemViewType {
        public static final int SIMPLE_ITEM = 0;
        public static final int CHECKBOX_ITEM = 1;
        public static final int SINGLE_LINE_ITEM =2;
        public static final int VIEW_TYPE_COUNT = 3;
    }

    /**
     * Gets the registered factory from CommandFactoryContainer by its class, casts it, and runs
     * the command it builds for this activity.
     */
    private void showAboutActivity() {
        final CommandFactoryContainer cfcInstance = CommandFactoryContainer.getInstance();
        StartAppAboutActivityCommandFactory factory =  (StartAppAboutActivityCommandFactory)cfcInstance.getFactory(StartAppAboutActivityCommandFactory.class);
        StartAppAboutActivityCommand command = (StartAppAboutActivityCommand)factory.createCommand(this);
        command.executeCommand();
    }

    /**
     * Same command lookup as showAboutActivity, for the update screen.
     */
    private void showUpdateActivity() {
        final CommandFactoryContainer cfcInstance = CommandFactoryContainer.getInstance();
        StartUpdateActivityCommandFactory factory =  (StartUpdateActivityCommandFactory)cfcInstance.getFactory(StartUpdateActivityCommandFactory.class);
        StartUpdateActivityCommand command = (StartUpdateActivityCommand)factory.createCommand(this);
        command.executeCommand();
    }

    /**
     * Adds up the sizes of the cache database files named cachePath plus each CacheDbExtensions
     * suffix. A file that does not exist counts as 0, since File.length returns 0 for it.
     */
    private String prepareClearCacheDescription() {
        long cacheSize = 0;
        String cachePath = AppProperties.getInstance().getCachePath();
        for(CacheDbExtensions extension: CacheDbExtensions.values()) {
            cacheSize += new File(cachePath + extension.dbExtension).length();
        }
        // Divides by 1048576 (2^20) to get MB. For example 1572864 bytes gives 1.5 and formats as
        // "1.5", while 3145728 bytes gives 3 and formats as "3".
        double cache_sizeMB = cacheSize / 1048576f;
        String clearCacheDescription = String.format(getString(R.string.clear_cache_description), new DecimalFormat("#.##").format(cache_sizeMB));

        return clearCacheDescription;
    }

    /**
     * Builds the label list in OnBackPressedMode.values() order so a dialog index maps straight
     * back to an enum value. If the current mode is not found, the first entry is preselected.
     */
    private void showBackButtonSettings() {
        OnBackPressedMode[] modes = OnBackPressedMode.values();
        final String[] names = new String[modes.length];
        int selectedIndex = -1;
        for(int index = 0; index < modes.length; ++index) {
            names[index] = getEnumNameFromResources(modes[index]);
            if(modes[index] == backPressedMode) {
                selectedIndex = index;
            }
        }
        if(selectedIndex == -1) {
            selectedIndex = 0;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.backbutton_mode)
        .setNeutralButton(R.string.close, null)
        .setSingleChoiceItems(names, selectedIndex, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                OnBackPressedMode mode = OnBackPressedMode.values()[which];
                if(backPressedMode != mode) {
                    backPressedMode = mode;
                    // The extra carries the mode's mode field; the row description is refreshed to
                    // match.
                    resultIntent.putExtra(BundleResultsTypes.BACKBUTTON_MODE.toString(), backPressedMode.mode);
                    sAdapter.findItemById(SettingsAdapterItemId.BACKBUTTON_MODE)
                    .setDescription(prepareBackButtonDescription());
                    sAdapter.notifyDataSetChanged();
                }
                // Any pick closes the dialog, including picking the mode already selected.
                dialog.dismiss();
            }
        })
        .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Label from resources for the current mode, or its enum name when no string exists.
     */
    private String prepareBackButtonDescription() {
        return getEnumNameFromResources(backPressedMode);
    }

    /**
     * Opens data management, or, while an import is running, asks whether to cancel it.
     * animateToProject is null when opened from the list and a project URI when a download
     * finished.
     */
    private void showDataDialog(String animateToProject) {
        if(isSilpServiceBusy()) {
            showImportInProgressDialog();
        } else {
            // Keeps the screen on during the data dialog; importDataFeedback.onImportFinish clears
            // the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            final CommandFactoryContainer cfcInstance = CommandFactoryContainer.getInstance();
            ShowDataManagementDialogCommandFactory factory = (ShowDataManagementDialogCommandFactory)cfcInstance.getFactory(ShowDataManagementDialogCommandFactory.class);
            ShowDataManagementDialogCommand command = (ShowDataManagementDialogCommand)factory.createCommand(this, importDataFeedback, animateToProject);
            command.executeCommand();
            // CLEAR_MEASUREMENTS is flagged whenever the dialog is opened, whether or not anything
            // is imported.
            resultIntent.putExtra(BundleResultsTypes.CLEAR_MEASUREMENTS.toString(), true);
        }
    }

    /**
     * Reached only when isSilpServiceBusy found a bound service with an import in progress; Yes
     * asks that service to cancel the import.
     */
    private void showImportInProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.silp_config_dialog_silp_title)
        .setIcon(R.drawable.ic_action_warning)
        .setMessage(R.string.silp_config_dialog_import_in_progress)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                sDownloadService.cancelImport(true);
            }
        })
        .setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * CLEAR_CACHE is flagged when the dialog opens, not when the cache is actually cleared; the
     * size row is refreshed in onClearCacheDialogClose.
     */
    private void showClearCacheDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ClearCacheDialog cacheDialog = new ClearCacheDialog();
        cacheDialog.show(fm, "CACHE");
        resultIntent.putExtra(BundleResultsTypes.CLEAR_CACHE.toString( ), true);
    }

    /**
     * Opens the GPS dialog on the map component's GPS component and flags LOCALIZATION_SOURCE as
     * soon as it is shown.
     */
    private void showLocalizationDialog() {
        FragmentManager fm = getSupportFragmentManager();
        GPSDialog gpsdialog = new GPSDialog();
        gpsdialog.setGpsComponent(MapComponent.getInstance().getGpsComponent());
        gpsdialog.show(fm, "GPS");

        resultIntent.putExtra(BundleResultsTypes.LOCALIZATION_SOURCE.toString(), true);
    }

    /**
     * Adapter over the setting rows. getItemId reports a row's SettingsAdapterItemId value, not
     * its position.
     */
    private class SettingsAdapter extends BaseAdapter {
        private ArrayList<SettingsAdapterItem> items = new ArrayList<SettingsAdapterItem>(4);
        private LayoutInflater mInflater;
        public SettingsAdapter () {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        /**
         * Null items are skipped, so a factory that returns null leaves its row out of the list.
         */
        public void addItem(SettingsAdapterItem item) {
            if(item!=null) {
                this.items.add(item);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the first row with the id, or null. Callers use the result without a null check,
         * so each id they look up must belong to a row added in loadSettings.
         */
        public SettingsAdapterItem findItemById(int id) {
            SettingsAdapterItem result = null;
            for(SettingsAdapterItem item: items) {
                if(item.getId() == id) {
                    result = item;
                    break;
                }
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getItemViewType();
        }

        @Override
        public int getViewTypeCount() {
            return ItemViewType.VIEW_TYPE_COUNT;
        }

        public SettingsAdapterItem get(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        /**
         * Inflates a layout by view type on first use and caches its children in a ViewHolder tag.
         * Recycled views arrive with the same type, because ListView recycles by getItemViewType,
         * so the holder fields for that type are present.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SettingsAdapterItem item = items.get(position);
            ViewHolder holder;

            if(convertView==null) {
                holder = new ViewHolder();
                switch(item.getItemViewType()) {
                case ItemViewType.SIMPLE_ITEM:
                    convertView = mInflater.inflate(R.layout.settings_simple_item, null);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                    holder.title = (TextView) convertView.findViewById(R.id.settings_simple_item_title);
                    holder.description = (TextView) convertView.findViewById(R.id.settings_simple_item_description);

                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    holder.description.setText(item.getDescription());
                    break;
                case ItemViewType.CHECKBOX_ITEM:
                    convertView = mInflater.inflate(R.layout.settings_switch_item, null);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                    holder.title = (TextView) convertView.findViewById(R.id.settings_simple_item_title);
                    holder.description = (TextView) convertView.findViewById(R.id.settings_simple_item_description);
                    holder.enabled = (CheckBox) convertView.findViewById(R.id.settings_simple_item_enabled);
                    // The listener is attached before setChecked so the initial state is stored in
                    // this row's item.
                    holder.enabled.setOnCheckedChangeListener(new ItemOnCheckedChangeListener(item));
                    holder.enabled.setChecked(item.getChecked()!=null&&item.getChecked());

                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    holder.description.setText(item.getDescription());
                    break;
                case ItemViewType.SINGLE_LINE_ITEM:
                    convertView = mInflater.inflate(R.layout.settings_single_line_item, null);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                    holder.iconView.setImageResource(item.getIconRes());

                    holder.title = (TextView) convertView.findViewById(R.id.settings_simple_item_title);
                    holder.title.setText(item.getTitle());
                    break;
                // A row whose type is outside the three known kinds cannot be drawn and fails
                // fast.
                default: throw new IllegalStateException(String.format("Unsupported item view type: %d.", item.getItemViewType()));
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                switch(item.getItemViewType()) {
                case ItemViewType.SIMPLE_ITEM:
                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    holder.description.setText(item.getDescription());
                    break;
                case ItemViewType.CHECKBOX_ITEM:
                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());

                    // Replacing the listener before setChecked makes any change event from
                    // rebinding go to the row now shown, not the row the recycled view held
                    // before.
                    holder.enabled.setOnCheckedChangeListener(new ItemOnCheckedChangeListener(item));
                    holder.enabled.setChecked(item.getChecked()!=null&&item.getChecked());
                    holder.description.setText(item.getDescription());
                    break;
                case ItemViewType.SINGLE_LINE_ITEM:
                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    break;
                default: throw new IllegalStateException(String.format("Unsupported item view type: %d.", item.getItemViewType()));
                }
            }

            return convertView;
        }
    }

    /**
     * Keeps a row's checked state in its item; for the offline row it also writes the new value
     * into the result intent.
     */
    private class ItemOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private SettingsAdapterItem item;
        public ItemOnCheckedChangeListener(SettingsAdapterItem item) {
            this.item = item;
        }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            item.setChecked(isChecked);
            if(item.getId() == SettingsAdapterItemId.OFFLINE_MODE) {
                resultIntent.putExtra(BundleResultsTypes.OFFLINE_MODE.toString(), item.isChecked());
            }
        }
    }

    /**
     * Uses the resource string for the enum value when one exists, otherwise the constant's name.
     */
    private String getEnumNameFromResources(final Enum<?> enumValue) {
        final String enumName = ResourcesHelper.getStringForEnum(this, enumValue);
        return (enumName != null) ? enumName : enumValue.name();
    }

    /**
     * MAGNIFIER_SETTINGS is flagged before the dialog appears, so opening it is enough to report a
     * change.
     */
    private void showMagnifierProperties() {
        MapViewMagnifierSettingsDialog dialog = new MapViewMagnifierSettingsDialog(this);
        resultIntent.putExtra(BundleResultsTypes.MAGNIFIER_SETTINGS.toString(), true);
        dialog.showDialog();
    }

    /**
     * MEASUREMENT_SETTINGS is flagged on open, like the magnifier settings.
     */
    private void showMeasurementProperties() {
        MeasurementToolSettingsDialog dialog = new MeasurementToolSettingsDialog(this);
        resultIntent.putExtra(BundleResultsTypes.MEASUREMENT_SETTINGS.toString(), true);
        dialog.showDialog();
    }

    /**
     * Lists orientations in Orientation.values() order. If the current one is not found,
     * selectedIndex stays -1, which the dialog shows with no item checked.
     */
    private void showScreenOrientationSettings() {
        Orientation[] orientations = Orientation.values();
        final String[] names = new String[orientations.length];
        int selectedIndex = -1;
        for (int index = 0; index < orientations.length; ++index) {
            final Orientation so = orientations[index];
            names[index] = getEnumNameFromResources(so);
            if (so == screenOrientation) {
                selectedIndex = index;
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.screen_orientation)
            .setCancelable(true)
            .setNeutralButton(R.string.close, null)
            .setSingleChoiceItems(names, selectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Orientation currentScreenOrientation = Orientation.values()[which];
                    if (screenOrientation != currentScreenOrientation) {
                        screenOrientation = currentScreenOrientation;
                        // The extra carries the platform orientation value; the row description is
                        // updated to match.
                        resultIntent.putExtra(BundleResultsTypes.SCREEN_ORIENTATION.toString(), screenOrientation.orientation);
                        sAdapter.findItemById(SettingsAdapterItemId.SCREEN_ORIENTATION).setDescription(prepareScreenOrientationDescription());
                        sAdapter.notifyDataSetChanged();

                        // The choice is saved both in the shared setter and in AppProperties, so
                        // onCreate applies it on the next launch.
                        ScreenOrientationSetter.getInstance().setOrientation(currentScreenOrientation);
                        AppProperties.getInstance().setScreenOrientation(currentScreenOrientation.orientation);

                        // A fixed orientation releases the startup lock and is applied at once.
                        // Choosing UNSPECIFIED leaves the current requested orientation in place.
                        if (currentScreenOrientation != Orientation.UNSPECIFIED) {
                            if (orientationLock != null) {
                                ScreenOrientationHelper.unlockScreenOrientation(SettingsActivity.this, orientationLock);
                            }
                            setRequestedOrientation(currentScreenOrientation.orientation);
                        }

                    }
                    dialog.dismiss();
                }
            })
            .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private String prepareScreenOrientationDescription() {
        return getEnumNameFromResources(screenOrientation);
    }

    /**
     * Same single-choice pattern as the other pickers. This method saves nothing to AppProperties;
     * the choice is passed on only as a COLOR_FILTER extra holding filterId.
     */
    private void showColorFilterProperties(){
        MapViewColorFilter[] colorFilters = MapViewColorFilter.values();
        final String [] names = new String[colorFilters.length];
        int selectedIndex = -1;
        for(int index=0; index<names.length; ++index) {
            names[index] = getEnumNameFromResources(colorFilters[index]);
            if(colorFilters[index] == colorFilter) {
                selectedIndex = index;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.settings_color_filter)
        .setCancelable(true)
        .setNeutralButton(R.string.close, null)
        .setSingleChoiceItems(names, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MapViewColorFilter currentColorFilter = MapViewColorFilter.values()[which];
                if(colorFilter != currentColorFilter) {
                    colorFilter = currentColorFilter;
                    resultIntent.putExtra(BundleResultsTypes.COLOR_FILTER.toString(),colorFilter.filterId);
                    sAdapter.findItemById(SettingsAdapterItemId.COLOR_FILTER).setDescription(prepareColorFilterDescription());
                    sAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        })
        .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Label for the current colour filter, from resources or the enum name.
     */
    private String prepareColorFilterDescription() {
        return getEnumNameFromResources(colorFilter);
    }

    /**
     * Callbacks for the data import started from the data dialog. Progress text is ignored; on
     * finish the keep-screen-on flag set in showDataDialog is cleared.
     */
    private final AMLDatabaseImportFeedback importDataFeedback = new AMLDatabaseImportFeedback() {
        @Override
        public void onImportProgress(String progressInfo) {
        }

        @Override
        public void onImportFinish(AMLDatabaseImportResult result) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Only a successful import flags DATA_IMPORTED and recomputes the cache-size row.
            if(result == AMLDatabaseImportResult.SUCCESS) {
                resultIntent.putExtra(BundleResultsTypes.DATA_IMPORTED.toString(), true);
                sAdapter.findItemById(SettingsAdapterItemId.CLEAR_CACHE).setDescription(prepareClearCacheDescription());
                sAdapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Creates a new connection on each call and binds with BIND_AUTO_CREATE. sDownloadService is
     * set only once onServiceConnected runs, so right after resume the service may still be null.
     */
    private void bindToImportService() {
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                sDownloadService = ((SilpDownloadService.LocalBinder)service).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
                sDownloadService = null;
            }
        };

        Intent in = new Intent(this, SilpDownloadService.class);
        bindService(in, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * An unbound or not-yet-connected service is treated as idle.
     */
    private boolean isSilpServiceBusy() {
        return sDownloadService != null ? sDownloadService.isImportInProgress() : false;
    }

    @Override
    public void onBackPressed() {
        // The only place the result is set: always RESULT_OK, with whatever extras were gathered.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * True when the local manual is missing or too small. Otherwise it compares the current source
     * URL resource with the URL saved when the last download was enqueued; for example, a changed
     * URL resource makes them differ and forces a new download.
     */
    private boolean userManualShouldBeDownloaded() {

        boolean shouldBeDownloaded = false;

        if (!userManualLocalFileExists()) {
            shouldBeDownloaded = true;
        } else {
            String appManualSourceUrl = getString(R.string.app_manual_source_url);
            String lastAppManualSourceUrl = AppProperties.getInstance().getLastAppManualSourceUrl();
            shouldBeDownloaded = !StringUtils.equals(appManualSourceUrl, lastAppManualSourceUrl);
        }
        return shouldBeDownloaded;
    }

    /**
     * Queues the manual download into the public Downloads folder under the same relative path as
     * userManualFile, shows a cancelable progress dialog, and records the id and URL.
     */
    private void downloadUserManualAndShow() {

        String appManualSourceUrl = getString(R.string.app_manual_source_url);

        Uri inputUri = Uri.parse(appManualSourceUrl);

        DownloadManager.Request request = new DownloadManager.Request(inputUri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                getString(R.string.app_manual_local_file_path));

        File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_manual_local_file_path));
        // The parent folder is created if missing; if it exists, an older copy at the target path
        // is deleted first.
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        } else {
            if (destFile.exists()) {
                destFile.delete();
            }
        }

        progressDialog = new ProgressInfoDialogFragment();
        progressDialog.setCancelable(true);
        progressDialog.setProgressInfo(getString(R.string.app_about_manual_download_file_info));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(progressDialog, ProgressInfoDialogFragment.TAG);
        // commitAllowingStateLoss lets the dialog be added even after instance state was saved.
        ft.commitAllowingStateLoss();

        // Storing the id arms UserManualDownloadBroadcastReceiver for this download.
        downloadEnqueueId = downloadManager.enqueue(request);

        // The URL is recorded at enqueue time, before the download has finished.
        AppProperties.getInstance().setLastAppManualSourceUrl(appManualSourceUrl);
    }

    /**
     * Turns DownloadManager's local URI into a file path, creates the manual's folder if needed,
     * and moves the file into place. It returns false and logs if FileHelper.move throws
     * IOException.
     */
    private boolean moveLocalFileToUserManualFile(String uriPath) {
        boolean success;
        Uri downloadedFileUri = Uri.parse(uriPath);
        File localFile = new File(downloadedFileUri.getPath());
        if (!userManualFile.getParentFile().exists()) {
            userManualFile.getParentFile().mkdirs();
        }
        try {
            FileHelper.move(localFile, userManualFile);
            success = true;
        } catch (IOException ex) {
            Log.e(TAG, "moveLocalFileToUserManualFile - IOException: " + ex.getMessage());
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    @Override
    public void onClearCacheDialogClose() {
        sAdapter.findItemById(SettingsAdapterItemId.CLEAR_CACHE).setDescription(prepareClearCacheDescription());
        sAdapter.notifyDataSetChanged();
    }
}
