/*
 * Shows the saved update-check state from AppProperties, lets the user switch automatic checks on
 * or off and pick their interval with a seek bar, and can start a check on demand. A manual check
 * records the time, shows a progress dialog and starts the UpdateCheck service with the installed
 * version. The service answers with a local broadcast on "broadcastUpdateKey". The inner receiver
 * closes the dialog, updates the new-version flag, shows the update dialog or a toast, and reloads
 * the views. Views and the receiver are bound in onResume; settings are saved and the receiver
 * unregistered in onPause, so results are handled only while the activity is resumed.
 */
package pl.com.norveno.android.apps.mlaslite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.apps.mlaslite.R;
import pl.com.norveno.android.apps.mlaslite.dialog.UpdateProgressDialog;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlasextension.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlasextension.updates.ApkVersion;
import pl.com.norveno.android.libs.mlasextension.updates.UpdateCheck;
import pl.com.norveno.android.libs.mlasextension.updates.UpdateResult;

public class UpdateActivity extends FragmentActivity {

	private TextView updateInfo;
	private TextView lastTimeCheck;
	private CheckBox autoCheck;
	private SeekBar autoCheckInterval;
	private TextView autoCheckIntervalText;
	/**
	 * Interval values in milliseconds from resources; the seek bar's progress is an index into
	 * this array, so its max is kept at length - 1.
	 */
	private int[] intervals;
	private TextView offlineModeError;
	/**
	 * A fresh receiver is made on each resume and set to null on pause, so the null check in
	 * onPause unregisters it only once.
	 */
	private UpdateResultReceiver updateReceiver = new UpdateResultReceiver();
	private Button checkNow;
	/**
	 * Day, month, four-digit year and 24-hour time, used for the last-check label.
	 */
	private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.update_layout);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// All views and intervals must be assigned before loadValues runs, because it reads from
		// every one of them.
		intervals = getResources().getIntArray(
				R.array.auto_update_interval_array);
		updateInfo = (TextView) findViewById(R.id.update_layout_update_info);
		lastTimeCheck = (TextView) findViewById(R.id.update_layout_last_time_check);
		autoCheck = (CheckBox) findViewById(R.id.update_layout_check_automaticly);
		autoCheckInterval = (SeekBar) findViewById(R.id.update_layout_check_period);
		autoCheckIntervalText = (TextView) findViewById(R.id.update_layout_check_period_text);
		offlineModeError = (TextView) findViewById(R.id.update_layout_check_automaticly_offline);
		checkNow = (Button) findViewById(R.id.update_layout_check_now);
		loadValues();

		autoCheckInterval
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Progress stays within 0..intervals.length - 1 because loadValues set the
						// max, so the index is in range.
						autoCheckIntervalText.setText(prepareTime(intervals[progress]));
					}
				});
		checkNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				triggerUpdate();
			}
		});
		updateReceiver = new UpdateResultReceiver();
		IntentFilter mStatusIntentFilter = new IntentFilter(
				"broadcastUpdateKey");
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
				mStatusIntentFilter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Settings are written back before the receiver is dropped, so leaving the screen keeps
		// the user's choices even if no check ran.
		saveChanges();
		if (updateReceiver != null) {
			LocalBroadcastManager.getInstance(UpdateActivity.this)
					.unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		super.onPause();
	}

	private void showProgressDialog() {
		// Skipped while finishing; any dialog already under the same tag is removed in the same
		// transaction, so at most one progress dialog exists, and commitAllowingStateLoss avoids
		// an exception if state was already saved.
		if (!isFinishing()) {
			UpdateProgressDialog dialog = new UpdateProgressDialog();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			Fragment dlgFragment = fm
					.findFragmentByTag(UpdateProgressDialog.TAG);
			if (dlgFragment != null) {
				trans.remove(dlgFragment);
			}
			trans.add(dialog, UpdateProgressDialog.TAG);
			trans.commitAllowingStateLoss();
		}
	}

	private void dismissProgressDialog() {
		// Removes the progress dialog by tag if present; with none present it commits an empty
		// transaction.
		if (!isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			Fragment dlgFragment = fm
					.findFragmentByTag(UpdateProgressDialog.TAG);
			if (dlgFragment != null) {
				trans.remove(dlgFragment);
			}
			trans.commitAllowingStateLoss();
		}
	}

	private void triggerUpdate() {
		// The timestamp is stored before the service starts, so the last-check label reflects this
		// attempt even when the check fails.
		AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
		showProgressDialog();
		Intent mServiceIntent = new Intent(this, UpdateCheck.class);
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The installed version code plus version name, app code and update-file URL from
			// string resources go to the service under ApkVersion.TAG; if the package lookup
			// throws, the trace is printed and no service starts.
			ApkVersion currentVersion = new ApkVersion(packageInfo.versionCode,
					getString(R.string.applicenseclient_app_version),
					getString(R.string.applicenseclient_app_code),
					getString(R.string.url_to_update_file));
			mServiceIntent.putExtra(ApkVersion.TAG, currentVersion);
			startService(mServiceIntent);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void loadValues() {
		AppProperties properties = AppProperties.getInstance();
		String updateText;
		// The stored flag picks the outdated or up-to-date text, and the app name is then
		// substituted into it.
		if (properties.getNewVersionAvailable()) {
			updateText = getString(R.string.app_update_outdated);
		} else {
			updateText = getString(R.string.app_update_up_to_date);
		}
		updateText = String.format(Locale.ENGLISH, updateText,
				getString(R.string.app_name));
		updateInfo.setText(updateText);
		// -1 marks that no check has ever been recorded.
		if (properties.getLastTimeStampOfUpdateCheck() == -1) {
			lastTimeCheck.setText(R.string.app_update_never_checked);
		} else {
			lastTimeCheck.setText(String.format(Locale.ENGLISH,
					getString(R.string.app_update_last_time_check),
					getDate(properties.getLastTimeStampOfUpdateCheck())));
		}
		autoCheck.setChecked(properties.getAutoUpdateCheck());
		autoCheckInterval.setMax(intervals.length - 1);
		// The last index whose value equals the stored interval wins; if none matches, the
		// progress is left as it was, while the label below still shows the stored value.
		for (int index = 0; index < intervals.length; index++) {
			if (intervals[index] == properties.getTimeOfUpdateCheck()) {
				autoCheckInterval.setProgress(index);
			}
		}
		autoCheckIntervalText.setText(prepareTime(properties
				.getTimeOfUpdateCheck()));
		// The offline-mode notice is shown only when offline mode is on, and is removed from
		// layout otherwise.
		int visibility = properties.getOfflineMode() == true ? View.VISIBLE
				: View.GONE;
		offlineModeError.setVisibility(visibility);
	}

	private void saveChanges() {
		AppProperties properties = AppProperties.getInstance();
		properties.setAutoUpdateCheck(autoCheck.isChecked());
		final int[] intervals = getResources().getIntArray(R.array.auto_update_interval_array);
		// The interval value itself is stored, not the slider index, so loadValues must find it
		// again in the same array.
		properties.setTimeOfUpdateCheck(intervals[autoCheckInterval.getProgress()]);
	}

	/**
	 * Days are truncated and whole weeks take priority: 10 days gives one week, 14 gives 2 weeks,
	 * 3 gives 3 days; anything under one day yields an empty string.
	 */
	private String prepareTime(long milliSeconds) {
		int days = (int) TimeUnit.MILLISECONDS.toDays(milliSeconds);
		int weeks = days / 7;
		if (weeks > 0) {
			if (weeks > 1) {
				return String.format(Locale.ENGLISH,
						getString(R.string.update_many_weeks), weeks);
			} else if (weeks == 1) {
				return String.format(Locale.ENGLISH,
						getString(R.string.update_one_week), weeks);
			}
		} else if (days > 0) {
			if (days > 1) {
				return String.format(Locale.ENGLISH,
						getString(R.string.update_many_days), days);
			} else if (days == 1) {
				return String.format(Locale.ENGLISH,
						getString(R.string.update_one_day), days);
			}
		}
		return "";
	}

	/**
	 * Formats in the device's default time zone via Calendar.getInstance.
	 */
	private String getDate(long milliSeconds) {
		DateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT,
				Locale.ENGLISH);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);

		return formatter.format(calendar.getTime());
	}

	private class UpdateResultReceiver extends BroadcastReceiver {
		// Called when the BroadcastReceiver gets an Intent it's registered to
		// receive
		@Override
		public void onReceive(Context context, Intent intent) {
			// The progress dialog is closed first for every broadcast, whatever the result.
			dismissProgressDialog();
			if (intent != null) {
				// The result is compared against three UpdateResult values in turn; any other
				// value changes nothing and shows no message, though the views are still reloaded.
				if (intent.getSerializableExtra("resultStateKey") .
						equals(UpdateResult.UPDATE_AVAILABLE)) {
					AppProperties.getInstance().setNewVersionAvailable(true);

					// The new version from the service is handed to the update dialog through its
					// arguments; an existing dialog with the same tag is replaced.
					ApkVersion newVersion = (ApkVersion) intent .getParcelableExtra(ApkVersion.TAG);
					Bundle bundle = new Bundle();
					bundle.putParcelable(ApkVersion.TAG, newVersion);
					ApplicationUpdateAvailableDialog dialog = new ApplicationUpdateAvailableDialog();
					dialog.setArguments(bundle);

					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction trans = fm.beginTransaction();
					Fragment dlgFragment = fm .findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
					if (dlgFragment != null) {
						trans.remove(dlgFragment);
					}
					trans.add(dialog, ApplicationUpdateAvailableDialog.TAG);
					trans.commitAllowingStateLoss();
				} else if (intent.getSerializableExtra("resultStateKey") .
						equals(UpdateResult.CONNECTION_ERROR)) {
					// A connection error leaves the new-version flag unchanged.
					Toast.makeText(getApplicationContext(),R.string.update_check_error_description, 
							Toast.LENGTH_LONG) .show();
				} else if (intent.getSerializableExtra("resultStateKey") .
						equals(UpdateResult.UPDATE_NOT_AVAILABLE)) {
					AppProperties.getInstance().setNewVersionAvailable(false);
					Toast.makeText(getApplicationContext(),
							String.format(Locale.ENGLISH,getString(R.string.app_update_up_to_date),
									getString(R.string.app_name)),Toast.LENGTH_LONG).show();
				}
			} else {
				// A broadcast without an intent is reported the same way as a connection error.
				Toast.makeText(getApplicationContext(),R.string.update_check_error_description,
								Toast.LENGTH_LONG).show();
			}
			// Reloading lets the status text pick up the flag just set.
			loadValues();
		}
	}
}
