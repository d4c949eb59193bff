/*
 * A bound service that runs a SILP import in two stages. ProjectCreatorTask first asks
 * MLasForestryService, off the UI thread, for a project link built from a SilpImportConfig. Its
 * onPostExecute then starts a FileDownloadTask that saves the file under Downloads/mLas on
 * external storage. A single notification with id NOTIFICATION shows the progress. When the
 * download succeeds, downloadFeedback records the file path in AppProperties, broadcasts it under
 * BROADCAST_MSG and stops the service. Clients bind through LocalBinder and call addTask,
 * isImportInProgress and cancelImport; these calls are synchronized on the service.
 */
package pl.com.norveno.android.amldata.silp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.FileDownloadTask;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public class SilpDownloadService extends Service {

	public static final String DOWNLOADED_PROJECT_URI = "DownloadedProjectUri";
	public static final String BROADCAST_MSG = SilpDownloadService.class
			.getName();
	/**
	 * The string resource id is used both as the notification id and as its title.
	 */
	public static final int NOTIFICATION = R.string.silp_import_notification_title;
	private static final String TAG = SilpDownloadService.class
			.getSimpleName();
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private ProjectCreatorTask projectCreatorTask;
	private FileDownloadTask downloadTask;
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Binding within the process returns the service object itself, so clients call its methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public SilpDownloadService getService() {
			return SilpDownloadService.this;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any notification left by an earlier run before new work starts.
		clearNotification();
		super.onCreate();
	}

	/**
	 * @return true if any task (including downloading) is alive
	 */
	public synchronized boolean isImportInProgress() {
		// The download counts only once it has been executed and is still running; a finished or
		// cancelled task makes this false.
		return (projectCreatorTask != null && projectCreatorTask.getStatus() == Status.RUNNING)
				|| (downloadTask != null && downloadTask.isExecuted() && downloadTask
						.getTaskState() == Status.RUNNING);
	}

	/**
	 * Cancels any task (including downloading).
	 * 
	 * @param stopService should service be stopped.
	 */
	public synchronized void cancelImport(boolean stopService) {
		// Tasks are cancelled and released only while one is running; stopping the service does
		// not depend on that.
		if (isImportInProgress()) {
			if (projectCreatorTask != null) {
				if (projectCreatorTask.getStatus() != Status.FINISHED
						&& !projectCreatorTask.isCancelled()) {
					// The true argument lets the running background call be interrupted.
					projectCreatorTask.cancel(true);
				}
				projectCreatorTask = null;
			}
			if (downloadTask != null) {
				downloadTask.cancel();
				downloadTask = null;
			}
			clearNotification();
		}

		if (stopService) {
			stopSelf();
		}
	}

	/**
	 * Initialize a notification
	 */
	private void initNotification() {
		Intent notificationIntent = new Intent();
		PackageManager packMgr = getPackageManager();
		// The app's launch intent with CLEAR_TOP and SINGLE_TOP brings the existing activity to
		// the front when the notification is tapped.
		notificationIntent = packMgr
				.getLaunchIntentForPackage(getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(getString(NOTIFICATION))
				.setTicker(getString(R.string.silp_data_generating_project))
				.setContentIntent(pendingIntent)
				.setContentText(
						getString(R.string.silp_data_generating_project))
				.setLargeIcon(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_launcher))
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setContentIntent(pendingIntent);

		Notification notification = notificationBuilder.build();
		// The ongoing flag keeps the progress notification from being swiped away while work runs.
		notification.flags = notification.flags
				| Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(NOTIFICATION, notification);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateNotification(String status, int percent,
			boolean onGoingEvent, boolean autoCancel) {

		notificationBuilder.setTicker(status);
		notificationBuilder.setContentText(status);
		// A percent of -1 removes the progress bar; other values show it against a maximum of 100.
		if (percent > -1) {
			notificationBuilder.setProgress(100, percent, false);
		} else {
			notificationBuilder.setProgress(0, 0, false);
		}
		Notification notification = notificationBuilder.build();

		// The ongoing flag is added only when onGoingEvent is false. Progress updates pass false
		// and so stay pinned, while final results pass true together with autoCancel, so a tap
		// dismisses them.
		if (!onGoingEvent) {
			notification.flags = notification.flags
					| Notification.FLAG_ONGOING_EVENT;
		}

		if (autoCancel) {
			notification.flags = notification.flags
					| Notification.FLAG_AUTO_CANCEL;
		}

		notificationManager.notify(NOTIFICATION, notification);
	}

	/**
	 * New download task adder. If other task is in progress it cancels old task
	 * and creates a new one.
	 * 
	 * @param packageConfig
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void addTask(SilpImportConfig packageConfig) {
		// Starting a new import replaces the previous one. cancelImport(false) stops a running
		// creator or download but keeps the service alive.
		clearNotification();
		if (projectCreatorTask == null) {
			projectCreatorTask = new ProjectCreatorTask();
		} else {
			cancelImport(false);
			projectCreatorTask = new ProjectCreatorTask();
		}

		// From API 11 the thread pool executor is used instead of the default execute call.
		if (Build.VERSION.SDK_INT >= 11) {
			projectCreatorTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, packageConfig);
		} else {
			projectCreatorTask.execute(packageConfig);
		}
	}

	/**
	 * Clears notification from status bar.
	 */
	private void clearNotification() {
		notificationManager.cancel(NOTIFICATION);
	}

	/**
	 * Fires broadcast message which says where downloads its data
	 */
	private void broadcastDownloadedMsg(String projectFilePath) {
		// Receivers registered for BROADCAST_MSG read the saved file path from the
		// DOWNLOADED_PROJECT_URI extra.
		Intent intent = new Intent(BROADCAST_MSG);
		intent.putExtra(DOWNLOADED_PROJECT_URI, projectFilePath);
		sendBroadcast(intent);
	}

	private class downloadFeedback implements FileDownloadTask.DownloadFeedback {

		@Override
		public void onDownloadProgress(int downloadedData, int totalSize) {
			updateNotification(
					getString(R.string.silp_data_project_download_progress),
					getPercent(downloadedData, totalSize), false, false);
		}

		@Override
		@TargetApi(11)
		public void onDownloadFinish(FileDownloadTask downloadTask,
				FileDownloadTask.DownloadResult status) {
			switch (status) {
			// Only a successful download records the path and broadcasts it. Every result ends
			// with a dismissable notification and stopSelf.
			case SUCCESS:
				AppProperties.getInstance().setSilpLastImportedProject(
						downloadTask.getOutputFile().getAbsolutePath());
				updateNotification(
						getString(R.string.silp_data_project_download_success),
						-1, true, true);
				broadcastDownloadedMsg(downloadTask.getOutputFile()
						.getAbsolutePath());
				stopSelf();
				break;
			default:
				updateNotification(
						getString(R.string.silp_data_project_download_failed),
						-1, true, true);
				stopSelf();
				break;
			}
			// Clearing both references makes isImportInProgress report false afterwards.
			projectCreatorTask = null;
			SilpDownloadService.this.downloadTask = null;

		}

		private int getPercent(int downloadedData, int totalSize) {
			// Integer percent, rounded down; for example 350 of 1000 bytes gives 35, and 999 of
			// 1000 gives 99.
			return (downloadedData * 100) / totalSize;
		}
	}

	private class ProjectCreatorTask extends
			AsyncTask<SilpImportConfig, Void, String> {
		private static final String MLAS_DOWNLOAD_DIR = "mLas";
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the ongoing notification exists
			// before any network work.
			initNotification();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(SilpImportConfig... params) {
			MLasForestryService service = new MLasForestryService();

			// A blocking call that sends the connection settings, the years as strings, the vector
			// layers from MetaDatabase, the option codes and the forestries, and returns a link or
			// an empty result.
			String link = service.getProjectLink(params[0].getSilpConfig()
					.getAddress(), params[0].getSilpConfig().getPort(), params[0]
					.getSilpConfig().getLogin(), params[0].getSilpConfig()
					.getPass(), params[0].getSilpConfig().getDbName(),
					String.valueOf(params[0].getFromDate()),
					String.valueOf(params[0].getToDate()),
					MetaDatabase.getInstance().getVectorLayers(),
					params[0].getDataOptions(), params[0].getForestries());

			// A link returned after cancellation is dropped so nothing gets downloaded.
			if (isCancelled()) {
				link = null;
			}
			return link;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				// if result is null or empty let notification
				// inform user that
				// an action failed
				if (StringUtils.isNullOrEmpty(result)) {
					// An empty link only changes the notification to failed; the service is not
					// stopped here.
					updateNotification(
							getString(R.string.silp_data_project_download_failed),
							-1, true, true);
				} else {

					URL projectUrl;

					try {
						projectUrl = new URL(result);
						
						File mLasDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
						mLasDir = new File(mLasDir, MLAS_DOWNLOAD_DIR);
						
						if (!mLasDir.exists()) {
							mLasDir.mkdirs();
						}
						
						String fileName = "";
						// The text after the last '/' of the URL's file part becomes the file
						// name. For example, "/files/p.zip" gives "p.zip", and "/a/p.zip?x=1"
						// gives "p.zip?x=1" because getFile includes the query.
						TextUtils.SimpleStringSplitter spliter = new TextUtils.SimpleStringSplitter('/');
						spliter.setString(projectUrl.getFile());
						while (spliter.hasNext()) {
							fileName = spliter.next();
						}
						File outputFile = new File(mLasDir, fileName);
						downloadTask = new FileDownloadTask(projectUrl,
								outputFile, new downloadFeedback());
						downloadTask.execute();
					} catch (MalformedURLException e) {
						Log.e(TAG, "Param could not be parsed as a URL. " + e.toString());
						e.printStackTrace();
					}
					super.onPostExecute(result);
				}
			}
		}
	}
}
