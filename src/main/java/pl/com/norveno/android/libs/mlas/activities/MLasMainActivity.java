/*
 * Runs the main map screen. It first checks external storage, then builds the map view, and once
 * the view has a real size it either asks the user to pick a map or loads the last selected map's
 * schema and styles on a MapLoader thread, whose result comes back on the UI thread. Results from
 * SettingsActivity return through onActivityResult and are applied key by key to the map
 * component, the back-press handler and AppProperties. AppProperties is the shared store: it is
 * read at start and written on pause, on map change and on magnifier changes. A broadcast receiver
 * registered in onResume and unregistered in onPause offers to open settings for a downloaded
 * project, and a bit mask lets several sources share one action-bar progress spinner.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.MapLoader;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;
import pl.com.norveno.android.libs.mlas.dialogs.LayersPickerFragment;
import pl.com.norveno.android.libs.mlas.dialogs.LayersPickerFragmentFactory;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.mlas.dialogs.MultibuttonDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.StartupHelpDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapschema.MapSchemaLoader;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewColorFilter;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.ZoomButtonScreenTool;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.StyleSet;
import pl.com.norveno.android.view.OnBackPressedHandler;
import pl.com.norveno.android.view.OnBackPressedMode;
import pl.com.norveno.android.view.ScreenOrientationSetter;

/**
 * Implements both picker dialog callbacks and ActionBarProgressDisplay, so the dialogs and
 * background work can report back to this activity.
 */
