/*
 * Connects to a Bluetooth rangefinder by its address and turns what it sends into callbacks.
 * startReading runs a BluetoothRangefinderTask in the background. The task resolves the device,
 * opens an RFCOMM socket, connects and reads text lines, and passes every status name or "$"
 * sentence through publishProgress as a string. On the UI thread, onProgressUpdate either parses a
 * sentence into a PLTIT for onRangefinderPoint or maps a state name to onRangefinderStateChange.
 * stopReading clears the task's reading flag and closes the socket, which ends the
 * connect-and-read loop that otherwise reconnects after each failure.
 */
package pl.com.norveno.android.rangefinder;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.mlas.R;

public class RangefinderConnection {
	final static String TAG = RangefinderConnection.class.getSimpleName();
	final static boolean DEBUG = false;
	private final String btDeviceAddress;
	private final Context context;
	private final OnRangefinderStateChange onRangefinderStateChange;
	private final OnRangefinderNewPoint onRangefinderPoint;
	/**
	 * Null before startReading, after stopReading, or when no adapter exists.
	 */
	private BluetoothRangefinderTask btReaderTask = null;
	private static final int readFrequencyDefault = 500;

	public interface OnRangefinderStateChange {
		void onRangefinderStateChange(MeasurementToolState newState);
	}
	
	/**
	 * The flag starts true when the task is built, so this also returns true while the task is
	 * still connecting.
	 */
	public boolean isReadingRangefinder() {
		if(btReaderTask != null && btReaderTask.isReading()) {
			return btReaderTask.isReading();
		}
		return false;
	}

	public RangefinderConnection(final Context context, final String btDeviceAddress,
			OnRangefinderNewPoint onRangefinderPoint,
			OnRangefinderStateChange onRangefinderStateChange) {
		this.onRangefinderStateChange = onRangefinderStateChange;
		this.onRangefinderPoint = onRangefinderPoint;
		this.btDeviceAddress = btDeviceAddress;
		this.context = context;
	}

	/**
	 * From API 11 the thread pool executor is used, so this long-running loop does not hold the
	 * serial default executor that other AsyncTasks share. Without an adapter this only logs and
	 * sends no state callback.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void startReading() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			Log.w(TAG, "There is no bluetooth device adapter");
		} else {
			btReaderTask = new BluetoothRangefinderTask(btAdapter, this.btDeviceAddress);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				btReaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			} else {
				btReaderTask.execute();
			}
		}
	}

	public synchronized void stopReading() {
		if(btReaderTask != null && btReaderTask.reading) {
			btReaderTask.stopReading();
			btReaderTask = null;
		}
	}

	private class BluetoothRangefinderTask extends AsyncTask<Void, String, String> {

		private final BluetoothAdapter bluetoothAdapter;
		private BluetoothSocket btSocket = null;
		private Object btSocketLock = new Object();
		private final String deviceAddress;
		/**
		 * Written from the UI thread by stopReading and onPostExecute and read by the background
		 * loops, so it is volatile.
		 */
		private volatile boolean reading = true;

		public BluetoothRangefinderTask(BluetoothAdapter btAdapter, String btDeviceAddress) {
			this.bluetoothAdapter = btAdapter;
			this.deviceAddress = btDeviceAddress;
		}

		/**
		 * Each pass builds a fresh socket, and the finally closes it, so after any failure or end
		 * of reading the next pass reconnects while reading is still true.
		 */
		protected String doInBackground(Void... params) {
			BluetoothDevice btRangefinderDevice = discoverRangefinderDevice();
			if (btRangefinderDevice != null) {
				while (reading) {
					// Reflection failure ends the loop with CAN_NOT_CONNECT instead of retrying.
					BluetoothSocket rangefinderBtSocket = createInsecureSocket(btRangefinderDevice);
					if (rangefinderBtSocket == null) {
						publishProgress(MeasurementToolState.CAN_NOT_CONNECT.toString());
						break;
					}
					try {						
						// Storing the socket under the lock before connecting lets closeBtSocket
						// from another thread close it, which also ends a pending connect.
						synchronized (btSocketLock) {
							btSocket = rangefinderBtSocket;
						}
						// Blocks until connected or an IOException; a close from stopReading makes
						// it throw, and the loop condition then sees reading false.
						rangefinderBtSocket.connect();
						publishProgress(MeasurementToolState.CONNECTED.toString());
						readRangefinderDataFromSocket(rangefinderBtSocket);
					} catch (IOException e) {
						Log.e(TAG, "doInBackground(...) - IOException: " + e.toString());
						e.printStackTrace();
						try {
							// The 500 ms pause keeps an unreachable device from causing a tight
							// reconnect loop.
							Thread.sleep(500);
						} catch (InterruptedException ex) {
							Log.w(TAG, "Sleep was interrupted: " + ex.getMessage());
						}
					} finally {
						closeBtSocket();
					}
				}
			}
			return null;
		}
		
