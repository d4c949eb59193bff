/*
 * Writes a list of files into one zip archive on a background AsyncTask and reports through
 * ZipPackerFeedback. start stores two lists that pair up by index: filesToZip gives the file on
 * disk, and filesInZip gives its entry path in the archive. It also stores the output path, then
 * runs the task. Progress is the share of bytes read out of the total size of all sources. After
 * the finish callback, every source file is deleted whatever the result, while the zip itself is
 * kept. The task is a single AsyncTask field, so each instance can start only once.
 */
package pl.com.norveno.android.amldata.dataexport;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipPackerTask {
	/**
	 * Serves as both the read chunk size and the step by which progress advances.
	 */
	private static final int BUFFER = 2048;
	private List<File> filesToZip;
	private List<File> filesInZip;
	private String zipFile;
	private ZipPackerFeedback zipPackerFeedback;

	public ZipPackerTask(ZipPackerFeedback zipPackerFeedback) {
		this.zipPackerFeedback = zipPackerFeedback;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	// To disable lint warning
	public void start(List<File> filesToZip, List<File> filesInZip, String zipFile) {
		this.filesToZip = filesToZip;
		this.filesInZip = filesInZip;
		this.zipFile = zipFile;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ZipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			ZipTask.execute();
		}
	}

	private AsyncTask<Void, Integer, ZipPackerResult> ZipTask = new AsyncTask<Void, Integer, ZipPackerResult>() {

		@Override
		protected ZipPackerResult doInBackground(Void... params) {

			BufferedInputStream origin = null;
			FileOutputStream dest = null;
			ZipOutputStream out = null;

			try {

				long currentProgress = 0;
				byte data[] = new byte[BUFFER];

				long filesSize = 0;
				File zipF = new File(zipFile);
				dest = new FileOutputStream(zipF);
				out = new ZipOutputStream(new BufferedOutputStream(dest));
				for (File file : filesToZip) {
					// Total bytes of all sources, the denominator for progress.
					filesSize += file.length();
				}

				int i = 0;
				for (File fileToZip : filesToZip) {
					FileInputStream fi = new FileInputStream(fileToZip);
					origin = new BufferedInputStream(fi, BUFFER);

					// The entry name comes from the same index in filesInZip, not from the file on
					// disk.
					ZipEntry entry = new ZipEntry(filesInZip.get(i).getPath());
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
						// Progress is taken before the counter advances by a full BUFFER. For a
						// 5000-byte file, reads of 2048, 2048 and 904 give 0, 40 and 81, and the
						// counter then reaches 6144, which can push later values past 100.
						publishProgress((int) (100 * currentProgress / filesSize));
						currentProgress += BUFFER;
					}
					out.closeEntry();
					origin.close();
					i++;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return ZipPackerResult.FAILED;

			} finally {
				// A return inside finally overrides the try's result, so an error while closing
				// also reports FAILED.
				try {
					if (out != null) {
						out.close();
					}
					if (dest != null) {
						dest.close();
					}
					if (origin != null) {
						origin.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return ZipPackerResult.FAILED;
				}
			}
			return ZipPackerResult.SUCCESS;
		}

		@Override
		protected void onPostExecute(ZipPackerResult result) {
			// The listener is notified before the sources are deleted, and the deletion runs for
			// both results.
			zipPackerFeedback.onZipPackerFinish(result, zipFile);
			for (File file : filesToZip) {
				file.delete();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Caps the value at 100, because the counter advances by whole buffers and can
			// overshoot the total.
			zipPackerFeedback.onZipPackerProgressChange((values[0] <= 100 ? values[0] : 100));
			super.onProgressUpdate(values);
		}

	};

}
