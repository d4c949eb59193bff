/*
 * Packs the chosen measurement layers into a zip file, optionally with the media files their rows
 * reference, and offers the zip through a share chooser. export empties a temp/shapes working
 * folder, shows a progress dialog, and starts a background task. That task writes the shapefiles
 * for each layer through AMLDatabase and copies media into a subfolder named after mediaDir. When
 * it succeeds, the task collects the written files and hands them to ZipPackerTask. ZipPackerTask
 * reports back through the ZipPackerFeedback methods here, which update or close the dialog and
 * launch the chooser. The context must be a FragmentActivity, because it is cast to one to show
 * the dialog.
 */
package pl.com.norveno.android.amldata.dataexport;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementExportItem;

public class ExportMeasurement implements ZipPackerFeedback {

	/**
	 * The time part uses hyphens, so the generated zip name contains no colons.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH-mm-ss";
	/**
	 * export's cleanup keeps files with this prefix, so earlier zips survive a new export.
	 */
	private static final String ZIP_NAME = "pomiary-";
	private static final String ZIP_EXTENSION = ".zip";
	/**
	 * Encoding handed to createShapeFiles for the written shapefiles.
	 */
	private static final String CHARSET_CP1250 = "CP1250";
	private static final String MIME_ZIP = "application/zip";
	private final Context context;
	private List<MeasurementExportItem> layerNames;
	private ExportProgressDialog progressDialog;
	private File tempDir;
	private File mediaDir;
	/**
	 * Replaced by every export call; the default matters only before the first call.
	 */
	private boolean attachMultimedia = true;

	public ExportMeasurement(Context context, File mediaDir) {
		this.context = context;
		this.mediaDir = mediaDir;
		progressDialog = new ExportProgressDialog();
	}