		public void stopReading() {
			this.reading = false;
			closeBtSocket();
		}

		public boolean isReading() {
			return reading;
		}

		@Override
		protected void onCancelled(String result) {
			closeBtSocket();
			super.onCancelled(result);
		}

		@Override
		protected void onCancelled() {
			closeBtSocket();
			super.onCancelled();
		}

		/**
		 * cancelDiscovery sits in the finally so discovery is stopped even if getRemoteDevice
		 * throws; an active discovery is known to slow connections.
		 */
		private BluetoothDevice discoverRangefinderDevice() {
			BluetoothDevice btRangefinderDevice = null;
			if (bluetoothAdapter != null) {
				if (bluetoothAdapter.isEnabled()) {
					try {
						btRangefinderDevice = bluetoothAdapter.getRemoteDevice(this.deviceAddress);						
					} finally {
						boolean result = bluetoothAdapter.cancelDiscovery();
						if(!result) Log.w(TAG, "BluetoothAdapter cancelDiscovery() result with false, btRangefinderDevice=" + btRangefinderDevice);
					}
					if (btRangefinderDevice == null) {
						publishProgress(MeasurementToolState.CAN_NOT_CONNECT.toString());
					}
				} else {
					Log.w(TAG, "Bluetooth wyłączony");
					publishProgress(MeasurementToolState.BLUETOOTH_OFF.toString());
				}
			} else {
				Log.w(TAG, "Brak wsparcia dla Bluetooth");
			}
			return btRangefinderDevice;
		}

		private void readRangefinderDataFromSocket(final BluetoothSocket btSocket) {
			try {
				// Czyta kolejne bajty z rangefindera
				InputStreamReader isr = new InputStreamReader(btSocket.getInputStream(), "US-ASCII");
				BufferedReader bufReader = null;
				OutputStream outputStream = null;
				try {
					bufReader = new BufferedReader(isr);
					outputStream = btSocket.getOutputStream();
					// Trace: each empty poll adds one and sleeps 500 ms. After 8 empty polls
					// (about 4 s) the counter is 8, so the id query is sent with a 1500 ms wait.
					// If still nothing arrives, ++triesCounter reaches 9 == emptyTries+1, and
					// DISCONNECTED is sent before the loop exits. Any received line resets the
					// count to 0.
					final int emptyTries = 8;
					int triesCounter = 0, n = 13;
					String line, idQuery = String.format(context.getString(R.string.rangefinder_id_query), n);
					String idResponse = context.getString(R.string.rangefinder_id_response);
					while (reading && !isCancelled() && btSocket.isConnected()) {
						if(triesCounter >= emptyTries) { // id query
							outputStream.write(idQuery.getBytes()); 
							Thread.sleep(1500);
						}
						// The ready check avoids blocking in readLine when nothing is buffered, so
						// the loop keeps checking the flag and the silence counter.
						if(bufReader.ready()) { // czy są jakieś dane do odczytu
							do {
								line = bufReader.readLine();
								if(line != null) {
									triesCounter = 0; // resetujemy licznik ponowień
									// Replies to the id query still reset the counter, which keeps
									// a quiet but present device connected, but they are not
									// forwarded.
									if(line.startsWith(idResponse)) { // odpowiedź na zapytanie o id
										// odpowiedź jest pomijana
									}
									else if(line.trim().startsWith("$")) {
										// Only trimmed lines starting with "$" reach
										// onProgressUpdate; other lines only reset the counter.
										publishProgress(line); // przekazanie gotowej do sparsowania komendy
									}	
								}
							} while (line != null && bufReader.ready() && reading && !isCancelled());
						} else if(++triesCounter == emptyTries+1) {
							publishProgress(MeasurementToolState.DISCONNECTED.toString());
							break;
						}
						Thread.sleep(500);
					}
					// After the silence break the socket is still connected and DISCONNECTED was
					// already sent there, so this only reports a dropped link.
					if(!btSocket.isConnected()) publishProgress(MeasurementToolState.DISCONNECTED.toString());
				} finally {
					// These close only the streams; the socket itself is closed by the caller's
					// finally.
					if(bufReader != null) bufReader.close();
					if(outputStream != null) outputStream.close();
					isr.close();
				}
			} catch (InterruptedException e) {
				Log.w(TAG, "readRangefinderDataFromSocket(...) - InterruptedException: " + e.getMessage());
				publishProgress(MeasurementToolState.DISCONNECTED.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "readRangefinderDataFromSocket(...) - IOException: " + e.toString());
				publishProgress(MeasurementToolState.DISCONNECTED.toString());
				e.printStackTrace();
			}
		}

