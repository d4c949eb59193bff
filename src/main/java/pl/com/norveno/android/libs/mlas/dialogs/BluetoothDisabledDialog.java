package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Tells that Bluetooth is off while the rangefinder needs it; "turn on" switches the adapter on
 * and the rangefinder component, which watches the adapter state, reconnects when it is on.
 */
public class BluetoothDisabledDialog extends DialogFragment
{
  public static final String TAG = BluetoothDisabledDialog.class.getSimpleName();

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setIcon(R.drawable.ic_action_bluetooth)
        .setTitle(R.string.Bluetoothstring)
        .setMessage(R.string.dialog_disabled_bluetooth)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.bluetooth_turn_on, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null)
            {
              Toast.makeText(getActivity(), R.string.lack_of_bluetooth_hardware, Toast.LENGTH_SHORT).show();
            }
            else
            {
              adapter.enable();
            }
          }
        });
    return builder.create();
  }
}
