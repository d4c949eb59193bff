/*
 * Shows pending crash reports and offers to email them. On first creation it empties logs/temp and
 * copies every pending .mlasLog file from the logs folder into it. It then renames the originals
 * to .log so they are not offered again, and keeps the paths of the copies. After recreation those
 * paths come from the saved bundle instead. The first copy's text fills a scroll area that the
 * expand link reveals. Send puts every copy into one email through a chooser. The folder names and
 * extensions come from AppUncaughtExceptionHandler.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;

public class CrashReportDialog extends SherlockDialogFragment {
	public static final String TAG = CrashReportDialog.class.getSimpleName();
	private static final String FILES_TO_SEND_KEY = "fileToSend";
	private TextView crashReportText;
	private ScrollView crashScroll;
	/**
	 * Paths of the copies in logs/temp; both the attachments and the shown text come from these.
	 */
	private ArrayList<String> logsToSend;
	private TextView expandCrashReport;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Copy first, then rename: getLogFiles only matches .mlasLog, so after setLogsAsOld the
		// originals are no longer found. On recreation the saved list is used, since a second pass
		// would find nothing new.
		if (savedInstanceState == null) {
			prepareLogsToSend();
			setLogsAsOld();
			logsToSend = getLogFilesToSend();
		} else {
			logsToSend = savedInstanceState.getStringArrayList(FILES_TO_SEND_KEY);
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View crashReportView = inflater.inflate(R.layout.crash_report_dialog, null);

		crashScroll = (ScrollView) crashReportView.findViewById(R.id.crash_report_scrollView);
		crashReportText = (TextView) crashReportView.findViewById(R.id.crash_report_content);

		String report = getReportContent();
		// Null only when there are no files; the dialog then dismisses itself while it is still
		// being built.
		if (report != null) {
			crashReportText.setText(report);
		} else {
			dismiss();
		}
		expandCrashReport = (TextView) crashReportView.findViewById(R.id.crash_report_expand);
		expandCrashReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only while the scroll area is GONE, and the link hides itself once the
				// report is shown.
				if (crashScroll.getVisibility() == View.GONE) {
					crashScroll.setVisibility(View.VISIBLE);
					expandCrashReport.setVisibility(View.GONE);
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(crashReportView);
		builder.setPositiveButton(R.string.crash_report_dialog_send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sendLog();
			}
		});

		// Not sending just closes the dialog. The originals were already renamed, so these reports
		// are not offered again either way.
		builder.setNegativeButton(R.string.crash_report_dialog_dontsend, null);

		AlertDialog crashDialog = builder.create();
		crashDialog.setCanceledOnTouchOutside(true);

		return crashDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList(FILES_TO_SEND_KEY, logsToSend);

		super.onSaveInstanceState(outState);
	}

	private void sendLog() {
		// Two or more files go as ACTION_SEND_MULTIPLE with a list of file URIs, and one file goes
		// as ACTION_SEND with a single URI. An empty list sends nothing. The subject is the first
		// file's name.
		if (logsToSend.size() > 1) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.report_email_address) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, new File(logsToSend.get(0)).getName());

			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (String file : logsToSend) {
				Uri u = Uri.fromFile(new File(file));
				uris.add(u);
			}
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			getActivity().startActivity(
					Intent.createChooser(emailIntent, getString(R.string.crash_report_dialog_chooser_title)));
		} else if (logsToSend.size() == 1) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.report_email_address) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, new File(logsToSend.get(0)).getName());
			Uri uri = Uri.fromFile(new File(logsToSend.get(0)));
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			getActivity().startActivity(
					Intent.createChooser(emailIntent, getString(R.string.crash_report_dialog_chooser_title)));

		}
	}

	private void prepareLogsToSend() {
		File fileDir = new File(AppProperties.getInstance().getDbPath());
		File logsToSendDir = new File(fileDir.getParent(), AppUncaughtExceptionHandler.LOG_DIR);
		logsToSendDir = new File(logsToSendDir, AppUncaughtExceptionHandler.LOGS_TO_SEND_DIR);
		logsToSendDir.mkdirs();
		// Clears copies left from an earlier run, so only the current pending files are attached.
		for (File oldLogs : logsToSendDir.listFiles()) {
			oldLogs.delete();
		}

		File[] logsToSend = getLogFiles();
		// Each copy keeps its name and its .mlasLog extension, which getLogFilesToSend filters on.
		for (File fileToSend : logsToSend) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(fileToSend);
				out = new FileOutputStream(new File(logsToSendDir, fileToSend.getName()));

				byte[] buf = new byte[1024];
				int len;
				// Data moves 1024 bytes at a time, and read returns -1 at end of file, which ends
				// the copy.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch (FileNotFoundException e) {
				// A failed copy is printed, and the loop goes on to the next file.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally { // ugly closing resources
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}
	}

	private void setLogsAsOld() {
		File[] logFiles = getLogFiles();
		if (logFiles != null && logFiles.length > 0) {
			for (File logFile : logFiles) {
				// replace acts on the whole path, changing every .mlasLog in it to .log.
				File newFileName = new File(logFile.getPath().replace(AppUncaughtExceptionHandler.LOG_EXTENSION,
						AppUncaughtExceptionHandler.OLD_LOG_EXTENSION));
				// The rename result is ignored, so a file that fails to rename stays pending and
				// is offered again next time.
				logFile.renameTo(newFileName);
			}
		}
	}

	private String getReportContent() {
		String report = null;
		if (logsToSend != null && logsToSend.size() > 0) {
			StringBuilder stringBuilder = new StringBuilder();
			FileReader fr = null;
			BufferedReader br = null;
			try {
				// Only the first file is read, and every line, the last included, ends with '\n'.
				// A read error still returns what was read so far, possibly an empty string.
				fr = new FileReader(logsToSend.get(0)); // Add more if you want
				br = new BufferedReader(fr);
				String line;
				while ((line = br.readLine()) != null) {
					stringBuilder.append(line).append('\n');
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally { // ugly closing resources
				try {
					if (br != null)
						br.close();
					if (fr != null)
						fr.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			report = stringBuilder.toString();

		}
		return report;
	}

	private File[] getLogFiles() {
		File fileDir = new File(AppProperties.getInstance().getDbPath());
		File logDir = new File(fileDir.getParent(), AppUncaughtExceptionHandler.LOG_DIR);
		// File.listFiles returns null when the folder is missing or can't be read. Only .mlasLog
		// files are kept, so the temp subfolder never matches.
		File[] logFiles = logDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(AppUncaughtExceptionHandler.LOG_EXTENSION);
			}
		});
		return logFiles;
	}

	private ArrayList<String> getLogFilesToSend() {
		File fileDir = new File(AppProperties.getInstance().getDbPath());
		File logsToSendDir = new File(fileDir.getParent(), AppUncaughtExceptionHandler.LOG_DIR);
		logsToSendDir = new File(logsToSendDir, AppUncaughtExceptionHandler.LOGS_TO_SEND_DIR);
		// listFiles gives no fixed order, so which copy comes first, and is therefore shown and
		// used as the subject, is not defined.
		File[] logFiles = logsToSendDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(AppUncaughtExceptionHandler.LOG_EXTENSION);
			}
		});
		ArrayList<String> files = new ArrayList<String>();
		for (int i = 0; i < logFiles.length; i++) {
			files.add(logFiles[i].getPath());
		}
		return files;
	}

}