		/**
		 * createInsecureRfcommSocket is called through reflection on channel 1. Any reflection
		 * failure is logged and yields null. CONNECTING is published on each attempt, even when
		 * creation then fails.
		 */
		private BluetoothSocket createInsecureSocket(BluetoothDevice btDevice) {
			BluetoothSocket btSocket = null;
			if (btDevice != null) {
				publishProgress(MeasurementToolState.CONNECTING.toString());
				try {
					Method m = btDevice.getClass().getMethod("createInsecureRfcommSocket",
							new Class[] { int.class });
					btSocket = (BluetoothSocket) m.invoke(btDevice, Integer.valueOf(1));
				} catch (SecurityException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}
			return btSocket;
		}

		/**
		 * Called from the background finally, from stopReading on the UI thread and from
		 * onCancelled, hence the lock. Resetting the field to null makes repeated calls harmless.
		 */
		private void closeBtSocket() {
			synchronized (btSocketLock) {
				if (btSocket != null) {
					try {
						btSocket.close();
					} catch (IOException ex) {
						Log.w(TAG, "BluetoothRangefinderReaderTask.onCancelled() - IOException: "
								+ ex.getMessage());
					}
					btSocket = null;
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread once doInBackground returns, so the reading flag drops and
			// isReadingRangefinder reports false.
			stopReading();
		}

		/**
		 * values[0] is either a "$" sentence or a MeasurementToolState name. A new NmeaParser is
		 * built for each sentence. A sentence that yields no PLTIT produces no callback.
		 */
		protected void onProgressUpdate(String... values) {
			String sentence = values[0].trim();
			if (sentence.length() >= 1) {
				if (sentence.substring(0, 1).equals("$")) {
					NmeaParser nmeaParser = new NmeaParser(context.getResources());
					nmeaParser.parseSentence(sentence);
					PLTIT pltit = nmeaParser.getPltit();
					if (pltit != null) {
						onRangefinderPoint.onRangefinderPoint(pltit);
					} 
				} else {
					// valueOf needs an exact enum name; this class publishes only names from
					// MeasurementToolState.toString.
					switch(MeasurementToolState.valueOf(sentence)) {
						case BLUETOOTH_OFF:
							onRangefinderStateChange.onRangefinderStateChange(MeasurementToolState.BLUETOOTH_OFF);
							break;
						case CONNECTED:
							onRangefinderStateChange.onRangefinderStateChange(MeasurementToolState.CONNECTED);
							break;
						case DISCONNECTED:
							onRangefinderStateChange.onRangefinderStateChange(MeasurementToolState.DISCONNECTED);
							break;
						case CONNECTING:
							onRangefinderStateChange.onRangefinderStateChange(MeasurementToolState.CONNECTING);
							break;
						case CAN_NOT_CONNECT:
							onRangefinderStateChange.onRangefinderStateChange(MeasurementToolState.CAN_NOT_CONNECT);
							break;
						case NOT_CONFIGURED:
							onRangefinderStateChange.onRangefinderStateChange(MeasurementToolState.NOT_CONFIGURED);
							break;
						default: break;
					}
				}
			}
		}
	}
}
