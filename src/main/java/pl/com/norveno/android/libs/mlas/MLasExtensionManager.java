/*
 * Fills application-wide factory slots with default implementations, but only where no instance is
 * registered yet, so anything registered earlier keeps precedence. It also registers three GPS
 * components with the GPS factory and maps four command-factory interfaces to concrete command
 * factories in a given container. registerExtensions needs an application release version
 * registered beforehand and an initialized GpsComponentFactory. Otherwise it throws, or calls into
 * a null factory instance.
 */
package pl.com.norveno.android.libs.mlas;

import pl.com.norveno.android.amldata.AMLDatabaseSchemaComponentFactory;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTask;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.gps.service.GpsComponentBluetooth;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.commons.AppRelease;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;
import pl.com.norveno.android.libs.mlas.dialogs.LayersPickerFragmentFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.mapview.components.GotoPointMapComponentFactory;
import pl.com.norveno.android.settings.SettingsDataItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

/**
 * Registers factories of MLAS components for extensions. Generally factories 
 * displays default components.
 */
public final class MLasExtensionManager {

	/**
	 * Register mLAS components extensions. Can be called multiple time. 
	 * Register only those extension that are not already registered.
	 */
	public static void registerExtensions() {
		// Fails fast before any slot is touched, so a missing version leaves every factory
		// unregistered.
		if(!AppRelease.wasVersionRegistered()) {
			throw(new IllegalStateException("There is not registered version of application"));
		}
		
		// Check-then-register pattern used for each slot below: a null slot gets the default, and
		// an existing registration is left untouched.
		if(RecordSelectionServiceFactory.getInstance() == null) {
			RecordSelectionServiceFactory.registerInstance(
					RecordSelectionServiceFactory.DEFAULT_INSTANCE);
		}

		if(LayersPickerFragmentFactory.getInstance() == null) {
			LayersPickerFragmentFactory.registerInstance(LayersPickerFragmentFactory.DEFAULT_INSTANCE);
		}
		
		if(GotoPointMapComponentFactory.getInstancel() == null) {
			GotoPointMapComponentFactory.registerInstance(GotoPointMapComponentFactory.DEFAULT_INSTANCE);
		}
		
		if(DataDialogFactory.getInstance() == null) {
			DataDialogFactory.registerInstance(DataDialogFactory.DEFAULT_INSTANCE);
		}
		
		if(ShpFileImportTaskFactory.getInstance() == null) {
			// Unlike the other slots, this default comes from ShpFileImportTask.DEFAULT_FACTORY
			// rather than a constant on the factory class itself.
			ShpFileImportTaskFactory.registerInstance(ShpFileImportTask.DEFAULT_FACTORY);
		}
		
		if(SettingsDataItemFactory.getInstance() == null) {
			SettingsDataItemFactory.registerInstance(SettingsDataItemFactory.DEFAULT_INSTANCE);
		}

		if(SettingsMeasurementItemFactory.getInstance() == null) {
			SettingsMeasurementItemFactory.registerInstance(SettingsMeasurementItemFactory.DEFAULT_INSTANCE);
		}

		if(SettingsUpdateItemFactory.getInstance() == null) {
			SettingsUpdateItemFactory.registerInstance(SettingsUpdateItemFactory.DEFAULT_INSTANCE);
		}

		if(AMLDatabaseSchemaComponentFactory.getInstance() == null) {
			AMLDatabaseSchemaComponentFactory.registerInstance(
					AMLDatabaseSchemaComponentFactory.DEFAULT_INSTANCE);
		}

		// These three registrations are not guarded by a null check like the slots above. Each
		// call of registerExtensions therefore passes new GPS component objects to the factory
		// again.
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal(true));
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal(false));
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentBluetooth());
	}

	/**
	 * Each entry keys the container by a factory interface class and supplies that command class's
	 * FACTORY constant as the implementation.
	 */
	public static void registerCommandFactories(CommandFactoryContainer factoryContainer) {
		factoryContainer.registerFactory(StartUpdateActivityCommandFactory.class, 
				StartUpdateActivityCommand.FACTORY);
		
		factoryContainer.registerFactory(StartAppAboutActivityCommandFactory.class, 
				StartAppAboutActivityCommand.FACTORY);
		
		factoryContainer.registerFactory(ShowDataManagementDialogCommandFactory.class, 
				ShowDataManagementDialogCommand.FACTORY);
		
		factoryContainer.registerFactory(ShowCrashReportDialogCommandFactory.class, 
				ShowCrashReportDialogCommand.FACTORY);
	}
}
