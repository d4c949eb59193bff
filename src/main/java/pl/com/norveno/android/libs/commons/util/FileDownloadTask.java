/*
 * Downloads one URL into one file on an AsyncTask and reports progress and a single DownloadResult
 * to an optional DownloadFeedback on the main thread. execute() creates the inner task, which
 * picks the HTTP or HTTPS path, checks the declared length and the status code, then copies the
 * body through a buffer while watching the cancelled flag. cancel() is only valid after execute().
 * The final result is also kept for getDownloadResult().
 */
package pl.com.norveno.android.libs.commons.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import pl.com.norveno.android.libs.commons.Cancellable;
import pl.com.norveno.android.libs.commons.net.ssl.AllowAllHostnameVerifier;
import pl.com.norveno.android.libs.commons.net.ssl.AllowAllX509TrustManager;

public final class FileDownloadTask implements Cancellable {

    /**
     * Number of bytes requested per read while copying the response body.
     */
    private static final int BUFFER_SIZE_DEFAULT = 64000;
    private static final int CONNECT_TIMEOUT_DEFAULT = 10000;
    /**
     * Responses that declare a length below this are refused before any file is opened.
     */
    private static final int MIN_CONTENT_LENGTH_DEFAULT = 16000;
    private static final int RESPONSE_CODE_OK = HttpURLConnection.HTTP_OK;

    private final URL inputUrl;
    private final File outputFile;
    private final DownloadFeedback downloadFeedback;

    /**
     * Stays null until onDownloadFinish runs on the main thread after the task ends or is
     * cancelled.
     */
    private DownloadResult downloadResult;
    /**
     * Set by cancel() and polled by copyStream between reads on the background thread.
     */
    private boolean cancelled = false;
    /**
     * When true, HTTPS connections get the AllowAll trust manager and hostname verifier in place
     * of the defaults.
     */
    private boolean sslAllowAll = false;
    private int connectTimeout = CONNECT_TIMEOUT_DEFAULT;
    /**
     * When true, any result other than SUCCESS, including CANCELLED, deletes whatever was written
     * to the output file.
     */
    private boolean deleteOutputFileOnFail = true;
    /**
     * Stays null until execute(); cancel(), isExecuted() and getTaskState() all depend on it.
     */
    private DownloadTask downloadTask = null;
    private int minContentLength = MIN_CONTENT_LENGTH_DEFAULT;

    public interface DownloadFeedback {
        void onDownloadFinish(FileDownloadTask task, DownloadResult result);

        /**
         * totalBytes is the declared Content-Length and is -1 when the server did not send one.
         */
        void onDownloadProgress(int readBytes, int totalBytes);
    }

    public enum DownloadResult {
        SUCCESS, CANCELLED, 
        /**
         * Each failure constant names the stage the download had reached when it stopped.
         */
        FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL, FAILED_ON_INVALID_CONTENT_LENGTH,
        FAILED_ON_OPEN_OUTPUT_FILE_STREAM, FAILED_ON_STREAM_COPY;
    }

    public FileDownloadTask(URL inputUrl, File outputFile, DownloadFeedback downloadFeedback) {
        if (inputUrl == null) {
            throw new IllegalArgumentException("Input URL cannot be a null value.");
        } else if (outputFile == null) {
            throw new IllegalArgumentException("Output file cannot be a null value.");
        }
        this.inputUrl = inputUrl;
        this.outputFile = outputFile;
        // Feedback may be null, in which case the outcome is only available through
        // getDownloadResult().
        this.downloadFeedback = downloadFeedback;
    }

