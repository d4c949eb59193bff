/*
 * Supplies the settings-list entry for the layer measurement tool, built from a drawable and two
 * localized strings. Callers reach it through the INSTANCE singleton, while the protected
 * constructor still allows subclasses.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

public class SettingsMeasurementMlasItemFactory extends SettingsMeasurementItemFactory {

	public static final SettingsMeasurementMlasItemFactory INSTANCE = new SettingsMeasurementMlasItemFactory();
	
	protected SettingsMeasurementMlasItemFactory() {
	}

	@Override
	public SettingsAdapterItem create(Context context) {
		// Differs from the data entry only in the leading value 10 and in its resources.
		return new SettingsAdapterItem(10, 0, R.drawable.settings_measurement,
				context.getString(R.string.layerMeasurementTool_settings_title), context.getString(R.string.layerMeasurementTool_settings_description), false);
	}
}
