package pl.com.norveno.android.amldata.dataexport;

import pl.com.norveno.android.libs.mlas.dialogs.ProgressInfoDialogFragment;

/**
 * Progress dialog of the measurement export; its message is the progress info text.
 */
public class ExportProgressDialog extends ProgressInfoDialogFragment {

	public void setMessage(String message) {
		setProgressInfo(message);
	}
}
