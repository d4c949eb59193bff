/*
 * Asks the user whether to get a newer version of the app, described by an ApkVersion that arrives
 * in the fragment arguments. The ApkVersion is kept in the saved state so it survives recreation.
 * Yes opens the version's apkUrl with an ACTION_VIEW intent, and No sets the new-version-available
 * flag in AppProperties. Each dismissal records the current time as the last update check.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Locale;

import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.updates.ApkVersion;

public class ApplicationUpdateAvailableDialog extends DialogFragment {

	public static final String TAG = ApplicationUpdateAvailableDialog.class.getSimpleName();
	private ApkVersion apk;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fresh dialog reads the version from its arguments; a recreated one reads the copy
		// stored by onSaveInstanceState.
		if (savedInstanceState == null) {
			apk = getArguments().getParcelable(ApkVersion.TAG);
		} else {
			apk = savedInstanceState.getParcelable(ApkVersion.TAG);
		}

		ClickListener clickListener = new ClickListener();
		String message = getString(R.string.app_update_notification);
		// The string resource is a format string that takes the app name as its argument.
		message = String.format(Locale.ENGLISH, message, getString(R.string.app_name));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_action_about)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(R.string.yes, clickListener)
				.setNegativeButton(R.string.no, clickListener);
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(ApkVersion.TAG, apk);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, whichever button closed the dialog, so the update-check
		// timestamp is refreshed even when the user declines.
		AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
		super.onDismiss(dialog);
	}

	private class ClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk.apkUrl));
				startActivity(browserIntent);
			} else if (DialogInterface.BUTTON_NEGATIVE == which) {
				// Declining does not forget the update: the flag records that a newer version is
				// still available.
				AppProperties.getInstance().setNewVersionAvailable(true);
			}

		}
	}

}
