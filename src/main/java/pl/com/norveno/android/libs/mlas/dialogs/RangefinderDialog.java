/*
 * Lets the user pick a Bluetooth device as the rangefinder and stores its address in the app
 * properties. Creating the dialog fills one list first with bonded devices, then starts discovery.
 * A broadcast receiver adds newly found unbonded devices and hides the searching indicator when
 * discovery ends. Each addition goes through the UI thread into the list shared with the adapter,
 * which highlights the row whose address matches the stored one. Tapping a row cancels discovery,
 * saves the address, closes the dialog and shows a toast, while cancel, dismiss and onStop stop
 * discovery or unregister the receiver.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public class RangefinderDialog extends SherlockDialogFragment {
	private ListView devicesListView;
	private ProgressBar bSearchProgress;
	private TextView bSearchText;
	private List<BluetoothDevice> bluetoothDevices;
	private BluetoothDevicesAdapter bluetoothDevicesAdapter;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Guards onStop so the receiver is unregistered only after startBluetoothSearch registered it,
	 * and only once.
	 */
	private boolean receiverRegistered = false;

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position,
				long id) {

			// Stops the scan before the choice is acted on, since the dialog is about to close.
			bluetoothAdapter.cancelDiscovery();

			// Name and address are read from the row's text views, so they are the values getView
			// last bound to this row.
			TextView deviceName = (TextView) v
					.findViewById(R.id.bluetooth_device_deviceName);
			TextView deviceAddress = (TextView) v
					.findViewById(R.id.bluetooth_device_deviceAddress);
			addAddressToPrefs(deviceAddress.getText().toString());
			getDialog().dismiss();
			// The toast text is the picked_prefix string formatted with the device name; the outer
			// "%s" format returns it unchanged.
			Toast.makeText(
					getActivity(),
					String.format("%s",
							getString(R.string.picked_prefix,
									deviceName.getText().toString())),
					Toast.LENGTH_SHORT).show();

		}
	};

	/**
	 * Wraps the same list instance the dialog fills, so devices appended by addItemToAdapter
	 * appear after notifyDataSetChanged.
	 */
	private class BluetoothDevicesAdapter extends BaseAdapter {
		private List<BluetoothDevice> bluetoothDevices;
		/**
		 * Stored rangefinder address; a row whose device address equals it gets the selected
		 * background. If it is null, equals never matches and no row is highlighted.
		 */
		private String selectedAddress;
		/**
		 * Background of the most recently inflated row, put back on recycled rows that are not
		 * selected.
		 */
		private Drawable originalBackground;

		private LayoutInflater mInflater;

		public BluetoothDevicesAdapter(List<BluetoothDevice> bluetoothDevices) {
			this.bluetoothDevices = bluetoothDevices;
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setSelectedAddress(String selectedAddress) {
			this.selectedAddress = selectedAddress;
		}

		@Override
		public int getCount() {
			return bluetoothDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return bluetoothDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New row: remember its default background before any highlighting, then bind the
			// texts and highlight it if selected.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bluetooth_device_row2,
						null);
				originalBackground = convertView.getBackground();
				holder.deviceNameText = (TextView) convertView
						.findViewById(R.id.bluetooth_device_deviceName);
				holder.deviceAddressText = (TextView) convertView
						.findViewById(R.id.bluetooth_device_deviceAddress);

				holder.deviceNameText.setText(bluetoothDevices.get(position)
						.getName());
				holder.deviceAddressText.setText(bluetoothDevices.get(position)
						.getAddress());
				if (bluetoothDevices.get(position).getAddress()
						.equals(selectedAddress)) {
					// setBackground exists from API 16; older releases only have
					// setBackgroundDrawable.
					if (android.os.Build.VERSION.SDK_INT >= 16) {
						convertView
								.setBackground(getResources()
										.getDrawable(
												R.drawable.selected_background_colordrawable));
					} else {
						convertView
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.selected_background_colordrawable));
					}
				}
				convertView.setTag(holder);
			} else {
				// Recycled row: the background is set in both branches because the view may still
				// carry the highlight of the device it showed before.
				holder = (ViewHolder) convertView.getTag();
				holder.deviceNameText.setText(bluetoothDevices.get(position)
						.getName());
				holder.deviceAddressText.setText(bluetoothDevices.get(position)
						.getAddress());
				if (bluetoothDevices.get(position).getAddress()
						.equals(selectedAddress)) {
					if (android.os.Build.VERSION.SDK_INT >= 16) {
						convertView
								.setBackground(getResources()
										.getDrawable(
												R.drawable.selected_background_colordrawable));
					} else {
						convertView
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.selected_background_colordrawable));
					}
				} else {
					if (android.os.Build.VERSION.SDK_INT >= 16) {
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
	 * Holds a row's two text views in the view tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView deviceNameText;
		public TextView deviceAddressText;
	}

	/**
	 * Builds the dialog and starts the search at once, so the list fills while the dialog is
	 * shown; the neutral button has no listener and only closes it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.rangefinder_settings, null);

		builder.setTitle(getString(R.string.layerMeasurementTool_settings_rangefinder));
		builder.setNeutralButton(R.string.close, null);

		devicesListView = (ListView) view
				.findViewById(R.id.rangefinder_settings_bluetoothList);

		devicesListView.setOnItemClickListener(mDeviceClickListener);

		bSearchProgress = (ProgressBar) view
				.findViewById(R.id.rangefinder_settings_searchProgress);
		bSearchText = (TextView) view
				.findViewById(R.id.rangefinder_settings_searchText);

		bluetoothDevices = new ArrayList<BluetoothDevice>();
		bluetoothDevicesAdapter = new BluetoothDevicesAdapter(bluetoothDevices);
		// The stored address is set before the adapter is attached, so the first rows drawn can
		// already be highlighted.
		bluetoothDevicesAdapter.setSelectedAddress(getAddressFromPrefs());
		devicesListView.setAdapter(bluetoothDevicesAdapter);

		startBluetoothSearch();

		builder.setView(view);
		
		AlertDialog dialog = builder.create();
		// Touching outside cancels the dialog, and onCancel then stops discovery.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Null until startBluetoothSearch has run.
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		super.onDismiss(dialog);
	}

	/**
	 * Unregisters the receiver registered by startBluetoothSearch; resetting the flag keeps a
	 * later onStop from unregistering it again.
	 */
	@Override
	public void onStop() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}
		super.onStop();
	}

	/**
	 * Shows the searching indicator, lists bonded devices, then starts discovery. The receiver is
	 * registered before discovery starts, so no found-device broadcast can come before it is
	 * listening.
	 */
	private void startBluetoothSearch() {
		setSearchingGui(true);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter
				.getBondedDevices();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

		getActivity().registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		// One receiver is registered under two filters; onReceive tells the actions apart.
		getActivity().registerReceiver(mReceiver, filter);
		receiverRegistered = true;

		if (pairedDevices.size() > 0) {
			for (BluetoothDevice btDevice : pairedDevices) {
				addItemToAdapter(btDevice);
			}
		}
		doDiscovery();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// filter paired devices don't show same device twice
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					addItemToAdapter(device);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The end of discovery only hides the indicator; the devices already listed stay.
				setSearchingGui(false);
			}
		}
	};

	private void addAddressToPrefs(String address) {
		AppProperties.getInstance().setMeasurementToolLastRangeFinderAddress(address);
	}

	private String getAddressFromPrefs() {
		return AppProperties.getInstance().getmeasurementToolLastRangeFinderAddress();
	}

	private void setSearchingGui(boolean isSearching) {
		if (isSearching) {
			bSearchProgress.setVisibility(View.VISIBLE);
			bSearchText.setVisibility(View.VISIBLE);
		} else {
			bSearchProgress.setVisibility(View.GONE);
			bSearchText.setVisibility(View.GONE);
		}
	}

	private void doDiscovery() {
		// Any scan already running is cancelled first, so startDiscovery begins a new one.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
	}

	private void addItemToAdapter(BluetoothDevice device) {
		// The list change and notifyDataSetChanged are posted together to the UI thread, which
		// draws the list, whichever thread the call comes from.
		getActivity().runOnUiThread(new RunnableWithParam<BluetoothDevice>(
				device) {

			public void run() {
				bluetoothDevices.add(getParam());
				bluetoothDevicesAdapter.notifyDataSetChanged();
			}
		});

	}
}
