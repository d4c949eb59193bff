/*
 * Dialog fragment asking to switch Bluetooth on for the rangefinder. The positive button hands the
 * request to the system's enable screen, or shows a toast when the device has no Bluetooth. The
 * negative button makes the rangefinder component stop waiting.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Tells that Bluetooth is off while the rangefinder needs it; "turn on" asks the system to enable
 * it, cancel stops waiting for the rangefinder.
 */
public class BluetoothDisabledDialog extends DialogFragment {

	public static final String TAG = BluetoothDisabledDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_action_bluetooth)
				.setTitle(R.string.Bluetoothstring)
				.setMessage(R.string.dialog_disabled_bluetooth)
				.setPositiveButton(R.string.bluetooth_turn_on, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No default adapter means there is no Bluetooth hardware, so there is
						// nothing to enable.
						if (BluetoothAdapter.getDefaultAdapter() == null) {
							Toast.makeText(getActivity(), R.string.lack_of_bluetooth_hardware, Toast.LENGTH_LONG).show();
						} else {
							// Started without asking for a result, so this dialog never learns
							// whether the user agreed.
							startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MapComponent.getInstance().getRangefinderComponent().cancelWaiting();
					}
				})
				.create();
	}
}
