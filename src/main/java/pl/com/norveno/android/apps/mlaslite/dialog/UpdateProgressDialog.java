package pl.com.norveno.android.apps.mlaslite.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import pl.com.norveno.android.apps.mlaslite.R;

/**
 * Progress dialog shown by UpdateActivity (a plain FragmentActivity) while UpdateCheck runs; the
 * activity removes it when the check result comes back.
 */
public class UpdateProgressDialog extends DialogFragment {
	/**
	 * The tag is the simple class name; the activity uses it to find and remove this dialog.
	 */
	public static final String TAG = UpdateProgressDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// Indeterminate, because no progress figure is shown, only that the check is running.
		dialog.setIndeterminate(true);
		// The message is read from resources each time the dialog is built, including after
		// recreation.
		dialog.setMessage(getString(R.string.update_progress_info));
		return dialog;
	}
}
