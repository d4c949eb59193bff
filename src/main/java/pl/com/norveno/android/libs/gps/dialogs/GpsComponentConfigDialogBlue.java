/*
 * Dialog fragment that lets the user pick a Bluetooth device and saves its address in
 * GpsProperties. Once the dialog is shown it checks that Bluetooth exists and is enabled. If so,
 * it lists bonded devices, starts discovery, and adds unbonded devices reported to a broadcast
 * receiver. If not, it shows a warning dialog, and when that closes onDismissConfigDialog either
 * retries the search or closes this dialog. Tapping a row stops discovery, stores the address and
 * dismisses. Every dismissal notifies an optional feedback listener.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsComponentConfigDialogBlue extends DialogFragment implements GpsComponentConfigDialogFeedback {

	/**
	 * Backing list shared with bluetoothDevicesAdapter; bonded and discovered devices are appended
	 * here and the adapter is then notified.
	 */
	private List<BluetoothDevice> bluetoothDevices;
	private BluetoothDevicesAdapter bluetoothDevicesAdapter;

	private ListView listOfBluetoothDevices;

	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Set when startBluetoothSearch registers mReceiver. onStop unregisters only if it is set,
	 * then clears it, because unregistering a receiver that is not registered throws.
	 */
	private boolean receiverRegistered = false;
	
	private ProgressBar bluetoothSearchProgress;
	private TextView bluetoothSearchText;

	/**
	 * Optional listener told when this dialog is dismissed; it may stay null.
	 */
	private GpsComponentConfigDialogFeedback feedback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.bluetooth_device_browser, null);

		bluetoothSearchProgress = (ProgressBar) view.findViewById(R.id.gps_settings_searchProgress);
		bluetoothSearchText = (TextView) view.findViewById(R.id.gps_settings_searchText);

		listOfBluetoothDevices = (ListView) view.findViewById(R.id.gps_settings_bluetoothDiscoverList);
		listOfBluetoothDevices.setOnItemClickListener(mDeviceClickListener);

		bluetoothDevices = new ArrayList<BluetoothDevice>();
		bluetoothDevicesAdapter = new BluetoothDevicesAdapter(bluetoothDevices);
		// Pre-selects the saved address so its row is highlighted. GpsProperties.initInstance must
		// have run first, since getInstance returns null until then.
		bluetoothDevicesAdapter.setSelectedAddress(getBluetoothAddressFromPrefs());
		listOfBluetoothDevices.setAdapter(bluetoothDevicesAdapter);
		// Null on hardware without Bluetooth; the search starts only after checkIfEnabled has
		// confirmed an enabled adapter.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		

	    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.pick_bluetoothe_device)
	        .setView(view)
	        .setNeutralButton(R.string.cancel, null);

	    AlertDialog dialog=builder.create();
	    
	    // The availability check and search start only once the dialog is on screen, not while it
	    // is being built.
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				if (checkIfEnabled()) startBluetoothSearch();
			}
		});
        // Touching outside cancels the dialog, so onCancel runs and then onDismiss.
        dialog.setCanceledOnTouchOutside(true);
        
	    return dialog;
	}

	public void setGpsComponentConfigDialogFeedback(GpsComponentConfigDialogFeedback feedback) {
		this.feedback = feedback;
	}
	
	private void makeProgressVisible() {
		bluetoothSearchProgress.setVisibility(View.VISIBLE);
		bluetoothSearchText.setVisibility(View.VISIBLE);
	}

	/**
	 * Stored under the gpsBluetoohtAddress key; putPreference commits synchronously.
	 */
	private void setBluetoothAddresInPrefs(String address) {
		GpsProperties.getInstance().putPreference(GpsProperties.GpsPropertiesKey.gpsBluetoohtAddress, address);
	}
	
	/**
	 * Returns empty string if there is no address saved.
	 */
	private String getBluetoothAddressFromPrefs() {
		// An empty result matches no device address, so no row is highlighted.
		return GpsProperties.getInstance().getPreference(GpsProperties.GpsPropertiesKey.gpsBluetoohtAddress);
	}
	
	/**
	 * Looks up the default adapter on each call; true only when one exists and is enabled.
	 */
	private boolean isBluetoothAvailable() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) return true; // device supports, bluetooth and it's on
		
		return false;
	}

	/**
	 * Shows progress, registers mReceiver, adds all bonded devices, then starts discovery. Bonded
	 * devices seen again during discovery are skipped by the receiver's bond-state check.
	 */
	private void startBluetoothSearch() {
		makeProgressVisible();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered twice, once per filter, to get both found-device and
		// discovery-finished broadcasts.
		getActivity().registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		getActivity().registerReceiver(mReceiver, filter);
		receiverRegistered = true;

		// With no bonded devices nothing is added here and the list fills only from discovery.
		if (pairedDevices.size() > 0) {

			for (BluetoothDevice device : pairedDevices) {
				bluetoothDevices.add(device);
				bluetoothDevicesAdapter.notifyDataSetChanged();
			}
		}
		doDiscovery();
	}
	

	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops a scan still running when the user cancels.
		cancelDiscovery();
		super.onCancel(dialog);
	}

	/**
	 * On dismiss discovery is cancelled and the feedback listener is notified.
	 * @see {@link android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)}
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs for every way the dialog closes, including a row tap and the button.
		cancelDiscovery();
		if (feedback != null) { 
			feedback.onDismissConfigDialog();
		}
		super.onDismiss(dialog);
	}

	private void cancelDiscovery() {
		// Guards against a null adapter, and cancels only while a scan is actually running.
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	@Override
	public void onStop() {

		// The receiver's lifetime follows fragment visibility; the scan itself is stopped in
		// onCancel and onDismiss.
		if (receiverRegistered) {
			getActivity().unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}
		super.onStop();
	}

	private void doDiscovery() {
		// Cancelling first makes startDiscovery begin a fresh scan instead of overlapping a
		// running one.
		cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}

	/**
	 * On a row tap, discovery stops first, then the address is saved, then the dialog is dismissed
	 * (notifying feedback via onDismiss), and finally a toast names the picked device.
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			bluetoothAdapter.cancelDiscovery();

			TextView deviceName = (TextView) view.findViewById(R.id.bluetooth_device_deviceName);
			TextView deviceAddress = (TextView) view.findViewById(R.id.bluetooth_device_deviceAddress);

			// The address comes from the row's text view, which getView filled from
			// BluetoothDevice.getAddress.
			setBluetoothAddresInPrefs(deviceAddress.getText().toString());
			GpsComponentConfigDialogBlue.this.getDialog().dismiss();

			Toast.makeText(getActivity(), String.format("%s", getString(R.string.picked_prefix, deviceName.getText().toString())),
					Toast.LENGTH_SHORT).show();
		}
	};

	private boolean checkIfEnabled() {

		if (!isBluetoothAvailable()) {
			showNoBluetoothDialog();
			return false;
		}
		
		return true;
	}

	private void showNoBluetoothDialog(){
		
		//create dialog
		GpsWarningDialogs warningDialog = new GpsWarningDialogs();
			
		warningDialog.setDialogType(1);
		// This fragment receives the warning's dismissal through onDismissConfigDialog.
		warningDialog.setDialogFeedback(this);

		//show dialog
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		Fragment dlgFragment = fm.findFragmentByTag(GpsWarningDialogs.TAG);

		// Removes any earlier warning with the same tag so only one is ever shown.
		if(dlgFragment != null){
			trans.remove(dlgFragment);
		}
		
		trans.add(warningDialog, GpsWarningDialogs.TAG);
		// Allowing state loss avoids an exception if the activity has already saved its state.
		trans.commitAllowingStateLoss();
		
	}

	@Override
	public void onDismissConfigDialog() {
		// Runs when the warning closes. If the user enabled Bluetooth meanwhile, the search
		// starts; otherwise this dialog closes too.
		if (isBluetoothAvailable()) startBluetoothSearch();
		else this.dismissAllowingStateLoss();
	}
	
	/**
	 * Renders each device's name and address, and highlights the row whose address equals the
	 * saved one.
	 */
	private class BluetoothDevicesAdapter extends BaseAdapter {
		private List<BluetoothDevice> bluetoothDevices;
		
		/**
		 * Background of the most recently inflated row, kept so recycled rows that are not
		 * selected can get it back.
		 */
		private Drawable originalBackground;
		private LayoutInflater mInflater;
		private String selectedAddress;
	
		public BluetoothDevicesAdapter(List<BluetoothDevice> bluetoothDevices) {
			this.bluetoothDevices = bluetoothDevices;
			mInflater = (LayoutInflater) GpsComponentConfigDialogBlue.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		public void setSelectedAddress(String selectedAddress) {
			this.selectedAddress = selectedAddress;
		}

		public int getCount() {
			return this.bluetoothDevices.size();
		}
	
		public Object getItem(int position) {
			return this.bluetoothDevices.get(position);
		}
	
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public View getView(int position, View convertView, ViewGroup parent) {
	
			ViewHolder holder;
	
			// A fresh row gets the highlight only when it is selected, leaving its default
			// background otherwise.
			if (convertView == null) {
				holder = new ViewHolder();
	
				convertView = mInflater.inflate(R.layout.bluetooth_device_row2, null);
				originalBackground = convertView.getBackground();
				holder.deviceNameText = (TextView) convertView.findViewById(R.id.bluetooth_device_deviceName);
				holder.deviceAddressText = (TextView) convertView.findViewById(R.id.bluetooth_device_deviceAddress);
	
				holder.deviceNameText.setText(this.bluetoothDevices.get(position).getName());
				holder.deviceAddressText.setText(this.bluetoothDevices.get(position).getAddress());
				if (this.bluetoothDevices.get(position).getAddress().equals(selectedAddress)) {
					// setBackground exists from Jelly Bean; older versions fall back to
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
					} else {
						convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_background_colordrawable));
					}
				}
				convertView.setTag(holder);
			} else {
				// A recycled row may still carry the highlight from a previous position, so its
				// background is always reset below.
				holder = (ViewHolder) convertView.getTag();
	
				holder.deviceNameText.setText(this.bluetoothDevices.get(position).getName());
				holder.deviceAddressText.setText(this.bluetoothDevices.get(position).getAddress());
	
				if (this.bluetoothDevices.get(position).getAddress().equals(selectedAddress)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
					} else {
						convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_background_colordrawable));
					}
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						convertView.setBackground(originalBackground);
					} else {
						convertView.setBackgroundDrawable(originalBackground);
					}
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Caches a row's two text views in its tag so reused rows skip findViewById.
	 */
	public static class ViewHolder {

		public TextView deviceNameText;
		public TextView deviceAddressText;
	}
	
	/** The BroadcastReceiver that listens for discovered devices and hides the search progress when discovery is finished */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// The found device is carried in EXTRA_DEVICE.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Bonded devices are skipped because startBluetoothSearch has already listed them.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					bluetoothDevices.add(device);
					bluetoothDevicesAdapter.notifyDataSetChanged();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Only the progress views are hidden; the devices found stay listed and
				// selectable.
				bluetoothSearchProgress.setVisibility(View.GONE);
				bluetoothSearchText.setVisibility(View.GONE);
			}
		}
	};
}
