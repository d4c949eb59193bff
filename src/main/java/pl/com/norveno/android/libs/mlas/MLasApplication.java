/*
 * Sets up process-wide singletons when the Android application process starts. An
 * uncaught-exception handler is installed first, then coordinate-file lookup, app properties with
 * screen orientation, and the GPS factory, followed by extension and command-factory registration.
 * Components that work from external storage start last, and only when external storage is mounted
 * and writable. GpsComponentFactory.initInstance must run before registerExtensions, because
 * registerExtensions adds GPS components to that factory's instance. registerExtensions also
 * throws IllegalStateException unless an application release version was registered before
 * onCreate.
 */
package pl.com.norveno.android.libs.mlas;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.BitmapLruCache;
import pl.com.norveno.android.view.ScreenOrientationSetter;

public class MLasApplication extends Application {
	
    // Debugging
    private static final boolean DEBUG = false;
	static final String TAG = MLasApplication.class.getSimpleName();

	@Override
	public void onCreate () {
		super.onCreate();
		Log.d(TAG, "mLas application - start: " + getApplicationInfo().toString());

		// Install the app handler in front of the previous default uncaught exception handler
		Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
		
		// Register handler to locate defaults data files for coordinate transformations
		SRSTransformation.registerFileFinderIfNeeded(getApplicationContext());
		
		// Screen orientation setter.
		if(AppProperties.getInstance() == null) {
			// Properties and orientation are set up only once. The stored orientation string goes
			// through Enum.valueOf, so a value that is not a ScreenOrientationSetter.Orientation
			// constant throws IllegalArgumentException.
			AppProperties.initInstance(this);
			ScreenOrientationSetter.getInstance().setOrientation(ScreenOrientationSetter.Orientation.valueOf(AppProperties.getInstance().getScreenOrientation()));
		}
		
		// Init application components
		GpsComponentFactory.initInstance(getApplicationContext());
		// Must follow GpsComponentFactory.initInstance, because the registration adds GPS
		// components to the factory returned by getInstance.
		registerExtensions();
		registerCommandFactories(CommandFactoryContainer.getInstance());
		// When storage is missing or read-only, the memory class, properties, bitmap cache,
		// databases and map component are not initialized at all.
		if(checkForStorageAvailability()) {
			initializeComponents(getApplicationContext());
		}
	}
	
    /**
     * Returns true only for MEDIA_MOUNTED. Read-only media counts as available but not writable,
     * so it still yields false.
     */
    private boolean checkForStorageAvailability() {
        // check that external storage is mounted and writeable
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // Example: MEDIA_MOUNTED_READ_ONLY gives true && false, which is false. Any other
        // unmounted state gives false && false.
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }
	
	@Override
	public void onTerminate() {
		Log.d(TAG, "mLas mini - start");
		super.onTerminate();
	}
	
	/**
	 * Protected hook; a subclass may override it to register other command factories instead of or
	 * besides the defaults.
	 */
	protected void registerCommandFactories(CommandFactoryContainer factoryContainer) {
		MLasExtensionManager.registerCommandFactories(factoryContainer);
	}

	protected void registerExtensions() {
		MLasExtensionManager.registerExtensions();
	}

	/**
	 * AppProperties.getInstance() is non-null here because onCreate creates the instance when it
	 * is missing, before this runs.
	 */
	protected void initializeComponents(Context appContext) {
        DeviceMemoryClass.initInstance(appContext); 
		AppProperties.getInstance().initProperties(appContext);
		BitmapLruCache.initInstance(appContext);
		MetaDatabase.initInstance(appContext);
		AMLDatabase.initInstance(appContext);
		MapComponent.initInstance(appContext);
	}
}
