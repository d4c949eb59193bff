package pl.com.norveno.android.apps.mlaslite;

import android.os.Environment;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import pl.com.norveno.android.libs.mlas.dialogs.ImportDataDialogFragment;
import pl.com.norveno.android.tileproviders.BitmapLruCache;
import pl.com.norveno.android.tileproviders.MainTileProvider;
import sun.misc.Unsafe;

/**
 * Each test starts the application as a new process of it would: before Robolectric creates the
 * manifest's MLasLiteApplication, the process-wide singletons that the application sets up once
 * (release, extension factories, properties, databases, map, licence module, styles, tile caches,
 * record selections) are cleared, since the test JVM keeps them from the test before. Once the
 * application is made, the statics that a new process takes from it at class loading are set as
 * that process would set them (AppStart.Device calls {@link #applicationCreated()}).
 */
public class NewAppProcess implements TestEnvironmentLifecyclePlugin {

	/**
	 * Each entry is "class#field" under pl.com.norveno.android. "a.b" clears field b of the object
	 * held in the static a.
	 */
	private static final String[] SINGLETONS = {
		"libs.mlas.commons.AppRelease#version",
		"libs.mlas.toolbar.ToolbarItemListFactory#instance",
		"libs.mlas.dialogs.LayersPickerFragmentFactory#instance",
		"mapview.components.GotoPointMapComponentFactory#instance",
		"libs.mlas.dialogs.DataDialogFactory#instance",
		"settings.SettingsDataItemFactory#instance",
		"settings.SettingsMeasurementItemFactory#instance",
		"settings.SettingsUpdateItemFactory#instance",
		"amldata.dataimport.ShpFileImportTaskFactory#instance",
		"libs.mlas.commons.AppProperties#instance",
		"libs.commons.util.DeviceMemoryClass#instance",
		"tileproviders.BitmapLruCache#instance",
		"amldata.MetaDatabase#instance",
		"amldata.AMLDatabase#mInstance",
		"mapview.MapComponent#instance",
		"libs.applicenseclient.modules.AppLicenseRegistrationModule#instance",
		"libs.mlasextension.multimedia.cache.MultimediaStorage#instance",
		"sld.StyleSet#mInstance",
		"tileproviders.AMLDatabaseCache#mInstance",
		"tileproviders.OSMDatabaseCache#mInstance",
		"tileproviders.WMSDatabaseCache#mInstance",
		"tileproviders.ARSDatabaseCache#mInstance",
		"tileproviders.TemporaryBitmapPool#instance",
		"amldata.RecordSelectionServiceFactory#instance",
		"amldata.RecordSelectionServiceFactory#DEFAULT_INSTANCE.service",
	};

	@Override
	public void onSetupApplicationState() {
		// The sandbox's loader: clearing fields of classes from the test's own loader would not
		// touch the copies the application uses.
		ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
		try {
			for (String singleton : SINGLETONS) {
				String[] classAndField = singleton.split("#");
				// initialize=false, so a class the application has not loaded yet is not
				// initialised just to clear its field.
				Class<?> cls = Class.forName("pl.com.norveno.android." + classAndField[0], false, sandbox);
				Object owner = null;
				String[] path = classAndField[1].split("\\.");
				if (path.length == 2) {
					owner = field(cls, path[0]).get(null);
				}
				// When the owner static is null, the last name is cleared as a static of cls
				// itself.
				field(owner == null ? cls : owner.getClass(), path[path.length - 1]).set(owner, null);
			}
		} catch (ReflectiveOperationException e) {
			// The plugin callback cannot throw checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	/** The tile composer's bitmap cache and the import dialog's card folder, as a new process loads them. */
	public static void applicationCreated() throws ReflectiveOperationException {
		// BitmapLruCache's instance was cleared above. MainTileProvider keeps the one it took when
		// loaded, so it is handed the instance the new application made.
		field(MainTileProvider.class, "bitmapCacheInstance").set(null, BitmapLruCache.getInstance());
		Field rootPath = field(ImportDataDialogFragment.class, "RootPath");
		Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Unsafe unsafe = (Unsafe) unsafeField.get(null);
		// a static final field: written where the class holds it
		unsafe.putObject(unsafe.staticFieldBase(rootPath), unsafe.staticFieldOffset(rootPath),
				Environment.getExternalStorageDirectory().getPath());
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
