/*
 * Reads NMEA lines from a Bluetooth GPS receiver whose address is stored in GpsProperties, and
 * hands them to the NMEA base class. startReading sets SEARCHING and launches an AsyncTask. The
 * task looks up the device, opens an RFCOMM socket, and polls it every READ_INTERVAL ms. Each line
 * goes through publishProgress, so parsing happens in onProgressUpdate on the main thread.
 * stopReading sets NOT_SEARCHING, clears the volatile readingGPS flag shared with the worker, and
 * cancels the task; a task that ends on its own calls stopReading from onPostExecute.
 * setAppContext must run before startReading, because the task formats messages with the context
 * and the parser needs its resources.
 */
package pl.com.norveno.android.libs.gps.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogBlue;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

/**
 * Komponent zarz¹dzaj¹cy czujnikiem GPS pod³¹czonym przez Bluetooth
 * 
 */
public class GpsComponentBluetooth extends GpsComponentBaseNmea implements GpsComponent {

	private static final String TAG = GpsComponentBluetooth.class.getSimpleName();

	private static final boolean DEBUG = false;
	
	/** liczba nieudanych prob czytania nim dac sie spokoj */
	private static final int maxFailedReads = 10;

	/** co ile milisekund proba czytania danych */
	private static final int READ_INTERVAL = 2000;
	
	// -------------------------------------------------------------------------

	private Context context;

	/**
	 * Written by startReading, stopReading and the worker thread, and read by the worker loop.
	 * volatile makes a stop request visible to that loop.
	 */
	private volatile boolean readingGPS = false;
	
