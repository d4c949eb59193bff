/*
 * Static glue that swaps the base library's default factories for Lite-edition variants.
 * registerExtensions records the Lite release version and installs a Lite or extended
 * implementation into each factory's static registerInstance slot. registerCommandFactories maps
 * base command factory types to Lite command factories inside the container it is given.
 * MLasLiteApplication calls both from its matching overrides, each before the superclass version
 * runs, so these registrations are in place before the base application does its own.
 */
package pl.com.norveno.android.apps.mlaslite;

import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.apps.mlaslite.activities.commands.StartMLasLiteAboutActivityCommand;
import pl.com.norveno.android.apps.mlaslite.activities.commands.StartMlasLiteUpdateActivityCommand;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.commons.AppRelease;
import pl.com.norveno.android.libs.mlas.commons.AppReleaseVersion;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;
import pl.com.norveno.android.libs.mlas.dialogs.LayersPickerFragmentFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlasextension.amldataimport.ShpFileImportExtendedTask;
import pl.com.norveno.android.libs.mlasextension.components.GotoPointExtendedMapComponentFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialogFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.LayersExtendedPickerFragmentFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowMlasLiteCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowMlasLiteDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsDataMlasLiteItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsMeasurementMlasItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsUpdateMlasLiteItemFactory;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasLiteToolbarItemListFactory;
import pl.com.norveno.android.mapview.components.GotoPointMapComponentFactory;
import pl.com.norveno.android.settings.SettingsDataItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

/**
 * Final, with only static members, so it serves as a namespace and is never used as an object.
 */
public final class MLasLiteExtensionManager {
	
	/**
	 * Release descriptor for the Lite edition: an identifier key paired with a human-readable
	 * product name, registered with AppRelease on every registerExtensions call.
	 */
	private static final AppReleaseVersion MLAS_LITE = new
			AppReleaseVersion("MLAS_LITE", "mLas Inżynier Lite");
	
	/**
	 * Each line replaces one base factory with its counterpart. Most use a shared INSTANCE
	 * singleton, but the go-to-point factory gets a new object on every call and the shapefile
	 * import uses a DEFAULT_FACTORY constant.
	 */
	public static void registerExtensions() {
		AppRelease.registerVersion(MLAS_LITE);
		ToolbarItemListFactory.registerInstance(MLasLiteToolbarItemListFactory.INSTANCE);
		LayersPickerFragmentFactory.registerInstance(LayersExtendedPickerFragmentFactory.INSTANCE);
		GotoPointMapComponentFactory.registerInstance(new GotoPointExtendedMapComponentFactory());
		DataDialogFactory.registerInstance(DataExtendedDialogFactory.INSTANCE);
		SettingsDataItemFactory.registerInstance(SettingsDataMlasLiteItemFactory.INSTANCE);
		SettingsMeasurementItemFactory.registerInstance(SettingsMeasurementMlasItemFactory.INSTANCE);
		SettingsUpdateItemFactory.registerInstance(SettingsUpdateMlasLiteItemFactory.INSTANCE);
		// The shapefile import task factory is the only one here drawn from a different base
		// package, amldata.
		ShpFileImportTaskFactory.registerInstance(ShpFileImportExtendedTask.DEFAULT_FACTORY);
	}
	
	/**
	 * Each entry stores a Lite command's FACTORY under the base factory class it stands in for.
	 * For example, StartAppAboutActivityCommandFactory.class is paired with
	 * StartMLasLiteAboutActivityCommand.FACTORY. The parameter name is used as spelled.
	 */
	public static void registerCommandFactories(CommandFactoryContainer factoryContainter) {	
		factoryContainter.registerFactory(StartAppAboutActivityCommandFactory.class, StartMLasLiteAboutActivityCommand.FACTORY);
		factoryContainter.registerFactory(StartUpdateActivityCommandFactory.class, StartMlasLiteUpdateActivityCommand.FACTORY);
		factoryContainter.registerFactory(ShowDataManagementDialogCommandFactory.class, ShowMlasLiteDataManagementDialogCommand.FACTORY);
		factoryContainter.registerFactory(ShowCrashReportDialogCommandFactory.class, ShowMlasLiteCrashReportDialogCommand.FACTORY);
	}
}
