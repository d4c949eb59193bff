/*
 * Writes a crash report when a thread dies with an uncaught exception. The time, package name and
 * versions, device and OS details and the stack trace go into a file in a logs folder beside the
 * database path. The exception is then handed to the handler this one replaced. An exception that
 * is, or is directly caused by, a CommonSecurityException ends handling at once, with no log, no
 * file and no forwarding. The app and device text is built once in the constructor.
 * CrashReportDialog uses the public folder and extension constants to find and retire these files.
 */
package pl.com.norveno.android.libs.mlas.commons;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.CommonSecurityException;
import pl.com.norveno.android.libs.mlas.R;

public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = AppUncaughtExceptionHandler.class.getSimpleName();
	public static final String LOGS_TO_SEND_DIR = "temp";
	public static final String LOG_DIR = "logs";
	private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String FILE_DATE_TIME_FORMAT = "yyyy-MM-dd HH-mm-ss";
	private static final String LOG_NAME = "ExceptionLog-";
	public static final String OLD_LOG_EXTENSION = ".log";
	public static final String LOG_EXTENSION = ".mlasLog";
	private static final String TAB_SIGN = "\t";
	private static final String NEW_LINE = "\n";
	/**
	 * May be null; then nothing is forwarded.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	public final String appDescription;
	public final String deviceDescription;
	public final String appFullName;
	private final String reportAddress;

	public AppUncaughtExceptionHandler(Context applicationContext, Thread.UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
		appDescription = getAppDescription(applicationContext);
		deviceDescription = getDeviceData(applicationContext);
		appFullName = getFullAppName(applicationContext);
		reportAddress = applicationContext.getString(R.string.report_email_address);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Only the immediate cause is checked, so a security exception nested deeper is logged and
		// forwarded like any other.
		if (ex instanceof CommonSecurityException || ex.getCause() instanceof CommonSecurityException) {
			if (ex instanceof CommonSecurityException) {
				CommonSecurityException securityException = (CommonSecurityException) ex;
			} else {
				CommonSecurityException securityException = (CommonSecurityException) ex.getCause();
			}
			return;
		}
		// Everything is logged before forwarding, because the previous handler may end the
		// process.
		Log.e(TAG, String.format("uncaughtException (thread=%s): %s", thread.toString(), ex.getMessage()));
		ex.printStackTrace();
		logToFile(ex);
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, ex);
	}

	private String getFullAppName(Context applicationContext) {
		// The manifest label must be a string resource for this id to resolve.
		int stringId = applicationContext.getApplicationInfo().labelRes;
		return applicationContext.getString(stringId);
	}

	private void logToFile(Throwable ex) {
		// Without writable external storage the crash is only logged to logcat and forwarded.
		if (!checkForExternalStorage())
			return;
		String logFileName = prepareLogFileName();

		// A database path of /sdcard/app/data gives /sdcard/app/logs. If mkdirs fails, FileWriter
		// throws and the IOException below is only printed.
		File fileDir = new File(AppProperties.getInstance().getDbPath());
		File logFileDir = new File(fileDir.getParent(), LOG_DIR);
		logFileDir.mkdirs();

		File logFile = new File(logFileDir, logFileName);

		try {
			StringWriter stringWriter = new StringWriter();
			// Replaces any file of the same name, so two crashes formatted to the same second
			// share one file and the later one wins.
			FileWriter logWriter = new FileWriter(logFile);
			try {
				logWriter.write(TAB_SIGN);
				logWriter.write("Date: ");
				logWriter.write(getNowDateTime(LOG_DATE_TIME_FORMAT));
				logWriter.write(NEW_LINE);
				logWriter.write(appDescription);
				logWriter.write(NEW_LINE);
				logWriter.write(NEW_LINE);

				// The device text has no trailing newline. The first of these three ends its last
				// line, and the other two leave a blank gap before the stack trace.
				logWriter.write(deviceDescription);
				logWriter.write(NEW_LINE);
				logWriter.write(NEW_LINE);
				logWriter.write(NEW_LINE);

				ex.printStackTrace(new PrintWriter(stringWriter));
				logWriter.write(stringWriter.toString());
			} finally { // ugly closing resources
				if (logWriter != null)
					logWriter.close();
				if (stringWriter != null)
					stringWriter.close();
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}

	private boolean checkForExternalStorage() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		// Gives true only for MEDIA_MOUNTED; a read-only mount or any other state gives false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		if (!mExternalStorageAvailable || !mExternalStorageWriteable)
			return false;
		return true;

	}

	private String prepareLogFileName() {
		// Gives ExceptionLog-yyyy-MM-dd HH-mm-ss.mlasLog. The time uses hyphens because colons are
		// not allowed in names on FAT-formatted storage.
		return new StringBuilder(LOG_NAME).append(getNowDateTime(FILE_DATE_TIME_FORMAT)).append(LOG_EXTENSION).toString();
	}

	private String getAppDescription(Context applicationContext) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			// If the package isn't found, the exception is printed before anything is appended, so
			// an empty string is returned.
			PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
			stringBuilder.append(TAB_SIGN);
			stringBuilder.append("Name: ");
			stringBuilder.append(packageInfo.packageName);
			stringBuilder.append(NEW_LINE);
			stringBuilder.append(TAB_SIGN);
			stringBuilder.append("Version Code: ");
			stringBuilder.append(packageInfo.versionCode);
			stringBuilder.append(NEW_LINE);
			stringBuilder.append(TAB_SIGN);
			stringBuilder.append("Version Name: ");
			stringBuilder.append(packageInfo.versionName);
			stringBuilder.append(NEW_LINE);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}

	private String getDeviceData(Context applicationContext) {
		ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);

		// Per-app heap limit, in megabytes.
		int memoryClass = activityManager.getMemoryClass();
		String report = TAB_SIGN + "Device model: " + Build.MODEL + NEW_LINE + TAB_SIGN + "Device brand: " + Build.BRAND + NEW_LINE
				+ TAB_SIGN + "Device product: " + Build.PRODUCT + NEW_LINE + TAB_SIGN + "SDK: " + Build.VERSION.SDK_INT + NEW_LINE
				+ TAB_SIGN + "OS release version: " + Build.VERSION.RELEASE + NEW_LINE + TAB_SIGN + "OS version: "
				+ System.getProperty("os.version") + NEW_LINE + TAB_SIGN + "Display version: " + Build.DISPLAY + NEW_LINE + TAB_SIGN
				+ "Device Memory Class: " + memoryClass;
		return report;
	}

	private String getNowDateTime(String dateTimeFormat) {
		// A new formatter is made per call, as SimpleDateFormat is not thread-safe. Locale.ENGLISH
		// keeps the digits independent of the device language.
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
		Date date = new Date();
		return dateFormat.format(date);
	}
}
