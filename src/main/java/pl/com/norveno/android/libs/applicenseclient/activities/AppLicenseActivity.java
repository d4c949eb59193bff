/*
 * Shows the app's license registration screen, where the user accepts the EULA, edits the license
 * key and starts registration, and it reflects the state held by the AppLicenseRegistrationModule
 * singleton. onCreate wires the views, picks the layout mode with setControls, then calls
 * updateRegistrationStatus to paint the status and expiration panels. A register request runs in a
 * static RegisterLicenseAsyncTask whose result comes back through handleLicenseRegisterResult. The
 * task survives configuration changes because onRetainNonConfigurationInstance hands the old
 * activity to the new one, which rebinds the task. The register button's text doubles as state: it
 * decides whether a click opens the confirmation dialog or finishes the screen.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationSafeException;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegisterLicenseOutput;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegisterLicenseResult;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Activity that also listens to the EULA check box, so accepting or unaccepting it is persisted to
 * the module as soon as it changes.
 */
public class AppLicenseActivity extends Activity implements OnCheckedChangeListener {

	private static final String TAG = AppLicenseActivity.class
			.getSimpleName();

	/**
	 * Intent extra holding an ActivityInfo orientation constant that the caller wants this screen
	 * locked to.
	 */
	public static final String REQUESTED_ORIENTATION_KEY = "REQUESTED_ORIENTATION_KEY";
	private static final String IN_KEY_EDIT_MODE = "inKeyEditMode";
	private static final String IN_REGISTRATION_MODE = "inRegistrationMode";
	/**
	 * Bundle key for the register button's text, which is saved and restored because the click
	 * handler branches on that text.
	 */
	private static final String SAVE_REGISTRATION_CONTROL_STATE = "save_registration_control_state";
	/**
	 * Uses the default locale's date style, for the expiration date shown next to the days-left
	 * count.
	 */
	private static final DateFormat EXPIRATION_DATE_FORMAT = DateFormat
			.getDateInstance();

