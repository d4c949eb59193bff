/*
 * Replays NMEA sentences from the log file named in the "mockNmeaLogPath" preference in place of a
 * live receiver. startReading sets SEARCHING and starts an AsyncTask that loops over the file and
 * hands each GGA or GSA line to the main thread, where the base class parser takes it in;
 * getLastGpsPacketData builds a packet from that parsed data and the current state. The
 * mockReadingMode flag is shared by both threads: stopReading clears it and cancels the task, and
 * the read loop checks it on every pass. setAppContext sets up the parser and the context used for
 * the missing-file message.
 */
package pl.com.norveno.android.libs.gps.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogMock;

public class GpsComponentMock extends GpsComponentBaseNmea implements GpsComponent {

	private static final String TAG = GpsComponentMock.class.getSimpleName();

	private static final int readFrequencyDefault = 400;

	private Context context;
	private GpsComponentState state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());
	private boolean mockReadingMode;
	private MockSentencesReader mockSentencesReader;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void startReading() {

		// Starting while already running stops the old task first, so only one reader feeds the
		// parser at a time.
		if (mockReadingMode) {
			stopReading();
		}
		state = new GpsComponentState(GpsComponentStateType.SEARCHING, GpsComponentStateType.SEARCHING.toString());
		mockSentencesReader = new GpsComponentMock.MockSentencesReader();

		// Zastosowanie nowego mechanizmu z API11 przy wykorzystaniu Executor-a
		if (Build.VERSION.SDK_INT >= 11)
			mockSentencesReader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			mockSentencesReader.execute();

		mockReadingMode = true;

	}

	@Override
	public void stopReading() {
		state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());
		if (mockReadingMode) {
			mockReadingMode = false;

			if (mockSentencesReader != null) {
				// Only a task still running is cancelled; cancel(true) interrupts the sleep in the
				// loop, which ends it through the InterruptedException branch.
				if (mockSentencesReader.getStatus() != MockSentencesReader.Status.FINISHED && !mockSentencesReader.isCancelled()) {
					mockSentencesReader.cancel(true);
				}
				mockSentencesReader = null;
			}
		}
	}

	@Override
	public boolean isReading() {
		return mockReadingMode;
	}

	@Override
	public GpsPacketData getLastGpsPacketData() {
		return createPacketDataFromNmea(state);
	}

	private class MockSentencesReader extends AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			BufferedReader br = null;
			try {
				// read NMEA
				String nmeaPath = GpsProperties.getInstance().getPreference("mockNmeaLogPath");
				if (nmeaPath.length() > 0) {
					File nmeaFile = new File(nmeaPath);
					if (nmeaFile.exists()) {
						br = new BufferedReader(new FileReader(nmeaFile));
						// The file is reopened when it hits its end or is not ready, so the log
						// replays in a loop until reading stops.
						while (mockReadingMode && !isCancelled()) {
							if (br.ready()) {
								String line = br.readLine();
								if (line == null) {
									br.close();
									br = new BufferedReader(new FileReader(nmeaFile));
									continue;
								}
								// Only GGA and GSA lines are published, one every 400 ms; any
								// other line is skipped with no delay.
								if (line.startsWith("$GPGGA") || line.startsWith("$GPGSA")) {

									publishProgress(line);

									Thread.sleep(readFrequencyDefault);
								}
							} else {
								br.close();
								br = new BufferedReader(new FileReader(nmeaFile));
							}
						}
					} else {
						publishProgress(context.getString(pl.com.norveno.android.libs.gps.R.string.picked_nmea_not_exists) );
						stopReading();
					}
				}
			} catch (IOException ex) {
				Log.e(TAG, ex.toString());
				ex.printStackTrace();				
			} catch (InterruptedException e) {
				Log.w(TAG, e.toString());
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// onProgressUpdate runs on the main thread, so the parser state is only changed there.
			handleNmeaSentence(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// A task that ended by itself (empty path, missing file or I/O error) resets the state
			// to NOT_SEARCHING; a cancelled one was already stopped by stopReading.
			if (!isCancelled()) {
				stopReading();
			}
			super.onPostExecute(result);
		}
	}

	private void handleNmeaSentence(String nmeaSentence) {
		// Input: NMEA SENTENCE
		parseNmeaSentence(nmeaSentence);
	}

	@Override
	public boolean hasConfig() {
		// The mock always offers a config dialog, where the log path is chosen.
		return true;
	}

	@Override
	public DialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback dismissFeedback) {
		GpsComponentConfigDialogMock dialogConf = new GpsComponentConfigDialogMock();
		dialogConf.setGpsComponentConfigDialogFeedback(dismissFeedback);
		return dialogConf;
	}

	@Override
	public boolean isConfigured() {
		String path = GpsProperties.getInstance().getPreference("mockNmeaLogPath");
		// Only a non-empty path counts as configured; whether the file exists is checked later, in
		// doInBackground.
		if (!StringUtils.isNullOrEmpty(path)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	@Override
	public int getNameResId() {
		return pl.com.norveno.android.libs.gps.R.string.mockGPS;
	}

	@Override
	public void setAppContext(Context appContext) {
		context = appContext;
		initNmeaParser(appContext.getResources());
	}
}
