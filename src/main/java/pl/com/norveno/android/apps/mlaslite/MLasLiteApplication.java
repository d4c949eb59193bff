/*
 * Hooks the Lite edition into the base application's startup callbacks: its own extensions and
 * command factories are registered ahead of the superclass's, and two context-bound singletons are
 * added once the base components are initialized.
 */
package pl.com.norveno.android.apps.mlaslite;

import android.content.Context;

import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mlas.MLasApplication;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class MLasLiteApplication extends MLasApplication {

	@Override
	protected void registerExtensions() {
		// Lite registrations run before the superclass's registration rather than after it.
		MLasLiteExtensionManager.registerExtensions();
		super.registerExtensions();
	}

	@Override
	protected void initializeComponents(Context appContext) {
		super.initializeComponents(appContext);
    	// Registered only after super.initializeComponents returns, so the base components are set
    	// up first.
    	AppLicenseRegistrationModule.registerInstance(appContext);
		MultimediaStorage.registerInstance(appContext);
	}

	@Override
	protected void registerCommandFactories(
			CommandFactoryContainer factoryContainer) {
		MLasLiteExtensionManager.registerCommandFactories(factoryContainer);
		super.registerCommandFactories(factoryContainer);
	}
	
}