    @Override
    public synchronized void cancel() {
        if (downloadTask == null) {
            throw new IllegalStateException("Download cannot be cancelled before it was started.");
        }
        if (!cancelled) {
            cancelled = true;
            // The flag is set before cancelling the AsyncTask so copyStream sees it at its next
            // check. cancel(true) also makes AsyncTask call onCancelled instead of onPostExecute.
            downloadTask.cancel(true);
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @TargetApi(11)
    public synchronized void execute() {
        downloadTask = new DownloadTask();
        // From API 11 a plain execute() runs tasks one after another, so the thread-pool executor
        // is requested explicitly to let downloads run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            downloadTask.execute();
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    public boolean isSslAllowAll() {
        return sslAllowAll;
    }

    public void sslAllowAll(boolean sslAllowAll) {
        this.sslAllowAll = sslAllowAll;
    }

    public boolean isExecuted() {
        return downloadTask != null;
    }

    public AsyncTask.Status getTaskState() {
        // Returns null before execute() has been called.
        return (downloadTask != null) ? downloadTask.getStatus() : null;
    }

    public DownloadResult getDownloadResult() {
        return downloadResult;
    }

    /**
     * Runs on the main thread, called from onPostExecute or onCancelled.
     */
    private void onDownloadFinish(DownloadResult result) {
        downloadResult = result;
        if (downloadFeedback != null) {
            downloadFeedback.onDownloadFinish(this, result);
        }
    }

    private void onDownloadProgress(int readBytes, int totalBytes) {
        if (downloadFeedback != null) {
            downloadFeedback.onDownloadProgress(readBytes, totalBytes);
        }
    }

    private class DownloadTask extends AsyncTask<Void, Integer, DownloadResult> {
        private final String TAG = DownloadTask.class.getSimpleName();

        @Override
        protected DownloadResult doInBackground(Void... params) {
            // Exact match on "https". Every other protocol goes down the plain HTTP path.
            boolean isProtocolHttps = inputUrl.getProtocol().equals("https");
            return isProtocolHttps ? useHttps() : useHttp();
        }

        private DownloadResult useHttp() {
            // failResult is advanced stage by stage so an IOException caught below reports the
            // last stage reached. For example, a failure while creating the FileOutputStream
            // leaves FAILED_ON_OPEN_OUTPUT_FILE_STREAM.
            DownloadResult failResult = DownloadResult.FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL;
            try {
                HttpURLConnection conn = (HttpURLConnection) inputUrl.openConnection();
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(connectTimeout);
                conn.connect();
                int contentLength = conn.getContentLength();
                // A length of -1 (unknown) is accepted. With the default minimum of 16000, a
                // declared 15999 is refused and 16000 passes.
                if (contentLength == -1 || contentLength >= minContentLength) {
                    // Any status other than 200 leaves failResult at
                    // FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL.
                    if (conn.getResponseCode() == RESPONSE_CODE_OK) {
                        try {
                            InputStream inStream = conn.getInputStream();
                            try {
                                failResult = DownloadResult.FAILED_ON_OPEN_OUTPUT_FILE_STREAM;
                                // Passing false truncates an existing file instead of appending to
                                // it.
                                FileOutputStream outStream = new FileOutputStream(outputFile, false);
                                try {
                                    failResult = DownloadResult.FAILED_ON_STREAM_COPY;
                                    copyStream(inStream, outStream, contentLength);
                                    // copyStream returns normally when cancelled, so the flag
                                    // decides between CANCELLED and SUCCESS.
                                    failResult = isCancelled() ? DownloadResult.CANCELLED : DownloadResult.SUCCESS;
                                } finally {
                                    outStream.close();
                                    // Runs after the stream is closed. It also covers an exception
                                    // thrown inside copyStream, because failResult is still
                                    // FAILED_ON_STREAM_COPY at that point.
                                    if (failResult != DownloadResult.SUCCESS && deleteOutputFileOnFail) {
                                        outputFile.delete();
                                    }
                                }
                            } finally {
                                inStream.close();
                            }
                        } finally {
                            conn.disconnect();
                        }
                    }
                } else {
                    failResult = DownloadResult.FAILED_ON_INVALID_CONTENT_LENGTH;
                }
            } catch (IOException ex) {
                // Exceptions thrown while closing streams also end up here and keep the stage
                // result already reached.
                Log.e(TAG, "doInBackground() - IOException: " + ex.getMessage());
            }
            return failResult;
        }

        private DownloadResult useHttps() {
            DownloadResult failResult = DownloadResult.FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL;
            try {
                HttpsURLConnection connS = (HttpsURLConnection) inputUrl.openConnection();
                // The replacement trust manager and hostname verifier apply only to this
                // connection object.
                if (sslAllowAll) {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    // Null key managers and a null SecureRandom make the TLS context use its
                    // defaults for those parts.
                    sc.init(null, new TrustManager[] { new AllowAllX509TrustManager() }, null);
                    connS.setSSLSocketFactory(sc.getSocketFactory());
                    connS.setHostnameVerifier(new AllowAllHostnameVerifier());
                }
                connS.setConnectTimeout(connectTimeout);
                connS.setReadTimeout(connectTimeout);
                connS.connect();
                // From here on, the same length, status and staged-result logic as useHttp
                // applies.
                int contentLength = connS.getContentLength();
                if (contentLength == -1 || contentLength >= minContentLength) {
                    if (connS.getResponseCode() == RESPONSE_CODE_OK) {
                        try {
                            InputStream iS = connS.getInputStream();
                            try {
                                failResult = DownloadResult.FAILED_ON_OPEN_OUTPUT_FILE_STREAM;
                                FileOutputStream fos = new FileOutputStream(outputFile, false);
                                try {
                                    failResult = DownloadResult.FAILED_ON_STREAM_COPY;
                                    copyStream(iS, fos, contentLength);
                                    failResult = isCancelled() ? DownloadResult.CANCELLED : DownloadResult.SUCCESS;
                                } finally {
                                    fos.close();
                                    if (failResult != DownloadResult.SUCCESS && deleteOutputFileOnFail) {
                                        outputFile.delete();
                                    }
                                }
                            } finally {
                                iS.close();
                            }
                        } finally {
                            connS.disconnect();
                        }
                    }
                } else {
                    failResult = DownloadResult.FAILED_ON_INVALID_CONTENT_LENGTH;
                }
            } catch (IOException ex) {
                Log.e(TAG, "doInBackground() - IOException: " + ex.getMessage());
            } catch (NoSuchAlgorithmException ex) {
                // These SSL exceptions can only arise when sslAllowAll is set, and the result
                // stays FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL.
                Log.e(TAG, "SSLContext - NoSuchAlgorithmException: " + ex.getMessage());
            } catch (KeyManagementException ex) {
                Log.e(TAG, "SSL initialization - KeyManagementException: " + ex.getMessage());
            }
            return failResult;
        }

        private void copyStream(InputStream inStream, OutputStream outStream, int contentLength) throws IOException {
            int readed = 0;
            int totalReaded = 0;
            byte[] readBuffer = new byte[BUFFER_SIZE_DEFAULT];
            // The read happens before the cancelled check, so after cancel() one buffer may be
            // read and dropped. The loop also ends when read returns -1 at end of stream.
            while ((readed = inStream.read(readBuffer)) > 0 && !isCancelled()) {
                outStream.write(readBuffer, 0, readed);
                // Publishes the running total: reads of 64000 and then 20000 bytes publish 64000
                // and then 84000 against the same declared total.
                publishProgress(totalReaded += readed, contentLength);
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute once cancelled, so whatever
            // doInBackground returned is dropped and CANCELLED is reported.
            super.onCancelled();
            onDownloadFinish(DownloadResult.CANCELLED);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the number of bytes read so far and values[1] is the declared length,
            // as published by copyStream.
            onDownloadProgress(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            super.onPostExecute(result);
            onDownloadFinish(result);
        }
    }
}
