package pl.com.norveno.android.libs.mlasextension.dialogs;

import pl.com.norveno.android.libs.mlas.dialogs.LayersPickerFragment;
import pl.com.norveno.android.libs.mlas.dialogs.LayersPickerFragmentFactory;

/**
 * Lets the base picker code create the extended dialog through a shared singleton instead of
 * constructing the subclass directly.
 */
public class LayersExtendedPickerFragmentFactory extends LayersPickerFragmentFactory {

	public static final LayersExtendedPickerFragmentFactory INSTANCE = new LayersExtendedPickerFragmentFactory();
	
	/**
	 * Hermetise the factory
	 */
	protected LayersExtendedPickerFragmentFactory() {
		// there are no parameters for this factory as for now
	}
	
	@Override
	public LayersPickerFragment create() {
		// Returns a new fragment on every call; the singleton holds no state.
		LayersPickerFragment dialog = new LayersExtendedPickerFragment();
		return dialog;
	}
	
	
}
