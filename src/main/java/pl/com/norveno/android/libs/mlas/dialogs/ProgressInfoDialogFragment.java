/*
 * Shows a title-less dialog with one line of progress text that callers can change at any time and
 * that survives recreation through the saved-state bundle. Text set before the view exists is kept
 * in a field and applied when the view is inflated. A dismiss requested after the state has been
 * saved is only recorded, and it is carried out on the next onResume, so no dismissal runs while
 * state is saved.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.com.norveno.android.libs.mlas.R;

public class ProgressInfoDialogFragment extends SherlockDialogFragment {
	public static final String TAG = ProgressInfoDialogFragment.class
			.getSimpleName();

	private static final String PROGRESS_INFO_TEXT_KEY = "progressInfoText.Text";
	private static final boolean DEBUG = false;
	private String progressInfo = null;
	private TextView progressInfoText;
	private boolean wasDismissed = false;
	private boolean wasSavedInstanceState = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.progress_info_dialog, container);

		progressInfoText = (TextView) v
				.findViewById(R.id.progress_info_progressInfoText);

		// Restore last text for info text view
		if (savedInstanceState != null) {
			// Saved text takes precedence because a recreated instance starts with progressInfo
			// null again.
			progressInfoText.setText(savedInstanceState
					.getString(PROGRESS_INFO_TEXT_KEY));
		} else if (progressInfo != null) {
			progressInfoText.setText(progressInfo);
		}
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		return v;
	}

	public void setProgressInfo(String progressInfo) {
		this.progressInfo = progressInfo;

		// Before onCreateView the view is null, so the text is only stored and applied later.
		if (progressInfoText != null) {
			progressInfoText.setText(progressInfo);
		}
	}

	@Override
	public void dismiss() {
		// mark as dismissed
		wasDismissed = true;

		// dismiss only if the instance state has not been saved; otherwise
		// dismissing is deferred until onResume()
		if (!wasSavedInstanceState) {
			super.dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clearing the flag first lets the repeated dismiss() below reach super.dismiss() instead
		// of deferring again.
		wasSavedInstanceState = false;

		if (wasDismissed) {
			dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Set before the superclass saves state, so any dismiss from now until onResume is
		// deferred.
		wasSavedInstanceState = true;

		super.onSaveInstanceState(outState);

		outState.putString(PROGRESS_INFO_TEXT_KEY, progressInfoText.getText()
				.toString());
	}
}