public class MLasMainActivity extends SherlockFragmentActivity implements 
	MapPickerFragment.MapPickerDialogListener, LayersPickerFragment.LayersPickerDialogListener, ActionBarProgressDisplay{
    private static final boolean DEBUG = false;
	private static final String TAG = MLasMainActivity.class.getSimpleName();
	
	/**
	 * Bit set of the sources that currently want the indeterminate spinner, which is visible while
	 * any bit is set; the value 2 is used here while a map schema loads.
	 */
	private int progressBarVisibleMask;
    private MapView mapView = null;
    private Menu mapMenu = null;
    /**
     * Holds the loader most recently started by loadMapConfiguration.
     */
    private MapLoader styleLoader;	
    
    /**
     * Starts in CONFIRM_TO_CLOSE; onCreate and the settings result replace the mode with the one
     * stored in AppProperties.
     */
    private OnBackPressedHandler backPressedHandler = new OnBackPressedHandler(OnBackPressedMode.CONFIRM_TO_CLOSE);
    
	/**
	 * Request code for SettingsActivity; onActivityResult forwards any other request code to the
	 * map tool executor.
	 */
	public static final int SETTINGS_ACTIVITY_REQUEST = 1;
    protected LayersPickerFragment layersPickerFragment;		
    /**
     * Writes magnifier changes back to AppProperties; it is attached in onCreate and detached in
     * onDestroy.
     */
    private final MagnifierPropertyChangeListener magnifierPropertyChangeListener =
    		new MagnifierPropertyChangeListener();
    
    private StartupHelpDialog startupHelpDialog;
	/**
	 * Splash dialog shown during the first style load; onStyleLoadFinish uses its non-null,
	 * showing state to decide whether to release the orientation lock.
	 */
	private Dialog dialogLoading;
    /**
     * A new receiver is created on every onResume and unregistered in onPause.
     */
    private DownloadedProjectReceiver projectReceiver;
    /**
     * Taken when the splash is shown in loadMapConfiguration and released in onStyleLoadFinish.
     */
    private ScreenOrientationHelper.Lock orientationLock = null;
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
    	// Without writable external storage, only super.onCreate runs, to meet the lifecycle
    	// contract, followed by a dialog that kills the process; all map setup is skipped and
    	// mapView stays null, which is why the later lifecycle methods test it for null.
    	if (!checkForStorageAvailability()){
    		super.onCreate(savedInstanceState);
    		showExternalMemoryError();
    		return;
    	}
        
        // Applies the stored orientation only on a fresh start, not when the activity is restored
        // from saved state.
        if(savedInstanceState==null) {
        	updateScreenRequestedOrientation();
        }
                      
        //requestWindowFeature() must be called before setContentView() but super.onCreate() requires our custom content view already loaded  
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // restart an already initialized MapComponent that has been stopped
        MapComponent mapComponent = MapComponent.getInstance();
        // MapComponent is a process-wide singleton that can outlive this activity; if onStop
        // stopped it, it is restarted against this new instance before the views are built.
        if(mapComponent.isInitialized() && !mapComponent.isStartedComponent()) {
        	mapComponent.startComponent(this);
        }
       
    	super.onCreate(savedInstanceState);
        setTitle(R.string.app_title_name);
        
        setContentView(R.layout.geo_main);
        setSupportProgressBarIndeterminateVisibility(false);

        mapView = (MapView)findViewById(R.id.geo_main_mapView);
        
        // A negative stored value leaves the handler in its default mode.
        int backButtonMode = AppProperties.getInstance().getBackButtonMode();
        if(backButtonMode >= 0){ 
        	backPressedHandler.setMode(OnBackPressedMode.valueOf(backButtonMode));
        }
        updateMapViewWithAppProperties();
        // The stored settings are applied before this listener is attached, so applying them
        // cannot trigger a write of the same values back to AppProperties.
        mapView.getMagnifier().addPropertyChangeListener(magnifierPropertyChangeListener);
        
        // run the background jobs only after views layout is initialized (mapView.getWidth() and mapView.getHeight() returns valid values)
        ViewTreeObserver vto = mapView.getViewTreeObserver(); 
        // The map view has no size yet during onCreate; the listener waits for a layout with a
        // non-zero size before it starts the map loading.
        vto.addOnGlobalLayoutListener(mainLayoutListener);
        
		// Reads the flag that onSaveInstanceState stores under the same key.
		recoverZoomButtonsPosition(savedInstanceState);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_colordrawable));
		getSupportActionBar().setHomeButtonEnabled(true);
        
	    // run background jobs and dialogs
	    if(hasUnsentLogs()){
	    	 ((ShowCrashReportDialogCommand) CommandFactoryContainer.getInstance().
			    		getFactory(ShowCrashReportDialogCommandFactory.class).
			    		createCommand(getSupportFragmentManager())
			    		).executeCommand();
	    }
	     
	}

	private void recoverZoomButtonsPosition(Bundle savedState) {
		if (savedState != null && savedState.containsKey("keyZoomButtonsPosition")){
			mapView.setZoomButtonsState(savedState.getBoolean("keyZoomButtonsPosition"));
		}
	}	
    
    /**
     * Returns true only for MEDIA_MOUNTED, because both flags must be true; read-only media and
     * every other state count as unavailable.
     */
    private boolean checkForStorageAvailability(){
    	boolean mExternalStorageWriteable = false;
    	boolean mExternalStorageAvailable = false;
    	String state = Environment.getExternalStorageState();
    	
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    	    // We can read and write the media
    	    mExternalStorageAvailable = mExternalStorageWriteable = true;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	    // We can only read the media
    	    mExternalStorageAvailable = true;
    	    mExternalStorageWriteable = false;
    	} else {
    	    // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
    	    mExternalStorageAvailable = mExternalStorageWriteable = false;
    	}
    	return mExternalStorageAvailable && mExternalStorageWriteable;    	
    }
    
    /**
     * Looks for files ending in .mlasLog in a "logs" folder beside the database file, e.g. a
     * database path of /x/data/app.db gives /x/data/logs. listFiles returns null when that folder
     * is missing or unreadable, and null counts as no logs.
     */
    private boolean hasUnsentLogs(){
    	File logDir = new File(new File(AppProperties.getInstance().getDbPath()).getParent(), 
    						   "logs");
    	
    	File[] logFiles = logDir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				if(filename.endsWith(".mlasLog")){
					return true;
				}
				return false;
			}
		});
    	return logFiles != null && (logFiles.length > 0);
    }
    
    protected MapView getMapView(){
    	return mapView;
    }
    
    private void updateScreenRequestedOrientation(){
    	setRequestedOrientation(ScreenOrientationSetter.getInstance().getOrientation().orientation);    	
    }
    
	/**
	 * Back is taken by the first case that applies: a running custom map tool, then an open
	 * toolbar that is not frozen (which is closed), then the back-press handler. Only if the
	 * handler declines does the default behaviour run and finish the activity.
	 */
	@Override
	public void onBackPressed() {
		CustomMapTool currentTool = MapComponent.getInstance().getToolExecutor().getExecutingCustomTool();
		
		if(currentTool != null) {
			currentTool.onBackPressed();
		} else if(MapComponent.getInstance().getMapView().getToolbarView().isOpened() && !MapComponent.getInstance().getMapView().getToolbarView().isFrozen()) {
			MapComponent.getInstance().getMapView().getToolbarView().closeToolbarView();
		} else {
			if(!backPressedHandler.handleOnBackPressed(this)) {
				super.onBackPressed();
			}
		}
	}	    
    
	/**
	 * The magnifier listener is detached before the view is recycled, and mapView is nulled so the
	 * callbacks that follow see no view.
	 */
	@Override
    protected void onDestroy() {
		if(mapView != null) {
			mapView.getMagnifier().removePropertyChangeListener(magnifierPropertyChangeListener);
			mapView.recycle();
			mapView = null;
		}
		super.onDestroy();
	}
		  

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Dismisses any open MultibuttonDialogFragment through the map view's fragment manager;
	 * commitAllowingStateLoss does not throw if the state has already been saved.
	 */
	@Override
	protected void onPause() {
		if (mapView != null) {
			FragmentManager fm = mapView.getFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			
			Fragment dlgFragment = fm.findFragmentByTag(MultibuttonDialogFragment.TAG);
			if(dlgFragment != null) {
				((DialogFragment)dlgFragment).dismiss();
			}
			trans.commitAllowingStateLoss();
		}

		super.onPause();

		// If a map is loaded, stores the map centre, the resolution of the current scale index and
		// the schema SRID, so that a later start can restore the placement.
		if(mapView != null) {
			mapView.pause();
			
			if(mapView.isInitialized()) {
				MapComponent mapComponent = mapView.getMapComponent();
				if(mapComponent != null) {
					AppProperties.getInstance().setLastMapPlacement(mapComponent.getMapCenter(), mapComponent.getMapViewSettings().getMapReferenceSystem().getScaleResolution(mapComponent.getScaleIndex()), mapComponent.getMapSchema().getMapSrid());					
				}
			}
		}
		// Pairs with registerNewProjectReceiver in onResume, which registers a new receiver on
		// every resume.
		if (projectReceiver != null){
			unregisterReceiver(projectReceiver);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Registers for download broadcasts first, then checks AppProperties, which covers a project
	 * recorded there while no receiver was registered.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(mapView != null) {
			mapView.resume();						
		}
		registerNewProjectReceiver();
		checkForRecentlyDownloadedProject();		
	}

	private void checkForRecentlyDownloadedProject(){
		String projectUri = AppProperties.getInstance().getSilpLastImportedProject();
		if (!StringUtils.isNullOrEmpty(projectUri)){
			newProjectDialog(projectUri);			
		}		
	}
	
	/**
	 * Cancels the download service's notification and asks whether to open settings for the
	 * project. The stored URI is cleared at once, whatever the answer, so the next resume does not
	 * ask again; No does nothing.
	 */
	private void newProjectDialog(final String projectUri){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(SilpDownloadService.NOTIFICATION);	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.silp_config_dialog_silp_title).
		setMessage(R.string.silp_import_finished_message).
		setIcon(R.drawable.ic_action_about).
		setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The URI can be null when the broadcast carried no extra; in that case Yes
					// does nothing.
					if (!StringUtils.isNullOrEmpty(projectUri)){						
						showSettings(projectUri);
					}				
				}
		}).
		setNegativeButton(R.string.no, null);
		builder.create();
		builder.show();
		
		AppProperties.getInstance().setSilpLastImportedProject("");			
	}
	
	
    private void registerNewProjectReceiver(){
    	projectReceiver = new DownloadedProjectReceiver();
    	IntentFilter filter = new IntentFilter(SilpDownloadService.BROADCAST_MSG);
    	registerReceiver(projectReceiver, filter);
    }
	
	/**
	 * Restarts the map component that onStop stopped when the activity returns, using the same
	 * test as onCreate.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if(mapView != null) {
			MapComponent mapComponent = mapView.getMapComponent();
		    //when the activity is created again
		    if(mapComponent.isInitialized() && !mapComponent.isStartedComponent()) {
		    	mapComponent.startComponent(this);
		    }						
		}
	}
	
	/**
	 * Stops the shared MapComponent; onStart, or onCreate in a new instance, restarts it once it
	 * is initialized.
	 */
	@Override
	protected void onStop() {
		MapComponent mapComponent = MapComponent.getInstance();
		if(mapComponent != null) {
			mapComponent.stopComponent();
		}
		
		super.onStop();
	}
	
	/**
	 * callback from SettingsActivity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set when data was imported before any map was loaded; the picker is shown only after
		// super.onActivityResult has run.
		boolean showMapPicker = false;
		switch (requestCode) {
		
		case SETTINGS_ACTIVITY_REQUEST:
			// Each key in the result bundle must name a BundleResultsTypes constant, and the keys
			// are applied one after another; valueOf throws IllegalArgumentException for a name it
			// does not know.
			if(resultCode == RESULT_OK) {
				// settings activity with modified or unchanged fields
				Bundle resultData = data.getExtras();
				if(resultData == null) {
					// fields unchanged - do nothing
					return;
				}
				Iterator<String> it = resultData.keySet().iterator();
				AppProperties appProps = AppProperties.getInstance();				
				while(it.hasNext()) {
					
					SettingsActivity.BundleResultsTypes bundleResultType = SettingsActivity.BundleResultsTypes.valueOf(it.next());
					switch(bundleResultType) {
					case OFFLINE_MODE:
						boolean offlineMode = resultData.getBoolean(SettingsActivity.BundleResultsTypes.OFFLINE_MODE.toString());
						mapView.getMapComponent().setOfflineMode(offlineMode);
						appProps.setOfflineMode(offlineMode);
						break;
						
					// With a map loaded, clears the memory cache and moves the view to the extent
					// of all database content in the map's SRID. If the database reports no
					// extent, the reference system's full extent is used instead.
					case DATA_IMPORTED:
						MapComponent mapComponent = mapView.getMapComponent();
						if(mapComponent.isInitialized()) {
							int mapSrid = mapComponent.getMapSchema().getMapSrid();
							// after data import set extent to whole database content
							MapExtent fullDatabaseExtent = AMLDatabase.getInstance().getFullExtent(mapSrid);
							if(fullDatabaseExtent == null) {
								fullDatabaseExtent = mapComponent.getMapViewSettings().getMapReferenceSystem().getFullExtent();
							}
							mapComponent.clearMemoryCache(true);
							mapComponent.setMapExtent(fullDatabaseExtent, true);
						} else {
							showMapPicker = true;
						}
						break;
						
					// The mode goes both to the live handler and to AppProperties, so it is
					// applied again in the next onCreate.
					case BACKBUTTON_MODE:
						int backbuttonMode = resultData.getInt(SettingsActivity.BundleResultsTypes.BACKBUTTON_MODE.toString());
						backPressedHandler.setMode(OnBackPressedMode.valueOf(backbuttonMode));
						appProps.setBackButtonMode(backbuttonMode);
						break;
						
					// Carries no value; the new orientation is read from ScreenOrientationSetter.
					case SCREEN_ORIENTATION:
						updateScreenRequestedOrientation();
						break;
						
					// The magnifier values are read back from AppProperties rather than from the
					// bundle.
					case MAGNIFIER_SETTINGS:
						MapViewMagnifier magnifier = mapView.getMagnifier();
						magnifier.setMagnification(
								MapViewMagnifier.Magnification.valueOf(appProps.getMagnifierMagnification()));
						magnifier.setVisibilityMode(
								MapViewMagnifier.VisibilityMode.valueOf(appProps.getMagnifierVisibilityMode()));
						break;
						
					// The filter id is stored and then turned into the enum that the view applies.
					case COLOR_FILTER:
						int colorFilterId = resultData.getInt(SettingsActivity.BundleResultsTypes.COLOR_FILTER.toString());
						appProps.setColorFilter(colorFilterId);
						mapView.setColorFilter(MapViewColorFilter.valueOf(colorFilterId));
						break;
					case CLEAR_CACHE:
						MapComponent mapComp = mapView.getMapComponent();
						if (mapComp.isInitialized()){
							mapComp.clearMemoryCache(true);
							mapView.invalidateView();
						}	
						break;
					// Clears the measurement cache and then the memory cache before redrawing;
					// like CLEAR_CACHE, it does nothing until a map is initialized.
					case CLEAR_MEASUREMENTS:
						MapComponent mapComp2= mapView.getMapComponent();
						if (mapComp2.isInitialized()){
							mapComp2.clearMeasurementCache(true);
							mapComp2.clearMemoryCache(true);
							mapView.invalidateView();
						}						
					default:
						continue;
					}					
				}
			}
			break;
		
		// Any other request code is passed to the map tool executor, but only once the map
		// component is initialized.
		default: {
			MapComponent mapComponent = mapView.getMapComponent();
			if(mapComponent.isInitialized()) {
				mapComponent.getToolExecutor().onParentActivityResult(requestCode, resultCode, data);
			}
		}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if(showMapPicker) {
			showMapPickerDialog();
		}
	}

	
	/**
	 * Keeps the menu so that updateMapMenuLayersVisible can toggle the Layers item later, when a
	 * map finishes loading.
	 */
	@Override
				public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);
		
		mapMenu = menu;
		updateMapMenuLayersVisible();
		
		return true;
	}
	
    /**
     * Saved under the key that recoverZoomButtonsPosition reads in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putBoolean("keyZoomButtonsPosition", mapView.isZoomButtonsDefaultState());
        super.onSaveInstanceState(outState);
    }
    
    
	// called by 
	// - onCreateOptionsMenu when creating the options menu
	// - onStyleLoadFinish after the map schema is set
	private void updateMapMenuLayersVisible() {
		// Does nothing until the menu exists; the Layers item is visible only while the map view
		// has an initialized map.
		if(mapMenu != null) {
			boolean visible = (mapView != null && mapView.isInitialized());
			mapMenu.findItem(R.id.map_menu_layers).setVisible(visible);
		}
	}

	
	
	/**
	 * Home opens the about screen through a command from the factory container; ids not matched
	 * here go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
	    // Handle item selection
		int itemId = item.getItemId();
		if(itemId == android.R.id.home) {
			showAboutActivity();
		} else if(itemId == R.id.map_menu_layers) {
		        showLayersDialog();
		} else if (itemId == R.id.map_menu_mapChange){
			showMapPickerDialog();
		} else if(itemId == R.id.map_menu_settings) {
			showSettings(null);
        } else if(itemId == R.id.map_menu_bug_report) {
			reportBug();
		} else if(itemId == R.id.map_menu_applicationExit) {
			applicationExitConfirmation();
		} else if(itemId == R.id.map_menu_crash_app_for_debug) {
			MapComponent.getInstance().getToolExecutor().executeCustomTool(null);
		} else {
		    handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Volume up and volume down run a ZoomButtonScreenTool with +1 or -1 through the navigation
	 * executor and are consumed, so the system volume stays unchanged; other keys get default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
		    ZoomButtonScreenTool zoomTool = new ZoomButtonScreenTool(1);
		    mapView.getMapComponent().getToolExecutor().executeNavigationTool(zoomTool);
		}
		else
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
		    ZoomButtonScreenTool zoomTool = new ZoomButtonScreenTool(-1);
		    mapView.getMapComponent().getToolExecutor().executeNavigationTool(zoomTool);
		}
		else handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}

	/**
	 * Sends an email intent of type message/rfc822 to the configured report address, with the
	 * subject and header built below, and lets the user choose an app from a chooser.
	 */
	private void reportBug() {
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("message/rfc822");
    	intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.report_email_address) });
    	intent.putExtra(Intent.EXTRA_SUBJECT, getReportSubject());
    	intent.putExtra(Intent.EXTRA_TEXT, getReportHeader());
    	startActivity(Intent.createChooser(intent, getString(R.string.bug_report_dialog_title)));
	}
	
	/**
	 * The app and device descriptions are filled in only when the default handler is an
	 * AppUncaughtExceptionHandler. The text is then: application label, newline, any descriptions,
	 * two newlines, description label, newline; with no handler, it holds only the two labels.
	 */
	private String getReportHeader()
	{
		String appDescription = "";
		String deviceDescription = "";
		StringBuilder builder = new StringBuilder();
		try {
			Thread.UncaughtExceptionHandler appExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			if(appExceptionHandler != null && appExceptionHandler instanceof AppUncaughtExceptionHandler)
			{
				AppUncaughtExceptionHandler handler = (AppUncaughtExceptionHandler)appExceptionHandler;
				appDescription = handler.appDescription;
				deviceDescription = handler.deviceDescription;
			}
		} finally {
			builder.append(getString(R.string.bug_report_application));
			builder.append("\n");
			if(!StringUtils.isNullOrEmpty(appDescription)) { builder.append(appDescription); }
			if(!StringUtils.isNullOrEmpty(deviceDescription)) { builder.append(deviceDescription); }
			builder.append("\n");
			builder.append("\n");
			builder.append(getString(R.string.bug_report_bug_description));
			builder.append("\n");
		}
		return builder.toString();
	}
	
	/**
	 * The returned subject is always the application_name string.
	 */
	private String getReportSubject()
	{
		Thread.UncaughtExceptionHandler appExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (appExceptionHandler != null
				&& appExceptionHandler instanceof AppUncaughtExceptionHandler) {
			AppUncaughtExceptionHandler handler = (AppUncaughtExceptionHandler) appExceptionHandler;
			String appFullName = handler.appFullName;
		}
		return getString(R.string.application_name);
	}
	
	/**
	 * The command comes from the factory container, and its factory receives this activity.
	 */
	private void showAboutActivity()
	{
		((StartAppAboutActivityCommand) CommandFactoryContainer.getInstance().
	    		getFactory(StartAppAboutActivityCommandFactory.class).
	    		createCommand(MLasMainActivity.this)
	    		).executeCommand();
	}
	
	/**
	 * OK finishes the activity; Cancel or a touch outside the dialog only closes it.
	 */
	private void applicationExitConfirmation() {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.application_close)
		.setMessage(R.string.confirm_close_application_message)
		.setIcon(R.drawable.ic_launcher)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create();
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	//don't start app if external storage hasn't been attached
	private void showExternalMemoryError(){
		// The OK button and any dismissal both kill the process, so there is no way back into the
		// activity; touches outside the dialog do not close it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.no_external_memory_dialog_title);
		dialog.setIcon(R.drawable.ic_action_warning);
		dialog.setMessage(R.string.no_external_memory_dialog_description);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		
		AlertDialog errorDialog = dialog.create();
		errorDialog.setCanceledOnTouchOutside(false);
		errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				android.os.Process.killProcess(android.os.Process.myPid());				
			}
		});
		errorDialog.show();
	}
	
	/**
	 * Loads the schema for mapId synchronously, then hands it to a MapLoader thread that reports
	 * to styleLoadFinishListener. Only while styles have not been loaded does this lock the
	 * orientation, show the splash and pass the splash duration as the loader's sleep time;
	 * otherwise the sleep time is 0. The keep-screen-on flag is added on every load, and
	 * onStyleLoadFinish clears it only on the splash path.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadMapConfiguration(int mapId) {
		MapSchema mapSchemaTemp = new MapSchema();
		MapSchemaLoader mapSchemaLoader = new MapSchemaLoader(mapSchemaTemp);
		
		// If the package lookup fails, versionCode stays 0 and is still passed to both loaders.
		int versionCode = 0;
		try {
			versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		
		if (mapSchemaLoader.loadSchema(mapId, versionCode)){
			
			int sleepTime = 0;
			
			if (!StyleSet.getInstance().isStylesLoaded()){

				orientationLock = ScreenOrientationHelper.lockScreenOrientation(this);
				styleLoadingDialog();
				sleepTime = getResources().getInteger(R.integer.splash_screen_duration);
			}

			AppProperties.getInstance().setAppPath(getFilesDir().getAbsolutePath());

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			styleLoader = new MapLoader(mapSchemaTemp, styleLoadFinishListener, getResources().getDisplayMetrics(), sleepTime, versionCode);
			styleLoader.start();    		    					
		} else {
			// When the schema cannot be loaded, only a toast is shown and no loader starts.
			Toast.makeText(getApplicationContext(), getString(R.string.toast_invalid_database), Toast.LENGTH_SHORT).show();			
		}
	}	
	
	/**
	 * The URI extra is added only when one is given; the menu entry passes null.
	 */
	private void showSettings(String projectUri){
	    Intent intent = new Intent(this, SettingsActivity.class);
	    if (!StringUtils.isNullOrEmpty(projectUri))
	    	intent.putExtra("DownloadedProjectUri", projectUri);
	    startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
	}
	
	/**
	 * Removes any picker already added under the same tag and adds the new one in the same
	 * transaction, so only one is shown; the current map's id, or -1 when there is no schema, is
	 * preselected.
	 */
	private void showMapPickerDialog(){
	   android.support.v4.app.FragmentManager fm = getSupportFragmentManager(); 
	   MapPickerFragment mapPickerDialog = new MapPickerFragment();
	   MapSchema mapSchema = mapView.getMapComponent().getMapSchema();
	   mapPickerDialog.setSelectedMapId(mapSchema != null ? mapSchema.getMapID() : -1);
	   android.support.v4.app.FragmentTransaction trans = fm.beginTransaction();
	   android.support.v4.app.Fragment dlgFragment = fm.findFragmentByTag(MapPickerFragment.TAG);
	   if(dlgFragment != null) {
	       trans.remove(dlgFragment);
	   }
	   trans.add(mapPickerDialog, MapPickerFragment.TAG);
	   trans.commitAllowingStateLoss();
	}	
	
	/**
	 * Picking the map already selected does nothing. Otherwise the spinner bit is set, the
	 * database's cached full extent is cleared, the current placement is saved, styles are marked
	 * for refresh and the new schema is loaded; the new id is stored only after
	 * loadMapConfiguration has returned.
	 */
	@Override
	public void onFinishMapPickerDialog(int selectedMapId){
		if(selectedMapId!=AppProperties.getInstance().getSelectedMapId()){
			setMapSchemaBusyUpdate(true);

			MapComponent mapComponent = mapView.getMapComponent();
			AMLDatabase.getInstance().clearFullExtentOfDb();
			if(mapComponent.isInitialized()) {
				AppProperties.getInstance().setLastMapPlacement(mapComponent.getMapCenter(), mapComponent.getMapViewSettings().getMapReferenceSystem().getScaleResolution(mapComponent.getScaleIndex()), mapComponent.getMapSchema().getMapSrid());					
			}
			StyleSet.getInstance().setStylesNeedsRefresh(true);
			loadMapConfiguration(selectedMapId);
			
			AppProperties.getInstance().setSelectedMapId(selectedMapId);
		}
	}	
	
	/**
	 * Replaces any earlier splash; nothing is shown while the activity is finishing.
	 */
	private void styleLoadingDialog(){
		if(dialogLoading != null){
			dialogLoading.dismiss();
			dialogLoading = null;
		}
		
		if (!isFinishing()){
			dialogLoading = new Dialog(MLasMainActivity.this);
			dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogLoading.setContentView(R.layout.start_screen_dialog);
			dialogLoading.setCanceledOnTouchOutside(false);
			dialogLoading.show();
		}
	}
	
	/**
	 * MapLoader calls this from its own thread; the result is posted to the UI thread because
	 * onStyleLoadFinish touches views, dialogs and the menu.
	 */
	private MapLoader.OnLoadFinishListener styleLoadFinishListener = new MapLoader.OnLoadFinishListener() {
		@Override
		public void onLoadFinish(final MapLoader.OnLoadFinishArgs args) {
			runOnUiThread(new RunnableWithParam<MapLoader.OnLoadFinishArgs>(args) {
				@Override
				public void run() {
					onStyleLoadFinish(param.mapSchema, param.mapExtent);
				}
			});
		}
	};
		
		
		/**
		 * The first branch runs only for a load that showed the splash: it dismisses the splash,
		 * unlocks the orientation, clears keep-screen-on and may show startup help. The schema and
		 * extent then go to the map view, the schema spinner bit is cleared and the Layers item is
		 * updated.
		 */
		private void onStyleLoadFinish(MapSchema mapSchema, MapExtent mapExtent) {
			if(dialogLoading != null && dialogLoading.isShowing()){
				dialogLoading.dismiss();
				dialogLoading = null;
	
				ScreenOrientationHelper.unlockScreenOrientation(this, this.orientationLock);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);				
				showStartupHelpData();
			}
			
			if(mapView != null) {
				mapView.setMapSchema(mapSchema, mapExtent);

				setMapSchemaBusyUpdate(false);
				updateMapMenuLayersVisible();
			}		
		}
		
		/**
		 * Uses bit value 2 of the shared progress mask for schema loading.
		 */
		private void setMapSchemaBusyUpdate(boolean up) {
			setProgressBarVisibility(2, up);
		}	
		
		/**
		 * Help is added only when the database is empty and the user has not opted out;
		 * commitAllowingStateLoss lets it commit even after the state was saved.
		 */
		private void showStartupHelpData() {
			boolean doNotShowStartupHelp = AppProperties.getInstance().getstartupNoDataDoNotShowHelpDialog();

			if(AMLDatabase.getInstance().isDbEmpty() && !doNotShowStartupHelp) {
				android.support.v4.app.FragmentManager fm = getSupportFragmentManager();  
				android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
				startupHelpDialog = new StartupHelpDialog();
				ft.add(startupHelpDialog, StartupHelpDialog.class.getSimpleName());
				ft.commitAllowingStateLoss();
			}
		}
		
	/**
	 * A new fragment is created from the factory each time and kept in layersPickerFragment.
	 */
	private void showLayersDialog() {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();  
        layersPickerFragment = LayersPickerFragmentFactory.getInstance().create();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        ft.add(layersPickerFragment, LayersPickerFragment.class.getSimpleName());
        ft.commitAllowingStateLoss();
	}

	/**
	 * The measure layers are optional; null leaves their visibility unchanged.
	 */
	@Override
	public void onFinishLayersPickerDialog(List<MapLayer> selectedLayers, List<MapLayer> selectedMeasureLayers) {
		mapView.getMapComponent().setVisibleLayers(selectedLayers);
		
		if(selectedMeasureLayers != null){
			mapView.getMapComponent().setMeasureLayersVisible(selectedMeasureLayers);
		}
	}
	
    /**
     * Applies the stored colour filter and magnifier settings to the freshly inflated view.
     */
    private void updateMapViewWithAppProperties() {
    	AppProperties appProps = AppProperties.getInstance();
    	MapViewColorFilter colorFilter = MapViewColorFilter.valueOf(appProps.getColorFilter());
    	mapView.setColorFilter(colorFilter);
    	MapViewMagnifier magnifier = mapView.getMagnifier();
    	magnifier.setMagnification(
    			MapViewMagnifier.Magnification.valueOf(appProps.getMagnifierMagnification()));
    	magnifier.setVisibilityMode(
    			MapViewMagnifier.VisibilityMode.valueOf(appProps.getMagnifierVisibilityMode()));
    }

	/**
	 * Updates the spinner only when the mask changes. Starting from 0: set(2, true) gives 2 and
	 * the spinner shows; set(4, true) gives 6; set(2, false) gives 4 and it stays visible; set(4,
	 * false) gives 0 and it hides.
	 */
	@Override
	public void setProgressBarVisibility(int mask, boolean visible)
	{
		int oldVisibleMask = this.progressBarVisibleMask;
		if(visible) {
			progressBarVisibleMask |= mask;
		} else {
			progressBarVisibleMask &= ~mask;
		}
		if(oldVisibleMask != progressBarVisibleMask) {
			updateProgressBarVisibility();
		}
	}
	
	private void updateProgressBarVisibility() {
		setSupportProgressBarIndeterminateVisibility(progressBarVisibleMask != 0);
	}

	/**
	 * Stores the Magnification factor or the VisibilityMode mode of the new value; any other
	 * property name is ignored.
	 */
	private class MagnifierPropertyChangeListener implements PropertyChangeListener {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
	    	AppProperties appProps = AppProperties.getInstance();
			if("Magnification".equals(evt.getPropertyName())) {
		    	appProps.setMagnifierMagnification(((MapViewMagnifier.Magnification)evt.getNewValue()).factor);
			} else if("VisibilityMode".equals(evt.getPropertyName())) {
				appProps.setMagnifierVisibilityMode(((MapViewMagnifier.VisibilityMode)evt.getNewValue()).mode);			
			}
		}
	}
	
	/**
	 * Waits for a layout where the map view has a non-zero width and height, then removes itself,
	 * using the API 16 method name or the older one, so the work runs once. After
	 * lateInitialization, a stored id of -1 means no map was chosen and the picker opens;
	 * otherwise the map is loaded unless the component already shows that id, e.g. when
	 * MapComponent survived from an earlier activity instance.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener mainLayoutListener
			= new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override 
				public void onGlobalLayout() {
					if(mapView.getWidth() > 0 && mapView.getHeight() > 0) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
							mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else { 
							mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						
						mapView.lateInitialization();
						
						int lastSelectedMapId = AppProperties.getInstance().getSelectedMapId();
						
				        if(lastSelectedMapId == -1){		        	
				        	showMapPickerDialog();
				        }else{
				     	    if(mapView.getMapComponent().isInitialized()){
				     	    	if(mapView.getMapComponent().getMapSchema().getMapID() != lastSelectedMapId) loadMapConfiguration(lastSelectedMapId);
				     	    }else loadMapConfiguration(lastSelectedMapId);
				        }				    		
					}					
				}
	  };	
	  
	  /**
	   * Reads the project URI from the download broadcast and shows the import dialog at once,
	   * while the activity is resumed.
	   */
	  private class DownloadedProjectReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				String projectUri = intent.getStringExtra("DownloadedProjectUri");
				newProjectDialog(projectUri);
			}		    
	  }
}