	private GpsComponentState state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());

	private BluetoothGpsReaderTask btReaderTask = null;

	private boolean isBluetoothAvailable() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// True only when the device has a Bluetooth adapter and it is switched on.
		return (mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled()); 
	}
	
	/** 
	 * Rzucane, gdy zbyt wiele kolejnych prob czytania z gniazda sie nie powiedzie
	 */
	private class TooManyBluetoothReadTriesException extends Exception {
		
		private static final long serialVersionUID = 3088419708908454868L;

		public TooManyBluetoothReadTriesException() {
		}
	}
	
	/**
	 * Task reading Bluetooth GPS data
	 * 
	 */
	private class BluetoothGpsReaderTask extends AsyncTask<Void, String, String> {
				
		private final BluetoothAdapter bluetoothAdapter;
		private BluetoothSocket btGpsSocket = null;
		private final String deviceAddress;
		/**
		 * Guards btGpsSocket, which the worker sets and closeBtGpsSocket clears.
		 */
		private Object btGpsSocketLock = new Object();
		
		public BluetoothGpsReaderTask(BluetoothAdapter btAdapter, String btDeviceAddress) {
			this.bluetoothAdapter = btAdapter;
			this.deviceAddress = btDeviceAddress;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// May be null, in which case createInsecureSocket returns null and the loop below ends
			// at once with a connection error.
			BluetoothDevice btGpsDevice = discoverGpsDevice();
						
			// Up to three attempts; each connect IOException or read give-up uses one. For three
			// failed connects the count goes 3→2 with a sleep, 2→1 with a sleep, then 1→0 and the
			// loop exits.
			int connectionTrialsLeft = 3; 
			while (connectionTrialsLeft > 0) {
				BluetoothSocket gpsBtSocket = createInsecureSocket(btGpsDevice);
				
				if (gpsBtSocket != null) {
					try {
						// Stored before connecting, so the finally below also closes a socket whose
						// connect failed.
						synchronized (btGpsSocketLock) {
							btGpsSocket = gpsBtSocket;
						}
						gpsBtSocket.connect();
						
						String connectionEstablishedMsg = getFormattedString(R.string.gpsservice_connection_was_established_format, btGpsDevice.getName()); 
						publishProgress(connectionEstablishedMsg);
					
						try {
							readGpsDataFromSocket(gpsBtSocket);
							// Reading that ends through a stop request, an interrupt or a read
							// IOException leaves the loop without using up attempts.
							break; // wychodzimy z petli, bo czytanie siê zakonczylo
						} 
						catch (TooManyBluetoothReadTriesException e) {
							// printing traceline is senseless in this place
							connectionTrialsLeft--;
						}
					} 
					catch (IOException e) {
						Log.e(TAG, "doInBackground(...) - IOException: " + e.toString());
						e.printStackTrace();
						publishProgress(getFormattedString(R.string.gpsservice_connection_error));
						connectionTrialsLeft--;
						if (connectionTrialsLeft > 0) {
							try {
								Thread.sleep(500);
							} 
							catch (InterruptedException ex) {
								Log.w(TAG, "Sleep was interrupted: " + ex.getMessage());
							}
						}
					}
					finally {
						// Runs on every attempt, including after the break, so each socket is
						// closed before the next one is created.
						closeBtGpsSocket();
					}
				}
				else {
					// Without a socket there is nothing to retry, so the attempts end here.
					publishProgress(getFormattedString(R.string.gpsservice_connection_error));
					break;
				}
			}			
			// onPostExecute then stops the component, unless the task was cancelled.
			return null;
		}

		/**
		 * Wyszukuj urz¹dzenie GPS
		 */
		private BluetoothDevice discoverGpsDevice() {
			if (bluetoothAdapter != null) {

				if (bluetoothAdapter.isEnabled()) {
					BluetoothDevice btGpsDevice = null;

					try {
						// cancelDiscovery in the finally block runs whether or not the lookup
						// throws.
						btGpsDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
					} finally {
						// zawsze anulujemy discovery
						boolean result = bluetoothAdapter.cancelDiscovery();
						if (!result) {
							Log.w(TAG, "BluetoothAdapter cancelDiscovery() result with false, btGpsDevice=" + btGpsDevice);
						}
					}
					
					if (btGpsDevice == null) {
						publishProgress(getFormattedString(R.string.gpsservice_device_not_found));
					}
					return btGpsDevice;
				} 
				else {
					Log.w(TAG, "Brak wsparcia dla Bluetooth");
				}
			} 
			else {
				Log.w(TAG, "Bluetooth wy\u0142\u0105czony");
			}
			// Null when the adapter is missing or disabled.
			return null;
		}
		
		
		/**
		 * Czyta zawartoœæ socketu
		 * 
		 * @param gpsBtSocket - gniazdo Bluetooth, z którego bêdzie czytane
		 * @throws TooManyBluetoothReadTriesException - zg³aszany w przypadku niepowodzenia w czytaniu danych z gniazda
		 */
		private void readGpsDataFromSocket(BluetoothSocket gpsBtSocket) throws TooManyBluetoothReadTriesException {			
			 
			
			try {
				// NMEA text is read as US-ASCII.
				InputStreamReader isr = new InputStreamReader(gpsBtSocket.getInputStream(), "US-ASCII");
				BufferedReader bufReader = null;
				
				try {
					bufReader = new BufferedReader(isr);
					int failedReads = 0;
					// The loop ends when stopReading cancels the task and resets readingGPS.
					while (readingGPS && !isCancelled()) {
						// ready() is true only when data can be read without blocking. The inner
						// loop then drains every line currently available, publishing each one.
						if (bufReader.ready()) {
							int linesRead = 0;
							String s;
							
							do {
								linesRead++;
								s = bufReader.readLine();
								
								if (s != null) {
									publishProgress(s);
								}
								
							} while (s != null && bufReader.ready() && !isCancelled());

							failedReads = 0; //udane odczyty danych resetuja licznik nieudanych prob
						}
						else {
							// Counts polls with no data in a row. At 10 polls and 2000 ms between
							// them, about 20 s of silence ends this connection attempt.
							failedReads++;
							if (failedReads >= maxFailedReads) {
								publishProgress(getFormattedString(R.string.gpsservice_too_many_read_tries));
								throw new TooManyBluetoothReadTriesException();
							}
						}
						
						// cancel(true) interrupts this sleep. The InterruptedException caught
						// below ends the method normally.
						Thread.sleep(READ_INTERVAL);
					}
				} 
				finally {
					if (bufReader != null) {
						bufReader.close();
					}
					isr.close();
				}
				
			}
			catch (InterruptedException e) {
				Log.w(TAG, "readGpsDataFromSocket(...) - InterruptedException: " + e.getMessage());
			} 
			catch (IOException e) {
				Log.e(TAG, "readGpsDataFromSocket(...) - IOException: " + e.toString());
				e.printStackTrace();
				// Clearing the flag makes isReading report false. doInBackground then breaks out
				// of its retry loop.
				readingGPS = false;
			}
		}
		
		
		private String getFormattedString(int stringResId, Object ... args) {
			// Uses the outer class context, which is only set by setAppContext.
			String formatString = context.getString(stringResId);
			return String.format(formatString, args);
		}
		

		/**
		 * Tworzy BluetoothSocket
		 */
		private BluetoothSocket createInsecureSocket(BluetoothDevice btGpsDevice) {

			BluetoothSocket gpsBtSocket = null;

			if (btGpsDevice != null) {
				
				publishProgress(getFormattedString(R.string.gpsservice_connecting_with_format, btGpsDevice.getName()));
				
				try {
					// gniazdo RFCOMM na kanale 1, tworzone przez refleksje
					Method m = btGpsDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
					// Creates an insecure RFCOMM socket on channel 1 by reflection. Any reflection
					// failure is logged and null is returned.
					gpsBtSocket = (BluetoothSocket) m.invoke(btGpsDevice, 1);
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

			return gpsBtSocket;
		}
		
		
		/**
		 * Closes under the lock and nulls the field, so a second call does nothing.
		 */
		private void closeBtGpsSocket() {
			synchronized (btGpsSocketLock) {
				if (btGpsSocket != null) {
					try {
						btGpsSocket.close();
					} 
					catch (IOException ex) {
						Log.w(TAG, "BluetoothGpsReaderTask.onCancelled() - IOException: " + ex.getMessage());
					}
					btGpsSocket = null;
				}
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A cancelled task came from stopReading already, so only a task that finished on its
			// own triggers it.
			if (!isCancelled()) {
				stopReading();
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Status messages passed through publishProgress also arrive here. parseNmeaSentence
			// ignores them because they do not start with "$". Empty lines are skipped.
			String nmea = values[0].trim();
			
			if (nmea.length() >= 1)	{
				parseNmeaSentence(nmea);
			}
		}
	}


	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startReading() {
		
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Without an adapter nothing starts, and state and readingGPS keep their values.
		if (btAdapter == null) {
			Log.w(TAG, "There is no bluetooth device adapter");
		}
		else {
			state = new GpsComponentState(GpsComponentStateType.SEARCHING , GpsComponentStateType.SEARCHING.toString());
			readingGPS = true;
			// The address is read when reading starts, so a changed preference applies on the next
			// start.
			btReaderTask = new BluetoothGpsReaderTask(btAdapter, getBluetootAddress());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The thread-pool executor keeps this long-running task from blocking other
				// AsyncTasks on the default serial executor.
				btReaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				btReaderTask.execute();
			}
		}
	}

	@Override
	public void stopReading() {
		
		// The state is reset first, so createPacketDataFromNmea ignores GSA data from then on.
		state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());
		readingGPS = false;
		
		// Only a task that is still running and not yet cancelled is cancelled; cancel(true) also
		// interrupts its thread.
		if (btReaderTask != null && btReaderTask.getStatus() != AsyncTask.Status.FINISHED && !btReaderTask.isCancelled()) {
			// przerywa watek czytajacy dane z gniazda
			btReaderTask.cancel(true);
		}
		// Clearing the reference means a later startReading creates a new task.
		btReaderTask = null;
	}
	
	@Override
	public boolean isReading() {
		return readingGPS;
	}
	
	@Override
	public GpsPacketData getLastGpsPacketData() {
		// The packet uses the current state, which the GSA fix type can override while reading.
		return createPacketDataFromNmea(state);
	}

	private String getBluetootAddress() {
		return GpsProperties.getInstance().getPreference("gpsBluetoohtAddress");
	}
	
	@Override
	public boolean hasConfig() {
		return true;
	}
	
	@Override
	public DialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback dismissFeedback) {
		GpsComponentConfigDialogBlue configDialog = new GpsComponentConfigDialogBlue();
		configDialog.setGpsComponentConfigDialogFeedback(dismissFeedback);
		// Builds a new dialog on each call, wired to report to dismissFeedback.
		return configDialog;
	}
	
	@Override
	public boolean isConfigured() {
		// Configured only with a non-empty stored address and an enabled adapter.
		return !StringUtils.isNullOrEmpty(GpsProperties.getInstance().getPreference("gpsBluetoohtAddress")) && isBluetoothAvailable();
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	


	@Override
	public int getNameResId() {
		return R.string.bluetoothGPS;
	}


	@Override
	public void setAppContext(Context appContext) {
		this.context = appContext;
		// Creates the NMEA parser from the context resources, which parsing requires.
		initNmeaParser(appContext.getResources());
	}
	
}
