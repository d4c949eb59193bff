package pl.com.norveno.android.apps.mlaslite;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test starts the application as a new process of it would: before Robolectric creates the
 * manifest's MLasLiteApplication, the process-wide singletons that the application sets up once
 * (release, extension factories, properties, databases, map, licence module) are cleared, since
 * the test JVM keeps them from the test before.
 */
public class NewAppProcess implements TestEnvironmentLifecyclePlugin {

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
	};

	@Override
	public void onSetupApplicationState() {
		ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
		try {
			for (String singleton : SINGLETONS) {
				String[] classAndField = singleton.split("#");
				Field field = Class.forName("pl.com.norveno.android." + classAndField[0], false, sandbox)
						.getDeclaredField(classAndField[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
