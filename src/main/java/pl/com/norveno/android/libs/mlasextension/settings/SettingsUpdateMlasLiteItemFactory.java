/*
 * Creates the settings-list entry for application updates, reached through the INSTANCE singleton.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

public class SettingsUpdateMlasLiteItemFactory extends SettingsUpdateItemFactory {

	public static final SettingsUpdateMlasLiteItemFactory INSTANCE = new SettingsUpdateMlasLiteItemFactory();
	
	protected SettingsUpdateMlasLiteItemFactory() {
	}
	
	@Override
	public SettingsAdapterItem create(Context context) {
		// Unlike the other entries, the second argument is 2 rather than 0, and the description is
		// an empty string, so only the title comes from resources.
		return new SettingsAdapterItem(12, 2, 
				R.drawable.settings_update, context.getString(R.string.app_update_title),  "", false);
	}
}
