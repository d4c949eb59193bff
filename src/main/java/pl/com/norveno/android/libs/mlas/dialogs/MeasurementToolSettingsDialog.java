/*
 * Builds a settings menu for the measurement tool out of AlertDialogs. showDialog lists six
 * options, and each option opens a sub-dialog that edits either state held in this object or
 * AppProperties directly. Every sub-dialog's dismiss runs saveValues and then reopens the main
 * list, unless the PDOP entry is out of range, in which case the PDOP dialog is reopened with an
 * error. The rangefinder option first makes sure Bluetooth is on, registering mReceiver to wait
 * for STATE_ON before showing RangefinderDialog. loadValues fills the panel and notification
 * choices from AppProperties as two string lists, and saveValues writes them back.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.NumberPicker;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public class MeasurementToolSettingsDialog {

	/**
	 * Caches the label and checkbox of one notification row; it is stored as the row view's tag so
	 * a recycled row can reach them without another findViewById.
	 */
	public static class ViewHolder {
		public TextView nameText;
		public CheckBox checkBox;
	}

	/**
	 * Inclusive range that saveValues enforces on PDOP; both bounds are also formatted into the
	 * error message.
	 */
	private static final float MAX_PDOP_VALUE = 100f;
	private static final float MIN_PDOP_VALUE = 1f;
	private final Context context;
	private AppProperties appProperties = null;
	/**
	 * Both pickers are recreated on every showDialog and only get their ranges when their own
	 * sub-dialog opens.
	 */
	private NumberPicker intervalPicker;
	private NumberPicker averagePicker;
	/**
	 * Both lists hold enum constant names (toString of InfoPanels or MeasurementFeedback), not
	 * display labels; sub-dialogs edit them in place and saveValues persists them.
	 */
	private List<String> selectedPanels;
	private List<String> selectedNotifications;
	/**
	 * saveValues may replace this view when it rejects input, so the reopened PDOP dialog shows a
	 * fresh field holding the stored value.
	 */
	private EditText pdopEdit;
	/**
	 * Non-null only from the "turn on" tap until mReceiver sees Bluetooth on; mReceiver opens the
	 * rangefinder only if this is still showing.
	 */
	private AlertDialog bluetootStartUpDialog;
	/**
	 * Tracks mReceiver registration so that the many dismiss paths can call unregisterReciever
	 * without unregistering twice.
	 */
	private boolean receiverRegistered = false;

	public enum InfoPanels {
		COORDINATES_IN_WGS, COORDINATES_IN_PL
	}

	public enum MeasurementFeedback {
		VIBRATE, SOUND
	}

	/**
	 * The input views are not created here, so showDialog must run before any sub-dialog,
	 * saveValues or loadValues.
	 */
	public MeasurementToolSettingsDialog(Context ctx) {
		this.context = ctx;
		appProperties = AppProperties.getInstance();
		this.selectedPanels = new ArrayList<String>();
		this.selectedNotifications = new ArrayList<String>();
	}

	/**
	 * Shared by every sub-dialog. When saveValues rejects the PDOP it has already reopened the
	 * PDOP dialog, so the main list is not shown and the receiver stays registered.
	 */
	private DialogInterface.OnDismissListener subDialogDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (saveValues()) {
				showDialog();
				unregisterReciever();
			}
		}
	};

	/**
	 * A stored -1 is treated as unset: the interval defaults to 3 and the points-to-average count
	 * defaults to 10. Null arrays become empty lists. The arrays are copied into ArrayLists
	 * because Arrays.asList has a fixed size and the later add/remove calls would throw on it.
	 */
	private void loadValues() {
		int averageTime = appProperties.getMeasurementToolGpsIntervalTime();
		int pointsToAverage = appProperties.getMeasurementToolGpsPointsToAverage();
		intervalPicker.setInitValue((averageTime == -1) ? 3 : averageTime);
		averagePicker.setInitValue((pointsToAverage == -1) ? 10 : pointsToAverage);
		pdopEdit.setText(Float.toString(appProperties.getMeasurementToolGpsPdop()));

		String[] visiblePanels = appProperties.getMeasurementToolVisibleInfoPanels();
		if (visiblePanels == null)
			selectedPanels = new ArrayList<>();
		else
			selectedPanels = new ArrayList<>(Arrays.asList(visiblePanels));

		String[] notifications = appProperties.getMeasurementToolNotifications();
		if (notifications == null)
			selectedNotifications = new ArrayList<>();
		else
			selectedNotifications = new ArrayList<>(Arrays.asList(notifications));
	}

	/**
	 * Writes both lists unconditionally and then checks the PDOP text. For example, "2.5" is
	 * stored, while "0.5" (below 1), "abc" (parsed as 0) and "150" (above 100) are rejected. On
	 * rejection the PDOP dialog and an error dialog are shown, and false is returned.
	 */
	private boolean saveValues() {
		boolean success = true;
		appProperties.setMeasurementToolVisibleInfoPanels(selectedPanels.toArray(new String[selectedPanels.size()]));
		appProperties.setMeasurementToolNotifications(selectedNotifications.toArray(new String[selectedNotifications.size()]));

		final String newPdopString = pdopEdit.getText().toString().trim();
		float newPdop = getProperPdop(newPdopString);
		if (newPdop > MAX_PDOP_VALUE || newPdop < MIN_PDOP_VALUE) {
			// The rejected text is discarded, and the reopened PDOP dialog starts from the last
			// stored value in a new field.
			pdopEdit = new EditText(context);
			pdopEdit.setText(Float.toString(appProperties.getMeasurementToolGpsPdop()));
			showPdopDialog();
			String pdopMessage = context.getString(R.string.layerMeasurementTool_settings_gps_pdop_error_message);
			pdopMessage = String.format(pdopMessage, MIN_PDOP_VALUE, MAX_PDOP_VALUE);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(pdopMessage);
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
			success = false;
		} else {
			appProperties.setMeasurementToolGpsPdop(newPdop);
		}
		return success;
	}

	/**
	 * Null, empty and unparsable text all yield 0, which is below MIN_PDOP_VALUE, so saveValues
	 * rejects them instead of storing 0.
	 */
	private float getProperPdop(String newPdopString) {
		float result = 0;
		try {
			result = Float.valueOf((StringUtils.isNullOrEmpty(newPdopString)) ? "0" : newPdopString);
		} catch (NumberFormatException e) {}
		return result;
	}

	/**
	 * Rebuilds the three input views and reloads them from AppProperties each time, so the main
	 * list always reflects the saved state.
	 */
	public void showDialog() {
		intervalPicker = new NumberPicker(context, null);
		averagePicker = new NumberPicker(context, null);
		pdopEdit = new EditText(context);
		loadValues();
		// The order of this array must match the case indices in the click switch below.
		String[] measurementOptions = {
				context.getString(R.string.layerMeasurementTool_settings_rangefinder),
				context.getString(R.string.layerMeasurementTool_settings_panels_title),
				context.getString(R.string.layerMeasurementTool_settings_notifications),
				context.getString(R.string.layerMeasurementTool_settings_averagedGps),
				context.getString(R.string.layerMeasurementTool_settings_intervalGps),
				context.getString(R.string.layerMeasurementTool_settings_gps_pdop) };

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.layerMeasurementTool_settings_description)
				.setNeutralButton(R.string.close, null)
				.setItems(measurementOptions, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							checkBluetoothState();
							break;
						case 1:
							showPanelsDialog();
							break;
						case 2:
							showNotificationsDialog();
							break;
						case 3:
							showAveragedDialog();
							break;
						case 4:
							showIntervalDialog();
							break;
						case 5:
							showPdopDialog();
							break;
						}
					}
				})
				.create();
		// Closing the main list also releases any pending Bluetooth receiver.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				unregisterReciever();
			}
		});
		dialog.show();
	}

	/**
	 * Checked states come from selectedPanels, and each click updates that list immediately;
	 * persistence happens only on dismiss through subDialogDismissListener. The index which maps
	 * into InfoPanels.values(), the same order used to build panelNames.
	 */
	private void showPanelsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		boolean[] selectedItems = new boolean[InfoPanels.values().length];
		InfoPanels[] modes = InfoPanels.values();
		final String[] panelNames = new String[modes.length];
		for (int i = 0; i < modes.length; i++) {
			panelNames[i] = getEnumNameFromResources(modes[i]);
			if (selectedPanels.contains(modes[i].toString()))
				selectedItems[i] = true;
			else
				selectedItems[i] = false;
		}

		builder.setMultiChoiceItems(panelNames, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked)
					selectedPanels.add(InfoPanels.values()[which].toString());
				else {
					if (selectedPanels.contains(InfoPanels.values()[which].toString()))
						selectedPanels.remove(InfoPanels.values()[which].toString());
				}

			}
		});

		builder.setNeutralButton(R.string.close, null);
		builder.setTitle(R.string.layerMeasurementTool_settings_panels_title);
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(subDialogDismissListener);
		alert.show();
	}

	/**
	 * Uses a custom ListView instead of setMultiChoiceItems so that the VIBRATE row can be
	 * disabled and unchecked on devices without a vibrator. Toggles update selectedNotifications,
	 * which is saved on dismiss.
	 */
	private void showNotificationsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// This is a snapshot taken when the dialog opens; rows take their initial checked state
		// from it, not from the live list.
		final boolean[] selectedItems = new boolean[MeasurementFeedback.values().length];
		MeasurementFeedback[] modes = MeasurementFeedback.values();
		final String[] panelNames = new String[modes.length];
		for (int i = 0; i < modes.length; i++) {
			panelNames[i] = (getEnumNameFromResources(modes[i]));
			if (selectedNotifications.contains(modes[i].toString()))
				selectedItems[i] = true;
			else
				selectedItems[i] = false;
		}

		ListView notificationsList = new ListView(context);
		notificationsList.setAdapter(new BaseAdapter() {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (convertView == null) {
					ViewHolder holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.list_item_multiple_choice, null);
					holder.nameText = (TextView) convertView.findViewById(R.id.list_item_multiple_choice_text);
					holder.nameText.setText(panelNames[position]);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.list_item_multiple_choice_checkBox);
					// Keeping the checkbox unfocusable lets a tap elsewhere on the row reach the
					// list's item click listener.
					holder.checkBox.setFocusable(false);
					holder.checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (((CheckBox) v).isChecked()) {
								selectedNotifications.add(MeasurementFeedback.values()[position].toString());
							} else {
								if (selectedNotifications.contains(MeasurementFeedback.values()[position].toString())) {
									selectedNotifications.remove(MeasurementFeedback.values()[position].toString());
								}
							}
						}
					});
					// Enabled unless this row is VIBRATE and the device has no vibrator; a
					// disabled row is forced unchecked.
					if (!(MeasurementFeedback.values()[position].toString().equals(MeasurementFeedback.VIBRATE.toString()) && !hasVibrator())) {
						convertView.setEnabled(true);
						holder.nameText.setEnabled(true);
						holder.checkBox.setEnabled(true);
						holder.checkBox.setChecked(selectedItems[position]);
					} else {
						convertView.setEnabled(false);
						holder.nameText.setEnabled(false);
						holder.checkBox.setEnabled(false);
						holder.checkBox.setChecked(false);
					}
					convertView.setTag(holder);
				} else {
					// For a recycled row, the click listener is replaced so that it captures the
					// new position rather than the position the row was first built for.
					ViewHolder holder = (ViewHolder) convertView.getTag();
					holder.nameText.setText(panelNames[position]);
					holder.checkBox.setFocusable(false);
					holder.checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (((CheckBox) v).isChecked()) {
								selectedNotifications.add(MeasurementFeedback.values()[position].toString());
							} else {
								if (selectedNotifications.contains(MeasurementFeedback.values()[position].toString())) {
									selectedNotifications.remove(MeasurementFeedback.values()[position].toString());
								}
							}
						}
					});
					if (!(MeasurementFeedback.values()[position].toString().equals(MeasurementFeedback.VIBRATE.toString()) && !hasVibrator())) {
						convertView.setEnabled(true);
						holder.nameText.setEnabled(true);
						holder.checkBox.setEnabled(true);
						holder.checkBox.setChecked(selectedItems[position]);
					} else {
						convertView.setEnabled(false);
						holder.nameText.setEnabled(false);
						holder.checkBox.setEnabled(false);
						holder.checkBox.setChecked(false);
					}
				}
				return convertView;
			}

			@Override
			public boolean isEnabled(int position) {
				// Makes the VIBRATE row unclickable without a vibrator, so onItemClick cannot
				// toggle it.
				return MeasurementFeedback.values()[position].toString().equals(MeasurementFeedback.VIBRATE.toString()) ? hasVibrator() : true;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return panelNames[position];
			}

			@Override
			public int getCount() {
				return panelNames.length;
			}
		});

		// A tap on the row flips the checkbox by hand and then syncs the list; arg2 is the row
		// position and indexes MeasurementFeedback.values().
		notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				CheckBox checkBox = (CheckBox) arg1.findViewById(R.id.list_item_multiple_choice_checkBox);
				checkBox.setChecked(!checkBox.isChecked());
				if (checkBox.isChecked())
					selectedNotifications.add(MeasurementFeedback.values()[arg2].toString());
				else {
					if (selectedNotifications.contains(MeasurementFeedback.values()[arg2].toString()))
						selectedNotifications.remove(MeasurementFeedback.values()[arg2].toString());
				}

			}
		});

		builder.setNeutralButton(R.string.close, null);
		builder.setView(notificationsList);
		builder.setTitle(R.string.layerMeasurementTool_settings_notifications);
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(subDialogDismissListener);
		alert.show();
	}

	/**
	 * Vibrator.hasVibrator exists only from API 11 onward, so older devices are assumed to have a
	 * vibrator.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean hasVibrator() {
		boolean hasVibrator;
		if (Build.VERSION.SDK_INT >= 11) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			hasVibrator = vibrator.hasVibrator();
		} else {
			hasVibrator = true;
		}
		return hasVibrator;
	}

	/**
	 * Accepts 2 to 1000 points. Save writes straight to AppProperties rather than going through
	 * saveValues, but dismissing still runs saveValues and reopens the main list.
	 */
	private void showAveragedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		averagePicker.setMaxValue(1000);
		averagePicker.setMinValue(2);
		averagePicker.setManualEditEnabled(true);
		averagePicker.setWrapSelector(true);
		builder.setView(averagePicker);
		builder.setTitle(R.string.layerMeasurementTool_settings_averagedGps_title);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				appProperties.setMeasurementToolGpsPointsToAverage(averagePicker.getPickedValue());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(subDialogDismissListener);
		alert.show();
	}

	/**
	 * Accepts 1 to 99. As with averaging, Save persists directly and the dismiss listener returns
	 * to the main list.
	 */
	private void showIntervalDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		intervalPicker.setMaxValue(99);
		intervalPicker.setMinValue(1);
		intervalPicker.setManualEditEnabled(true);
		intervalPicker.setWrapSelector(true);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				appProperties.setMeasurementToolGpsIntervalTime(intervalPicker.getPickedValue());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setView(intervalPicker);
		builder.setTitle(R.string.layerMeasurementTool_settings_intervalGps_title);
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(subDialogDismissListener);
		alert.show();
	}

	/**
	 * Save has no listener of its own because validation and storage happen in saveValues on
	 * dismiss. Cancel first restores the stored value into the field, so that dismiss saves the
	 * unchanged PDOP.
	 */
	private void showPdopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		pdopEdit.setLayoutParams(params);
		pdopEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setView(pdopEdit);
		builder.setTitle(R.string.layerMeasurementTool_settings_gps_pdop);
		builder.setPositiveButton(R.string.save, null);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pdopEdit.setText(Float.toString(appProperties.getMeasurementToolGpsPdop()));
			}
		});
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(subDialogDismissListener);
		alert.show();
	}

	/**
	 * Has no title and is not cancelled by outside touches; mReceiver dismisses it once Bluetooth
	 * reports STATE_ON.
	 */
	private void showBluetoothStartupDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.bluetooth_startup_dialog);
		bluetootStartUpDialog = builder.create();
		bluetootStartUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bluetootStartUpDialog.setCanceledOnTouchOutside(false);
		bluetootStartUpDialog.show();
	}

	private void unregisterReciever() {
		if (receiverRegistered) {
			context.unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * With no adapter, shows a toast. When Bluetooth is off, asks the user to turn it on. When it
	 * is already on, opens the rangefinder at once.
	 */
	private void checkBluetoothState() {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(context, context.getString(R.string.lack_of_bluetooth_hardware), Toast.LENGTH_LONG).show();
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(R.drawable.ic_action_bluetooth);
				builder.setTitle(context.getString(R.string.bluetooth_hardware));
				builder.setMessage(R.string.dialog_disabled_bluetooth);
				builder.setPositiveButton(R.string.bluetooth_turn_on, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Drops any earlier registration before registering again, which keeps the
						// receiver registered at most once.
						unregisterReciever();
						IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
						context.registerReceiver(mReceiver, filter);
						receiverRegistered = true;
						showBluetoothStartupDialog();
						// Turning the adapter on completes asynchronously; the result arrives in
						// mReceiver as ACTION_STATE_CHANGED.
						mBluetoothAdapter.enable();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			} else {
				showRangefinderDialog();
			}
		}
	}

	/**
	 * Requires the context to be a SherlockFragmentActivity because of this cast. The dismiss
	 * override repeats subDialogDismissListener's save-and-reopen steps, since a DialogFragment
	 * does not take that listener.
	 */
	private void showRangefinderDialog() {
		FragmentManager fm = ((SherlockFragmentActivity) context).getSupportFragmentManager();
		RangefinderDialog dialog = new RangefinderDialog() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (MeasurementToolSettingsDialog.this.saveValues()) {
					MeasurementToolSettingsDialog.this.showDialog();
					MeasurementToolSettingsDialog.this.unregisterReciever();
				}
				super.onDismiss(dialog);
			}
		};
		dialog.show(fm, "dialog");
	}

	/**
	 * Acts only on STATE_ON. The rangefinder opens only if the startup dialog is still showing,
	 * and the receiver unregisters after the first STATE_ON either way.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (state == BluetoothAdapter.STATE_ON) {
					if ((bluetootStartUpDialog != null) && (bluetootStartUpDialog.isShowing())) {
						bluetootStartUpDialog.dismiss();
						bluetootStartUpDialog = null;
						showRangefinderDialog();
					}
					unregisterReciever();
				}
			}
		}
	};

	/**
	 * Falls back to the constant's own name when ResourcesHelper returns no label for it.
	 */
	private String getEnumNameFromResources(Enum<?> enumValue) {
		String enumName = ResourcesHelper.getStringForEnum(context, enumValue);
		if (enumName == null)
			enumName = enumValue.name();
		return enumName;
	}
}
