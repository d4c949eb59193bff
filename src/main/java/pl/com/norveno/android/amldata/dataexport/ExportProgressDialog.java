package pl.com.norveno.android.amldata.dataexport;

import pl.com.norveno.android.libs.mlas.dialogs.ProgressInfoDialogFragment;

/**
 * Progress dialog of ExportMeasurement; the message may be set before the dialog's view exists
 * and is shown once it does.
 */
public class ExportProgressDialog extends ProgressInfoDialogFragment {
	/**
	 * The simple class name, so the tag changes if the class is renamed.
	 */
	public static final String TAG = ExportProgressDialog.class.getSimpleName();

	public void setMessage(String message) {
		setProgressInfo(message);
	}
}
