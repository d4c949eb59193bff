/*
 * Builds the settings-list entry for data settings, taking its title and description from the
 * given context's string resources; one shared instance is exposed through INSTANCE.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsDataItemFactory;

public class SettingsDataMlasLiteItemFactory extends SettingsDataItemFactory {

	public static final SettingsDataMlasLiteItemFactory INSTANCE = new SettingsDataMlasLiteItemFactory();
	
	protected SettingsDataMlasLiteItemFactory() {
	}

	
	@Override
	public SettingsAdapterItem create(Context context) {
		// Each call returns a new item, and getString needs a live Context to resolve both
		// strings.
		return new SettingsAdapterItem(2, 0, R.drawable.settings_data,
				context.getString(R.string.data_title), context.getString(R.string.data_description), false);
	}
}
