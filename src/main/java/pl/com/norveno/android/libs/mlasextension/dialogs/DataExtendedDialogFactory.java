/*
 * Factory that makes the base data-dialog flow build DataExtendedDialog, reached through the
 * shared INSTANCE.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;

public class DataExtendedDialogFactory extends DataDialogFactory {

	public static final DataExtendedDialogFactory INSTANCE = new DataExtendedDialogFactory();

	protected DataExtendedDialogFactory() {

	}

	@Override
	public DataDialog create() {
		DataDialog dialog = new DataExtendedDialog();
		return dialog;
	}

}