	private EditText licenseKey = null;
	private View changeLicenseKey = null;
	private View saveLicenseKey = null;
	private View cancelLicenseKey = null;
	/**
	 * Tracks whether the key field is editable; setLicenseEditMode compares against it and does
	 * nothing when the mode is unchanged.
	 */
	private boolean licenseEditMode = false;
	/**
	 * Set once the user has moved past the EULA buttons into the key and status layout, and saved
	 * so a recreated activity returns to that layout.
	 */
	private boolean registrationMode = false;
	/**
	 * The one dialog this screen keeps a handle on; each show method dismisses it first so at most
	 * one of these dialogs is open.
	 */
	private AlertDialog lastDialog = null;
	private Button registerLicenseButton = null;
	private View registerFullLicenseButton = null;
	private View registerDemoLicenseButton = null;
	private View registerLicenseProgress = null;
	private TextView statusInfo = null;
	private TextView statusInfoHead = null;
	private View statusPanel = null;
	/**
	 * Non-null only while a request is in flight; handleLicenseRegisterResult clears it.
	 */
	private RegisterLicenseAsyncTask registerLicenseTask = null;
	private View expirationInfoPanel = null;
	private TextView expirationDateValue = null;
	private TextView showEulaButton = null;
	private CheckBox eulaCheckBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle createBundle = getIntent().getExtras();
		// The orientation is applied only on first creation; on recreation the extra is not read
		// again.
		if (savedInstanceState == null && createBundle != null
				&& createBundle.containsKey(REQUESTED_ORIENTATION_KEY)) {
			setRequestedOrientation(createBundle.getInt(
					REQUESTED_ORIENTATION_KEY, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		}

		setContentView(R.layout.applicenseclient_applicense);

		// The EULA text is HTML set in setControls; LinkMovementMethod makes its links respond to
		// taps.
		showEulaButton = (TextView) findViewById(R.id.applicenseclient_applicense_show_eula_button);
		showEulaButton.setClickable(true);
		showEulaButton.setMovementMethod(LinkMovementMethod.getInstance());

		registerFullLicenseButton = findViewById(R.id.applicenseclient_applicense_register_license_button);
		registerFullLicenseButton.setOnClickListener(registerLicenseOnClickListener);

		registerDemoLicenseButton = findViewById(R.id.applicenseclient_applicense_register_demo_license_button);
		registerDemoLicenseButton.setOnClickListener(registerDemoLicenseOnClickListener);

		// eulaCheckBox and showEulaButton must be found before setControls runs below, since
		// setControls uses both.
		eulaCheckBox = (CheckBox) findViewById(R.id.applicenseclient_applicense_show_eula_check_box);
		eulaCheckBox.setOnCheckedChangeListener(this);
		// The listener is attached first, so if the stored acceptance differs from the layout's
		// initial state, onCheckedChanged fires, writes the same value back and recolors the
		// register buttons.
		eulaCheckBox.setChecked(AppLicenseRegistrationModule.getInstance().wasCurrentEulaAccepted());

		registerLicenseButton = (Button) findViewById(R.id.applicenseclient_applicense_register);
		registerLicenseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Button register = (Button) v;
				final String buttonText = register.getText().toString();
				// The button reads "register" until a registration succeeds, when
				// handleLicenseRegisterResult changes it to the forward text; then a click
				// finishes the screen only if the module reports the app as registered, and
				// otherwise does nothing.
				if (buttonText.equals(getString(R.string.applicenseclient_applicense_register))) {
					showRegisterLicenseDialog();
				}
				else if (AppLicenseRegistrationModule.getInstance().getRegistrationStatus() ==
						AppRegistrationStatus.APP_WAS_REGISTERED) {
					finish();
				}
			}
		});

		try {
			// The key and status layout is shown directly only when the app is registered and the
			// current EULA was accepted; otherwise the EULA and register buttons stay up.
			if (AppLicenseRegistrationModule.getInstance().getRegistrationStatus() ==
					AppRegistrationStatus.APP_WAS_REGISTERED
					&& AppLicenseRegistrationModule.getInstance().wasCurrentEulaAccepted()) {
				setControls(true);
			}
			else {
				setControls(false);
			}
		} catch (AppLicenseRegistrationSafeException e) {
			Toast.makeText(this, e.messageResId, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		this.setTitle(R.string.applicenseclient_applicense_title);

		statusPanel = findViewById(R.id.applicenseclient_applicense_status_panel);
		statusInfo = (TextView) findViewById(R.id.applicenseclient_applicense_status_info);
		statusInfoHead = (TextView) findViewById(R.id.applicenseclient_applicense_status_info_head);
		expirationInfoPanel = findViewById(R.id.applicenseclient_applicense_expiration_info_panel);
		expirationDateValue = (TextView) findViewById(R.id.applicenseclient_applicense_expiration_date_value);
		licenseKey = (EditText) findViewById(R.id.applicenseclient_applicense_license_key);
		licenseKey.setText(getAppLicenseKey());
		changeLicenseKey = findViewById(R.id.applicenseclient_applicense_license_key_change);
		changeLicenseKey.setOnClickListener(licenseKeyButtonOnClickListener);
		saveLicenseKey = findViewById(R.id.applicenseclient_applicense_license_key_save);
		saveLicenseKey.setOnClickListener(licenseKeyButtonOnClickListener);
		cancelLicenseKey = findViewById(R.id.applicenseclient_applicense_license_key_cancel);
		cancelLicenseKey.setOnClickListener(licenseKeyButtonOnClickListener);
		// The logo opens the website string resource in whatever app handles ACTION_VIEW for that
		// URI.
		findViewById(R.id.applicenseclient_applicense_logo_image).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.taxus_website)));
				startActivity(intent);
			}
		});
		registerLicenseProgress = findViewById(R.id.applicenseclient_applicense_register_license_progress);

		// Retrieves the activity instance returned by onRetainNonConfigurationInstance before a
		// configuration change, so a running registration can be taken over.
		final AppLicenseActivity prevActivity = (AppLicenseActivity) getLastNonConfigurationInstance();
		if (prevActivity != null && prevActivity.registerLicenseTask != null) {
			final RegisterLicenseAsyncTask registerTask = prevActivity.registerLicenseTask;
			// stopped is set only by onCancelled, so a cancelled task's stored result is replayed
			// here; any other task is rebound so its result arrives in this instance.
			if (registerTask.stopped) {
				handleLicenseRegisterResult(registerTask.result);
			}
			else {
				registerTask.bindTo(this);
				registerLicenseTask = registerTask;
			}
		}

		updateRegistrationStatus();

		// Saved state is applied after updateRegistrationStatus, so a restored button text
		// overrides the one set by the layout and earlier steps.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(IN_KEY_EDIT_MODE)) {
				// setLicenseEditMode ignores a value equal to the current mode, so restoring false
				// on a fresh field changes nothing.
				this.setLicenseEditMode(savedInstanceState.getBoolean(IN_KEY_EDIT_MODE, false));
			}
			if (savedInstanceState.containsKey(IN_REGISTRATION_MODE) &&
					savedInstanceState.getBoolean(IN_REGISTRATION_MODE)) {
				registrationMode = true;
				setControls(registrationMode);
			}
			if (savedInstanceState.containsKey(SAVE_REGISTRATION_CONTROL_STATE)) {
				registerLicenseButton.setText(savedInstanceState.getString(SAVE_REGISTRATION_CONTROL_STATE));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IN_KEY_EDIT_MODE, licenseEditMode);
		outState.putBoolean(IN_REGISTRATION_MODE, registrationMode);
		// The button text is saved because the register click handler decides what to do from it.
		outState.putString(SAVE_REGISTRATION_CONTROL_STATE, registerLicenseButton.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Leaving an unregistered app asks for confirmation instead of going back.
		if (AppLicenseRegistrationModule.getInstance().getRegistrationStatus()
				!= AppRegistrationStatus.APP_WAS_REGISTERED) {
			showUnregisteredExitConfirmationDialog();
		} else {
			super.onBackPressed();
		}
	}

	private String getAppLicenseKey() {
		return AppLicenseRegistrationModule.getInstance().getAppLicenseKey();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns the whole activity so the next instance can read its registerLicenseTask field in
	 * onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return this;
	}

	/**
	 * Runs on the main thread from the task's onPostExecute or onCancelled, or from onCreate when
	 * replaying a stopped task. A null result, as after cancellation, only hides the progress and
	 * clears the task.
	 */
	private void handleLicenseRegisterResult(final AppRegisterLicenseOutput result) {
		registerLicenseProgress.setVisibility(View.GONE);
		registerLicenseTask = null;
		if (result != null) {
			if (result.result == AppRegisterLicenseResult.SUCCESS) {
				// The success toast and the switch to the forward text happen only if the module
				// now really reports the app as registered; otherwise the status panel is
				// repainted and nothing else changes.
				if (AppRegistrationStatus.APP_WAS_REGISTERED == updateRegistrationStatus()) {
					Toast.makeText(this, getLicenseRegisterResultMessage(result.result), Toast.LENGTH_SHORT).show();
					registerLicenseButton.setText(R.string.applicenseclient_applicense_forward);
				}
			}
			else if (result.result == AppRegisterLicenseResult.UNKNOWN_ERROR &&
					result.exception instanceof AppLicenseRegistrationSafeException) {
				final AppLicenseRegistrationSafeException safeEx = (AppLicenseRegistrationSafeException)
						result.exception;
				showErrorDialog(safeEx.messageResId);
				updateRegistrationStatus();
			}
			else {
				showErrorDialog(getLicenseRegisterResultMessage(result.result));
				updateRegistrationStatus();
			}
		}
	}

	/**
	 * Maps each registration result to its message string; an upgraded license shares the
	 * unknown-key message, and any unlisted value yields 0.
	 */
	private int getLicenseRegisterResultMessage(final AppRegisterLicenseResult result) {
		final int messageResId;
		switch (result) {
			case LICENSE_WAS_CANCELLED:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_license_was_cancelled;
				break;

			case LICENSE_WAS_LINKED_TO_OTHER_MACHINE:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_license_was_linked_to_other_machine;
				break;

			case LICENSE_WAS_EXPIRED:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_license_was_expired;
				break;

			case SERVICE_CONNECTION_ERROR:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_service_connection_error;
				break;

			case SUCCESS:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_success;
				break;

			case UNKNOWN_APP_CODE_VERSION:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_unknown_app_code_version;
				break;

			case UNKNOWN_ERROR:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_unknown_error;
				break;

			case UNKNOWN_LICENSE_KEY:
			case LICENSE_WAS_UPGRADED:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_unknown_license_key;
				break;

			case UNLOCKING_KEY_DOES_NOT_MATCH:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_unlocking_key_does_not_match;
				break;

			case WRONG_DATETIME:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_wrong_datetime;
				break;

			case SSL_CONNECTION_CANNOT_BE_ESTABLISHED:
				messageResId = R.string.applicenseclient_appregisterlicenseresult_ssl_connection_cannot_be_established;
				break;

			default:
				messageResId = 0;
		}

		return messageResId;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void sendLicenseRegisterRequest() {
		if (registerLicenseTask != null) {
			registerLicenseTask.bindTo(null);
			registerLicenseTask = null;
		}
		registerLicenseTask = new RegisterLicenseAsyncTask();
		registerLicenseTask.bindTo(this);
		registerLicenseProgress.setVisibility(View.VISIBLE);
		// Below API 11 execute is used; from API 11 the task goes to the shared thread pool
		// instead of the default serial executor.
		if (Build.VERSION.SDK_INT < 11) {
			registerLicenseTask.execute();
		}
		else {
			registerLicenseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Switches between the change button and the save and cancel pair, and enables the key field
	 * only while editing. Entering edit mode selects all text and focuses the field so the user
	 * can type a new key at once.
	 */
	private void setLicenseEditMode(final boolean editMode) {
		if (licenseEditMode != editMode) {
			licenseEditMode = editMode;
			licenseKey.setEnabled(editMode);
			changeLicenseKey.setVisibility(editMode ? View.GONE : View.VISIBLE);
			saveLicenseKey.setVisibility(editMode ? View.VISIBLE : View.GONE);
			cancelLicenseKey.setVisibility(editMode? View.VISIBLE : View.GONE);
			if (editMode) {
				licenseKey.selectAll();
				licenseKey.requestFocus();
			}
		}
	}

	/**
	 * true hides the EULA check box, register buttons and logo and shows the key, status panel and
	 * register button; false only sets the EULA accept text and leaves the layout as inflated.
	 */
	private void setControls(final boolean setControls) {

		if(setControls) {
			eulaCheckBox.setVisibility(View.GONE);
			// The format string is filled with the app name using a fixed English locale, then
			// parsed as HTML so it can hold links.
			showEulaButton.setText(Html.fromHtml(
					String.format(Locale.ENGLISH, getString(R.string.applicenseclient_eula_button), getString(R.string.app_name))));

			findViewById(R.id.applicenseclient_applicense_buttons).setVisibility(View.GONE);
			findViewById(R.id.applicenseclient_applicense_key).setVisibility(View.VISIBLE);
			findViewById(R.id.applicenseclient_applicense_status_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.applicenseclient_applicense_register).setVisibility(View.VISIBLE);
			findViewById(R.id.applicenseclient_applicense_logo_image).setVisibility(View.GONE);

		} else {
			showEulaButton.setText(Html.fromHtml(
					String.format(Locale.ENGLISH, getString(R.string.applicenseclient_eula_accept_button), getString(R.string.app_name))));
		}
	}

	/**
	 * Takes a string resource id; a close button and a tap outside both dismiss the dialog.
	 */
	private void showErrorDialog(final int stringResId) {
		if (lastDialog != null) {
			lastDialog.dismiss();
			lastDialog = null;
		}
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.ic_action_warning)
			.setMessage(stringResId)
			.setNeutralButton(R.string.common_text_close, null)
			.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			lastDialog = dialog;
	}

	private void showRegisterLicenseDialog() {
		if (lastDialog != null) {
			lastDialog.dismiss();
			lastDialog = null;
		}

		// Builds the confirmation text by putting the app name into the request format string.
		final String registrationRequest = String.format(
				getString(R.string.applicenseclient_confirm_message_license_registration_request_format),
				getString(R.string.app_name));
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.applicenseclient_confirm_message_license_registration_title)
			.setIcon(R.drawable.ic_action_warning)
			.setMessage(registrationRequest)
			.setPositiveButton(R.string.common_text_i_agree, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Agreeing starts the request and switches to the key and status layout so the
					// progress and result are visible.
					sendLicenseRegisterRequest();
					registrationMode = true;
					setControls(true);
				}
			})
			.setNegativeButton(R.string.common_text_cancel, null)
			.create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		lastDialog = dialog;
	}

	/**
	 * Confirming the exit moves the task to the background through finishAndKillProcess.
	 */
	private void showUnregisteredExitConfirmationDialog() {
		if (lastDialog != null) {
			lastDialog.dismiss();
			lastDialog = null;
		}

		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.applicenseclient_confirm_message_unregistrated_exit_title)
			.setIcon(R.drawable.ic_action_warning)
			.setMessage(R.string.applicenseclient_confirm_message_unregistrated_exit_request)
			.setPositiveButton(R.string.common_text_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishAndKillProcess();
				}
			})
			.setNegativeButton(R.string.common_text_cancel, null)
			.create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		lastDialog = dialog;
	}

	private void startLicenseKeyEdition() {
		setLicenseEditMode(true);
	}

	/**
	 * Saving a key that differs from the stored one resets the button to the register text so the
	 * next click asks to register again. If the module rejects the key, an error is shown and edit
	 * mode stays on so the user can correct it. Cancel, or save with an unchanged key, puts the
	 * stored key back in the field.
	 */
	private void stopLicenseKeyEdition(final boolean saveKey) {
		final String prevLicenseKey = getAppLicenseKey();
		final String newLicenseKey = licenseKey.getText().toString();
		if (saveKey && !StringUtils.equals(prevLicenseKey, newLicenseKey, true)) {
			registerLicenseButton.setText(R.string.applicenseclient_applicense_register);
			if (!AppLicenseRegistrationModule.getInstance().setAppLicenseKey(newLicenseKey)) {
				showErrorDialog(R.string.applicenseclient_error_message_license_key_is_not_valid);
				return;
			}
			updateRegistrationStatus();
		}
		else {
			licenseKey.setText(prevLicenseKey);
		}
		setLicenseEditMode(false);
	}

	/**
	 * Repaints the status panel, the expiration panel and, if empty, the key field from the
	 * module, and returns the status it read so callers can act on it.
	 */
	private AppRegistrationStatus updateRegistrationStatus() {
		final AppLicenseRegistrationModule regModule = AppLicenseRegistrationModule.getInstance();
		final AppRegistrationStatus registrationStatus = regModule.getRegistrationStatus();

		statusPanel.setBackgroundColor(getRegistrationStatusBackColor(registrationStatus));
		statusInfo.setTextColor(getRegistrationStatusTextColor(registrationStatus));
		statusInfo.setText(getRegistrationStatusString(registrationStatus));
		statusInfoHead.setTextColor(getRegistrationStatusTextColor(registrationStatus));

		int expirationYear = 0;
		if (regModule.getAppLicenseExpirationDate() != null) {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(regModule.getAppLicenseExpirationDate());
			expirationYear = calendar.get(Calendar.YEAR);
		}
		else {
			expirationInfoPanel.setVisibility(View.GONE);
		}

		// The expiration panel is hidden when there is no expiration date or when its year equals
		// the year in the year-limit resource; only other dates show the date and days left.
		if (regModule.getAppLicenseExpirationDate() != null &&
				expirationYear != Integer.valueOf(
				getString(R.string.applicenseclient_year_limit_of_full_version))) {
			int daysLeft = 0;
			final long expirationDate = regModule.getAppLicenseExpirationDate().getTime();
			final long nowDate = new Date().getTime();
			final long diff = expirationDate - nowDate;
			// A past date leaves daysLeft at 0. Division truncates, so 1.5 days left, 129,600,000
			// ms, divided by 86,400,000 gives 1.
			if (diff > 0) {
				daysLeft = (int) (diff / (1000 * 60 * 60 * 24));
			}

			expirationDateValue.setText(
					EXPIRATION_DATE_FORMAT.format(regModule.getAppLicenseExpirationDate()) +
					" (" + formatExpirationDays(daysLeft) + ")");
			expirationDateValue.setSelected(true);
			expirationInfoPanel.setVisibility(View.VISIBLE);
		}
		else {
			expirationInfoPanel.setVisibility(View.GONE);
		}

		// The field is filled only when empty, so a key the user is typing is not overwritten.
		if (licenseKey.getText().length() == 0 && !StringUtils.isNullOrEmpty(regModule.getAppLicenseKey())) {
			licenseKey.setText(regModule.getAppLicenseKey());
		}

		return registrationStatus;
	}

	/**
	 * Black text on the registered background and white on every other status background.
	 */
	private int getRegistrationStatusTextColor(final AppRegistrationStatus registrationStatus) {
		final int color;
		switch (registrationStatus) {
			case APP_WAS_REGISTERED:
				color = Color.BLACK;
				break;

			default:
				color = Color.WHITE;
				break;
		}

		return color;
	}

	/**
	 * DEVICE_TIME_WAS_SET_BACK reuses the expired background, and an upgraded license uses the
	 * not-registered one; unlisted statuses get black behind the white text.
	 */
	@SuppressWarnings("deprecation")
	private int getRegistrationStatusBackColor(final AppRegistrationStatus registrationStatus) {
		final int color;
		final Resources res = getResources();
		switch (registrationStatus) {
			case APP_WAS_REGISTERED:
				color = res.getColor(R.color.applicenseclient_registrationstatus_app_was_registered_bg);
				break;

			case NO_LICENSE_KEY:
				color = res.getColor(R.color.applicenseclient_registrationstatus_no_license_key_bg);
				break;

			case LICENSE_WAS_UPGRADED:
			case APP_WAS_NOT_REGISTERED:
				color = res.getColor(R.color.applicenseclient_registrationstatus_app_was_not_registered_bg);
				break;

			case UNLOCKING_KEY_IS_NOT_VALID:
				color = res.getColor(R.color.applicenseclient_registrationstatus_unlocking_key_is_not_valid_bg);
				break;

			case APP_LICENSE_WAS_EXPIRED:
				color = res.getColor(R.color.applicenseclient_registrationstatus_app_license_was_expired_bg);
				break;

			case DEVICE_TIME_WAS_SET_BACK:
				color = res.getColor(R.color.applicenseclient_registrationstatus_app_license_was_expired_bg);
				break;

			case WRONG_DATETIME:
				color = res.getColor(R.color.applicenseclient_registrationstatus_app_wrong_time_gb);
				break;

			default:
				color = Color.BLACK;
				break;
		}

		return color;
	}

	/**
	 * An upgraded license shows the not-registered message; any status not listed yields 0.
	 */
	private int getRegistrationStatusString(final AppRegistrationStatus registrationStatus) {
		final int messageResId;
		switch (registrationStatus) {
			case APP_WAS_REGISTERED:
				messageResId = R.string.applicenseclient_registrationstatus_app_was_registered;
				break;

			case NO_LICENSE_KEY:
				messageResId = R.string.applicenseclient_registrationstatus_no_license_key;
				break;

			case LICENSE_WAS_UPGRADED:
			case APP_WAS_NOT_REGISTERED:
				messageResId = R.string.applicenseclient_registrationstatus_app_was_not_registered;
				break;

			case UNLOCKING_KEY_IS_NOT_VALID:
				messageResId = R.string.applicenseclient_registrationstatus_unlocking_key_is_not_valid;
				break;

			case APP_LICENSE_WAS_EXPIRED:
				messageResId = R.string.applicenseclient_registrationstatus_app_license_was_expired;
				break;

			case DEVICE_TIME_WAS_SET_BACK:
				messageResId = R.string.applicenseclient_registrationstatus_device_time_was_set_back;
				break;

			case WRONG_DATETIME:
				messageResId = R.string.applicenseclient_registrationstatus_wrong_datetime;
				break;

			case UNKNOWN:
				messageResId = R.string.applicenseclient_registrationstatus_unknown;
				break;

			default:
				messageResId = 0;
		}

		return messageResId;
	}

	/**
	 * Moves the whole task to the background; the activity is not finished here.
	 */
	private void finishAndKillProcess() {
		moveTaskToBack(true);
	}

	/**
	 * Only exactly 1 takes the singular word; 0, as for a past date, takes the plural, e.g. "0 "
	 * plus the many-days string.
	 */
	private String formatExpirationDays(int days) {
		return new StringBuilder().append(days).append(' ').
				append(days == 1 ? getString(R.string.one_day) : getString(R.string.many_days)).toString();
	}

	/**
	 * Persists the acceptance first, then gives both register buttons the enabled or disabled
	 * color. The buttons stay clickable; their click handlers check the box again and show a hint
	 * if it is unchecked.
	 */
	@Override
	public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {
		final AppLicenseRegistrationModule appModule = AppLicenseRegistrationModule.getInstance();
		appModule.setWasEulaAccepted(isChecked);

		if( ((CheckBox) v).isChecked() ) {
			registerFullLicenseButton.setBackgroundResource(R.color.applicenseclient_registration_button);
			registerDemoLicenseButton.setBackgroundResource(R.color.applicenseclient_registration_button);
		}
		else {
			registerFullLicenseButton.setBackgroundResource(R.color.applicenseclient_registration_button_disable);
			registerDemoLicenseButton.setBackgroundResource(R.color.applicenseclient_registration_button_disable);
		}
	}

	/**
	 * One listener serves the change, cancel and save buttons, dispatching on the clicked view's
	 * id.
	 */
	private final OnClickListener licenseKeyButtonOnClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.applicenseclient_applicense_license_key_change) {
				startLicenseKeyEdition();
			}
			else if (v.getId() == R.id.applicenseclient_applicense_license_key_cancel) {
				stopLicenseKeyEdition(false);
			}
			else if (v.getId() == R.id.applicenseclient_applicense_license_key_save) {
				stopLicenseKeyEdition(true);
			}
		}
	};

	/**
	 * With the EULA accepted, the full-license button only switches to the key and status layout
	 * so a key can be entered; no request is sent until the register button is used.
	 */
	private final OnClickListener registerLicenseOnClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			if(eulaCheckBox.isChecked()) {
				registrationMode = true;
				setControls(true);
			}
			else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.applicenseclient_eula_accept),
						Toast.LENGTH_LONG
				).show();
			}
		}
	};

	/**
	 * With the EULA accepted, the demo button goes straight to the registration confirmation
	 * dialog, which sends the request on agreement.
	 */
	private final OnClickListener registerDemoLicenseOnClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			if(eulaCheckBox.isChecked()) {
				showRegisterLicenseDialog();
			}
			else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.applicenseclient_eula_accept),
						Toast.LENGTH_LONG
				).show();
			}
		}
	};

	/**
	 * Static so it holds no implicit reference to an activity; the only link is the field set by
	 * bindTo, which the activity rebinds across configuration changes.
	 */
	private static class RegisterLicenseAsyncTask extends AsyncTask<Void, Void, AppRegisterLicenseOutput> {

		private AppLicenseActivity appLicenseActivity = null;
		/**
		 * Kept after completion so a new activity instance can replay it when the task is marked
		 * stopped.
		 */
		private AppRegisterLicenseOutput result = null;
		private boolean stopped = false;

		/**
		 * Passing null detaches the task; its result is then stored but delivered to no activity.
		 */
		public void bindTo(final AppLicenseActivity appLicenseActivity) {
			this.appLicenseActivity = appLicenseActivity;
		}

		@Override
		protected AppRegisterLicenseOutput doInBackground(Void... params) {
			// Runs on a background thread and returns whatever the module's registerLicense
			// produces.
			return AppLicenseRegistrationModule.getInstance().registerLicense();
		}

		@Override
		protected void onCancelled() {
			stopped = true;
			setResult(null);
		}

		@Override
		protected void onPostExecute(AppRegisterLicenseOutput result) {
			setResult(result);
		}

		/**
		 * Runs on the main thread, as AsyncTask calls onPostExecute and onCancelled there, so the
		 * bound activity can update its views directly.
		 */
		private void setResult(final AppRegisterLicenseOutput result) {
			this.result = result;
			if (appLicenseActivity != null) {
				appLicenseActivity.handleLicenseRegisterResult(result);
			}
		}
	}
}
