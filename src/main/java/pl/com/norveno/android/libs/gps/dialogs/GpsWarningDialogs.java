/*
 * Shows a warning that GPS or Bluetooth is switched off and offers to turn it on. setDialogType
 * must be called before the dialog is created, because onCreateDialog reads dialogContent; the
 * type is also saved in the state bundle and restored from it. The button listeners are attached
 * in an OnShowListener so that the positive button can act without closing the dialog. For
 * Bluetooth, a state-change receiver, a progress dialog and adapter.enable() run together, and the
 * receiver closes both dialogs once the radio reports STATE_ON. onStop unregisters the receiver
 * and notifies the feedback listener.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import pl.com.norveno.android.libs.gps.R;

public class GpsWarningDialogs extends DialogFragment {

  public static final String TAG = GpsWarningDialogs.class.getSimpleName();
  private final static String INSTANCE_WARNING_TYPE_KEY = "WarningType"; 
  
  public static class WarningType {
    public static final int DISABLED_GPS = 0;
    public static final int DISABLED_BLUETOOTH = 1;
  }
  
  /**
   * Holds the string resources picked by setDialogType, and the warning type that is saved with
   * the instance state.
   */
  private class DialogContent {
    
    private int messageResource;
    private int positiveButtonResource;
    private int negativeButtonResource;
    private int warningType;
    
    public DialogContent(int messageResource, int postiveButtonResource, int negativeButtonResource, int messageType) {
      this.messageResource = messageResource;
      this.positiveButtonResource = postiveButtonResource;
      this.negativeButtonResource = negativeButtonResource;
      this.warningType = messageType;
    }
    
    public int getMessage() {
      return messageResource;
    }
    
    public int getPositiveButton() {
      return positiveButtonResource;
    }
    
    public int getNegativeButton() {
      return negativeButtonResource;
    }
    
    public int getWarningType() {
      return warningType;
    }
  }
  
  /**
   * Tracks whether mReceiver is registered, so that onStop unregisters it only once and only after
   * startBluetooth.
   */
  private boolean receiverRegistered = false;
  private DialogContent dialogContent;
  private GpsComponentConfigDialogFeedback dialogFeedback;
  private BluetoothAdapter bluetoothAdapter;
  /**
   * Non-null only while the "starting Bluetooth" dialog from showBluetoothStartupDialog exists;
   * the receiver checks this field before closing the dialogs.
   */
  private AlertDialog bluetootStartUpDialog;
  
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        // A missing extra gives -1, which matches no case and is ignored.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (state) {
          case BluetoothAdapter.STATE_ON:
            if(bluetootStartUpDialog != null && bluetootStartUpDialog.isShowing()) {
              bluetootStartUpDialog.dismiss();
              bluetootStartUpDialog = null;
              // The state-loss variant is used because the broadcast can arrive after the
              // fragment's state has been saved.
              dismissAllowingStateLoss();
            }
            break;
        }
      }
    }
  };

  /**
   * Any value other than DISABLED_GPS selects the Bluetooth strings. For example, type 1 gives
   * dialog_disabled_bluetooth with bluetooth_turn_on, and type 0 gives dialog_disabled_GPS with
   * dialog_enable_internal_GPS. The negative button is always cancel.
   */
  public void setDialogType(int type) {
    dialogContent = new DialogContent(
        type == WarningType.DISABLED_GPS ? R.string.dialog_disabled_GPS : R.string.dialog_disabled_bluetooth, 
        type == WarningType.DISABLED_GPS ? R.string.dialog_enable_internal_GPS : R.string.bluetooth_turn_on, 
        R.string.cancel, type);
  }
  
  public void setDialogFeedback(GpsComponentConfigDialogFeedback dialogFeedback) {
    this.dialogFeedback = dialogFeedback;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Restores the type after recreation, because dialogContent is not kept across it.
    if (savedInstanceState != null) {
      setDialogType(savedInstanceState.getInt(INSTANCE_WARNING_TYPE_KEY));
    }
    
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    
    // With no Bluetooth hardware the toast is shown now, and the OnShowListener below closes the
    // dialog as soon as it appears.
    if (dialogContent.getWarningType() == WarningType.DISABLED_BLUETOOTH && bluetoothAdapter == null) {
        showNoBluetoothMessage();
    }
    
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The null listeners are replaced in onShow; the buttons are registered here only so that they
    // exist.
    builder.setMessage(dialogContent.getMessage())
        .setPositiveButton(dialogContent.getPositiveButton(), null)
        .setNegativeButton(dialogContent.getNegativeButton(), null);
    
    if (dialogContent.getWarningType() == WarningType.DISABLED_BLUETOOTH) {
      builder.setIcon(R.drawable.ic_action_bluetooth);
      builder.setTitle(R.string.Bluetoothstring);    
    }
    else if (dialogContent.getWarningType() == WarningType.DISABLED_GPS) {
      builder.setIcon(R.drawable.ic_action_location_off);
      builder.setTitle(R.string.GPSstring);   
    }
      
    final AlertDialog dialog = builder.create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

      @Override
      public void onShow(DialogInterface d) {

        final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            
            if (dialogContent.getWarningType() == WarningType.DISABLED_GPS) {
              getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
              // GPS is turned on in system settings, so the warning closes as soon as the settings
              // screen opens.
              dismissAllowingStateLoss();
            }
            else if (dialogContent.getWarningType() == WarningType.DISABLED_BLUETOOTH) {
              
              if(bluetoothAdapter != null) {
                // The warning stays open here; it is closed by mReceiver once Bluetooth reports
                // STATE_ON.
                startBluetooth();
              } else {
                showNoBluetoothMessage();
              }
            }
          }
        });

        final Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negative.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            GpsWarningDialogs.this.getDialog().dismiss();
          }
        });
        
        if (dialogContent.getWarningType() == WarningType.DISABLED_BLUETOOTH && bluetoothAdapter == null) {
          dialog.dismiss();
        }
      }
    });

    return dialog;
  }

  private void showNoBluetoothMessage() {
    Toast.makeText(getActivity(), R.string.lack_of_bluetooth_hardware, Toast.LENGTH_LONG).show();
  }
  
  /**
   * The receiver is registered before enable() is called, so a quick STATE_ON broadcast is not
   * missed. The startup dialog also has to exist before that broadcast arrives, or the receiver
   * finds nothing to close.
   */
  private void startBluetooth() {
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    getActivity().registerReceiver(mReceiver, filter);
    receiverRegistered = true;
    showBluetoothStartupDialog();
    bluetoothAdapter.enable();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    
    putDialogContentToBundle(dialogContent, outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop() {
    // Only unregister after startBluetooth has run, since unregistering a receiver that was never
    // registered throws.
    if (receiverRegistered) {
      getActivity().unregisterReceiver(mReceiver);
      receiverRegistered = false;
    }
    // The listener is also notified when the startup dialog is dismissed, so one Bluetooth attempt
    // can notify it twice.
    if(dialogFeedback != null) {
      dialogFeedback.onDismissConfigDialog();
    }
    super.onStop();
  }

  private void putDialogContentToBundle(DialogContent dialogContent, Bundle outState) {

    // Only the warning type is saved; onCreateDialog rebuilds the resources from it.
    if (outState != null && dialogContent != null) {
      outState.putInt(INSTANCE_WARNING_TYPE_KEY, dialogContent.getWarningType());
    }
  }
  
  private void showBluetoothStartupDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.bluetooth_startup_dialog);
    bluetootStartUpDialog = builder.create();
    bluetootStartUpDialog.setTitle(R.string.Bluetoothstring);
    bluetootStartUpDialog.setIcon(R.drawable.ic_action_bluetooth);
    // Cancelling this dialog does not stop adapter.enable(); it only notifies the listener through
    // the dismiss callback below.
    bluetootStartUpDialog.setCancelable(true);
    bluetootStartUpDialog.setCanceledOnTouchOutside(true);
    bluetootStartUpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      
      @Override
      public void onDismiss(DialogInterface dialog) {
        if(dialogFeedback != null) {
          dialogFeedback.onDismissConfigDialog();
        }
      }
    });
    bluetootStartUpDialog.show();
  }
}
