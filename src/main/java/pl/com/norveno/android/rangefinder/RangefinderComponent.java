/*
 * Connects to a rangefinder using the device address saved in AppProperties, tracks the connection
 * state and passes state changes and PLTIT points on to registered listeners. The
 * RangefinderConnection reports back to this object, which turns each reported state into listener
 * calls plus a toast or a dialog. When the state becomes BLUETOOTH_OFF, a dialog is shown and a
 * broadcast receiver waits for the adapter to turn on, then retries the connection.
 * rangefinderState and receiverRegistered hold the shared state, and stopComponentInstance stops
 * reading and drops the receiver.
 */
package pl.com.norveno.android.rangefinder;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlas.dialogs.BluetoothDisabledDialog;
import pl.com.norveno.android.libs.mlas.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.WaitingForRangefinderDialog;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Receives the connection's state and point callbacks and the waiting dialog's cancel callback.
 */
public class RangefinderComponent extends StartableComponentBase implements RangefinderConnection.OnRangefinderStateChange, OnRangefinderNewPoint, WaitingForRangefinderDialog.CancelRangefinderDialog {
	
	// variables
	private final Context					context;
	/**
	 * Starts as DISCONNECTED, so a stop before any start shows no toast and calls no listener.
	 */
	private MeasurementToolState			rangefinderState	= MeasurementToolState.DISCONNECTED;
	private RangefinderConnection			rangefinderConnection;
	private ArrayList<OnRangefinderNewPoint> rangefinderListeners;
	private ArrayList<RangefinderConnection.OnRangefinderStateChange> stateChangeListeners;
	/**
	 * Tracks whether mReceiver is registered with the application context, so it is not registered
	 * twice or unregistered while not registered.
	 */
	private boolean							receiverRegistered	= false;
	
	public RangefinderComponent(Context a_context){
		this.context = a_context;
		
		this.rangefinderListeners = new ArrayList<OnRangefinderNewPoint>();
		this.stateChangeListeners = new ArrayList<RangefinderConnection.OnRangefinderStateChange>();
	}
	
	// rangefinder methods
	public MeasurementToolState getRangefinderState(){
		return this.rangefinderState;
	}
	
	public void registerStateChangeListener(RangefinderConnection.OnRangefinderStateChange a_listener){
		this.stateChangeListeners.add(a_listener);
	}
	
	public boolean unregisterStateChangeListener(RangefinderConnection.OnRangefinderStateChange a_listener){
		return this.stateChangeListeners.remove(a_listener);
	}
	
	public void registerRangefinderListener(OnRangefinderNewPoint a_listener){
		this.rangefinderListeners.add(a_listener);
	}
	
	public boolean unregisterRangefinderListener(OnRangefinderNewPoint a_listener){
		return this.rangefinderListeners.remove(a_listener);
	}
	
	public void startRangefinderListener(){
		// A new connection is made only when none exists or the current one has stopped reading; a
		// call while reading does nothing.
		if(this.rangefinderConnection == null || !this.rangefinderConnection.isReadingRangefinder()){
			String rangefinderAddress = AppProperties.getInstance().getmeasurementToolLastRangeFinderAddress();
			// Without a saved address the state becomes NOT_CONFIGURED, which only notifies
			// listeners and shows no dialog or toast.
			if(StringUtils.isNullOrEmpty(rangefinderAddress)) {
				this.setRangefinderState(MeasurementToolState.NOT_CONFIGURED);
			} else {
				// CONNECTING is set, and the wait dialog shown, before the connection exists, so
				// the connection's own state callbacks come afterwards.
				this.setRangefinderState(MeasurementToolState.CONNECTING);
				// This object is passed twice, as the state callback and as the point callback.
				this.rangefinderConnection = new RangefinderConnection(this.context, rangefinderAddress, this, this);
				this.rangefinderConnection.startReading();
			}
		}
	}
	
	public void stopRangefinderListener(){
		// The state changes before stopReading, and the connection object is kept, which is why
		// starting checks isReadingRangefinder.
		this.setRangefinderState(MeasurementToolState.DISCONNECTED);
		if(this.rangefinderConnection != null){
			this.rangefinderConnection.stopReading();
		}
	}
	
	private void notifyRangefinderFeedback(PLTIT point){
		for(OnRangefinderNewPoint feedback:this.rangefinderListeners){
			feedback.onRangefinderPoint(point);
		}
	}
	
	private void notifyRangefinderStateChange(MeasurementToolState newState){
		for(RangefinderConnection.OnRangefinderStateChange stateChange:this.stateChangeListeners){
			stateChange.onRangefinderStateChange(newState);
		}
	}
	
	@Override
	protected void stopComponentInstance() {
		this.stopRangefinderListener();
		// The receiver may still be waiting for Bluetooth to turn on, so it is dropped here as
		// well.
		this.unregisterReciever();
		
		super.stopComponentInstance();
	}

