package pl.com.norveno.android.libs.mlas.dialogs;

import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Modal progress shown while the objects of a measurement layer are removed; the remover takes
 * it off by its tag when done.
 */
public class RemovingObjectsProgressDialog extends ProgressInfoDialogFragment {
	public static final String TAG = RemovingObjectsProgressDialog.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable: only the remover takes it off, by its tag, so a back press can't hide
		// unfinished work.
		setCancelable(false);
		setProgressInfo(getString(R.string.data_dialog_removing_objects));
	}
}
