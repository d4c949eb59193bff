package pl.com.norveno.android.libs.mlas.dialogs;

import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Modal progress shown while the objects of a measurement layer are removed; the remover takes
 * it off by its tag when done, and a copy restored with a recreated screen takes itself off.
 */
public class RemovingObjectsProgressDialog extends ProgressInfoDialogFragment {
	public static final String TAG = RemovingObjectsProgressDialog.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setProgressInfo(getString(R.string.data_dialog_removing_objects));
		// A restored copy has no remover left to take it off.
		if (savedInstanceState != null) {
			dismiss();
		}
	}
}