	private void setRangefinderState(MeasurementToolState newState){
		// A repeat of the current state is ignored, so listeners, toasts and dialogs fire once per
		// change; listeners are told before any toast or dialog.
		if(!this.rangefinderState.equals(newState)){
			this.rangefinderState = newState;
			this.notifyRangefinderStateChange(newState);
			switch(newState){
			case BLUETOOTH_OFF:
				showBluetoothOffDialog();
				break;
			case CONNECTED:
				Toast.makeText(this.context, R.string.rangefinder_connection_was_established_format, Toast.LENGTH_SHORT).show();
				closeRangefinderDialog();
				break;
			case DISCONNECTED:
				Toast.makeText(this.context, R.string.rangefinder_disconnected, Toast.LENGTH_SHORT).show();
				break;
			case CONNECTING:
				this.showRangefinderWaitDialog();
				break;
			case CAN_NOT_CONNECT:
				Toast.makeText(this.context, R.string.rangefinder_connection_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void showBluetoothOffDialog(){
		MapComponent mapComponent = MapComponent.getInstance();
		FragmentManager fm = mapComponent.getMapView().getFragmentManager();
		Fragment dlgFragment;
		BluetoothDisabledDialog waitingDialog = new BluetoothDisabledDialog();
		FragmentTransaction trans = fm.beginTransaction();
		// Any earlier dialog with the same tag is removed in the same transaction, so at most one
		// copy is shown; commitAllowingStateLoss lets this run even after the activity has saved
		// its state.
		dlgFragment = fm.findFragmentByTag(BluetoothDisabledDialog.TAG);
		if (dlgFragment != null)
			trans.remove(dlgFragment);
		trans.add(waitingDialog, BluetoothDisabledDialog.TAG);
		trans.commitAllowingStateLoss();
		// From here the receiver waits for the adapter to report that it is on.
		this.registerReciever();
	}
	
	private void dismissBluetoothProgressDialog() {
        MapComponent mapComponent = MapComponent.getInstance();
        // The Bluetooth progress dialog uses the support fragment manager, while the other dialogs
        // here use the framework one.
        android.support.v4.app.FragmentManager fm = mapComponent.getMapView().getSupportFragmentManager();
        android.support.v4.app.Fragment dlgFragment;
        android.support.v4.app.FragmentTransaction trans = fm.beginTransaction();
        dlgFragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
        if (dlgFragment != null)
                trans.remove(dlgFragment);
        trans.commitAllowingStateLoss();
}
	
	private void showBluetoothStartupDialog() {
        MapComponent mapComponent = MapComponent.getInstance();
        android.support.v4.app.FragmentManager fm = mapComponent.getMapView().getSupportFragmentManager();
        android.support.v4.app.Fragment dlgFragment;
        ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
        progress.setProgressInfo(mapComponent.getAppContext().getString(R.string.bluetooth_startup_dialog));
        android.support.v4.app.FragmentTransaction trans = fm.beginTransaction();
        dlgFragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
        if (dlgFragment != null)
                trans.remove(dlgFragment);
        trans.add(progress, ProgressInfoDialogFragment.TAG);
        trans.commitAllowingStateLoss();
}
	
	private void registerReciever(){
		// An existing registration is dropped first, so repeated Bluetooth-off states leave a
		// single registration.
		if(receiverRegistered) this.unregisterReciever();
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		receiverRegistered = true;
		MapComponent.getInstance().getAppContext().registerReceiver(mReceiver, filter);
	}
	
	private void unregisterReciever(){
		if(receiverRegistered){
			MapComponent.getInstance().getAppContext().unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}
	}
	
	private void showRangefinderWaitDialog(){
		MapComponent mapComponent = MapComponent.getInstance();
		FragmentManager fm = mapComponent.getMapView().getFragmentManager();
		Fragment dlgFragment;
		WaitingForRangefinderDialog waitingDialog = new WaitingForRangefinderDialog();
		FragmentTransaction trans = fm.beginTransaction();
		dlgFragment = fm.findFragmentByTag(WaitingForRangefinderDialog.TAG);
		if (dlgFragment != null)
			trans.remove(dlgFragment);
		trans.add(waitingDialog, WaitingForRangefinderDialog.TAG);
		trans.commitAllowingStateLoss();
	}
	
	private void closeRangefinderDialog(){
		MapComponent mapComponent = MapComponent.getInstance();
		FragmentManager fm = mapComponent.getMapView().getFragmentManager();
		Fragment dlgFragment;
		FragmentTransaction trans = fm.beginTransaction();
		dlgFragment = fm.findFragmentByTag(WaitingForRangefinderDialog.TAG);
		if (dlgFragment != null)
			trans.remove(dlgFragment);
		trans.commitAllowingStateLoss();
	}

	@Override
	public void cancelWaiting() {
		// Example: cancelling while CONNECTING sets the state to DISCONNECTED (toast, and
		// DISCONNECTED to listeners), then listeners also get CAN_NOT_CONNECT directly; the stored
		// state stays DISCONNECTED and no connection-error toast appears.
		if(!MeasurementToolState.CONNECTED.equals(this.rangefinderState)){
			this.stopRangefinderListener();
			this.notifyRangefinderStateChange(MeasurementToolState.CAN_NOT_CONNECT);
		}
	}

	@Override
	public void onRangefinderStateChange(MeasurementToolState newState) {
		this.setRangefinderState(newState);
	}

	@Override
	public void onRangefinderPoint(PLTIT point) {
		this.notifyRangefinderFeedback(point);
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing extra reads as -1 and matches neither branch. On STATE_ON the startup
				// dialog is removed, the receiver dropped and the connection retried.
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					dismissBluetoothProgressDialog();
					unregisterReciever();
					startRangefinderListener();
				} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_ON) {
					showBluetoothStartupDialog();
				}
			}
		}
	};
}