	/**
	 * exportTask is a single AsyncTask field, and an AsyncTask can be executed only once, so each
	 * instance supports one export call.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	// To disable lint warning
	public void export(List<MeasurementExportItem> layerNames, boolean attachMultimedia) {
		this.attachMultimedia = attachMultimedia;
		this.layerNames = layerNames;
		tempDir = Environment.getExternalStorageDirectory();
		// Falls back to the data directory when external storage gives no path.
		if (tempDir == null) {
			tempDir = Environment.getDataDirectory();
		}
		tempDir = new File(tempDir, "temp");
		tempDir = new File(tempDir, "shapes");
		// Old non-zip files are removed so that onPostExecute's name-prefix scan picks up only
		// files from this run.
		if (tempDir.exists()) {
			for (File file : tempDir.listFiles()) {
				if (!file.getName().startsWith(ZIP_NAME)) {
					file.delete();
				}
			}
		} else {
			tempDir.mkdirs();
		}
		// The media subfolder is a directory, so the loop above cannot delete it; it is removed
		// with its content here.
		File tempMediaDir = new File(tempDir, mediaDir.getName());
		if (tempMediaDir.exists()) {
			FileHelper.deleteDirectoryWithContent(tempMediaDir);
		}

		FragmentManager fm = ((FragmentActivity) this.context).getSupportFragmentManager();
		progressDialog.show(fm, "progress DIALOG");

		// Runs on the thread pool rather than the default serial executor, so other queued
		// AsyncTasks do not block it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					layerNames.toArray(new MeasurementExportItem[layerNames.size()]));
		} else {
			exportTask.execute(layerNames.toArray(new MeasurementExportItem[layerNames.size()]));
		}
	}

	/**
	 * Takes the layers as parameters, publishes a percentage, and returns whether every layer was
	 * exported.
	 */
	private AsyncTask<MeasurementExportItem, Integer, Boolean> exportTask = new AsyncTask<MeasurementExportItem, Integer, Boolean>() {

		@Override
		protected void onPreExecute() {
			progressDialog
					.setMessage(String.format(context.getString(R.string.measurement_export_progress_layer), 0));

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(MeasurementExportItem... layerNames) {
			final int layersToExport = layerNames.length;
			// An empty selection returns false, which shows the failure toast.
			if (layersToExport != 0) {
				int counter = 1;
				for (MeasurementExportItem layerName : layerNames) {
					// Stops at the first layer that fails; files already written stay until the
					// next export clears them.
					if (!AMLDatabase.getInstance().createShapeFiles(layerName.getTableName(), CHARSET_CP1250, tempDir,
							layerName.getAttributesLength())) {
						return false;
					}
					if (attachMultimedia) {

						List<AttributeTableItem> items = AMLDatabase.getInstance().getAttributeTableItems(
								layerName.getTableName(), null, 0);

						// Column types are read from the first row; a layer with no rows has no media.
						List<AttributeTypes> attrs = items.isEmpty() ? new ArrayList<AttributeTypes>() : items.get(0).getTypes();

						// Collects the indexes of photo, movie and record columns, which hold
						// media file names.
						ArrayList<Integer> multimediaCols = new ArrayList<Integer>();
						for (int i = 0; i < attrs.size(); i++) {
							AttributeTypes attr = attrs.get(i);
							if (attr.equals(AttributeTypes.PHOTO) || attr.equals(AttributeTypes.MOVIE)
									|| attr.equals(AttributeTypes.RECORD)) {
								multimediaCols.add(i);
							}
						}

						for (AttributeTableItem item : items) {

							for (int index : multimediaCols) {
								// The cell is split on ';', and each part is treated as a file
								// name inside mediaDir.
								ArrayList<String> fileNames = StringUtils.splitStringByChar((String) item.getValues()
										.get(index), ';');

								File tempMediaDir = new File(tempDir, mediaDir.getName());
								// The folder is created only when there is something to copy, so
								// onPostExecute adds media only if some name was found.
								if (fileNames.size() > 0 && !tempMediaDir.exists()) {
									tempMediaDir.mkdirs();
								}
								for (String fileName : fileNames) {
									try {
										FileHelper.copy(new File(mediaDir, fileName), new File(tempMediaDir, fileName));
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}

						}
					}
					// Integer math with counter incremented after use: with 3 layers, the steps
					// are 100*1/3=33, 66, then 100.
					publishProgress(100 * counter++ / layersToExport);
				}
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Zipping goes on in a second task, and the progress dialog stays open for its
				// messages.
				ZipPackerTask zipTask = new ZipPackerTask(ExportMeasurement.this);

				String zipFileName = ZIP_NAME
						+ new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date()) + ZIP_EXTENSION;

				List<File> filesToZip = new ArrayList<File>();
				List<File> filesInZip = new ArrayList<File>();

				// Every file in tempDir whose name starts with a table name is added at the root
				// of the zip.
				for (MeasurementExportItem layerName : layerNames) {
					for (File file : tempDir.listFiles()) {
						if (file.getName().startsWith(layerName.getTableName())) {
							filesToZip.add(new File(tempDir, file.getName()));
							filesInZip.add(new File(file.getName()));
						}
					}
				}

				// Media files go under a folder in the zip named like mediaDir.
				File tempMediaDir = new File(tempDir, mediaDir.getName());
				if (tempMediaDir.exists()) {
					for (File file : tempMediaDir.listFiles()) {
						filesToZip.add(file);
						filesInZip.add(new File(mediaDir.getName(), file.getName()));
					}
				}

				// The zip is written into tempDir itself; its prefix keeps it from being deleted
				// by the next export.
				zipTask.start(filesToZip, filesInZip, new File(tempDir, zipFileName).getPath());

			} else {
				Toast.makeText(context, R.string.measurement_export_progress_export_failed, Toast.LENGTH_LONG).show();
				if (progressDialog != null && progressDialog.isVisible()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the percentage published by doInBackground.
			progressDialog.setMessage(String.format(context.getString(R.string.measurement_export_progress_layer),
					values[0]));
			super.onProgressUpdate(values);
		}

	};

	/**
	 * Called from ZipPackerTask's onProgressUpdate, so it runs on the UI thread.
	 */
	@Override
	public void onZipPackerProgressChange(int progress) {
		progressDialog.setMessage(String.format(context.getString(R.string.measurement_export_progress_zipping),
				progress));
	}

	@Override
	public void onZipPackerFinish(ZipPackerResult zipResult, String zipPath) {

		if (ZipPackerResult.SUCCESS.equals(zipResult)) {
			// The archive is shared as a file URI with the zip MIME type.
			Uri fileURI = Uri.fromFile(new File(zipPath));
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
			sendIntent.setType(MIME_ZIP);
			context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.measurement_export_chooser_text)));
		} else if (ZipPackerResult.FAILED.equals(zipResult)) {
			Toast.makeText(context, R.string.measurement_export_progress_zipping_failed, Toast.LENGTH_LONG).show();
		}
		// The dialog is closed after either result.
		if (progressDialog != null && progressDialog.isVisible()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

}
