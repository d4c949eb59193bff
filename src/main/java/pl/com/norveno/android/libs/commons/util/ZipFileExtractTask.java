/*
 * Extracts every entry of a zip file into an output directory on an AsyncTask, reporting
 * percentage progress and one ExtractResult to an optional ExtractFeedback. execute() may be
 * called once. The task checks the input file and the output directory, then walks the entries in
 * order, writing directories and files, and stops at the first failure or cancellation. Failure
 * text is kept for getErrorDetails(), and the paths it creates or writes are collected for
 * getExtractedDirsAndFiles().
 */
package pl.com.norveno.android.libs.commons.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public final class ZipFileExtractTask {

    private final String inputFilePath;
    private final String outputDirPath;

    /**
     * When false, a target file that already exists aborts extraction with
     * FAILED_ON_OVERWRITE_SETTING.
     */
    private boolean canOverwriteExistingFilesFlag = true;
    private ExtractTask extractTask = null;
    /**
     * Holds the message of the failure that ended the task. It stays null when nothing failed.
     */
    private String errorDetails = null;
    /**
     * Set on the main thread when the task ends or is cancelled; isFinished() tests it for null.
     */
    private ExtractResult extractResult = null;
    /**
     * Absolute paths written by the background thread: the output directory if it was created
     * here, parent directories created for files, each directory entry created, and each file
     * opened for writing.
     */
    private ArrayList<String> extractedDirsAndFiles;

    public enum ExtractResult {
        SUCCESS, CANCELLED, 
        FAILED_ON_ZIP_FILE, FAILED_ON_OUTPUT, FAILED_ON_IO_EXCEPTION,
        FAILED_ON_ZIP_EXCEPTION, FAILED_ON_OVERWRITE_SETTING;
    }

    public interface ExtractFeedback {
        void onExtractFinish(ZipFileExtractTask task, ExtractResult extractResult);

        void onExtractProgress(int percent);
    }

    public ZipFileExtractTask(String zipInputFilePath, String outputDirPath) {
        if (StringUtils.isNullOrEmpty(zipInputFilePath)) {
            throw new IllegalArgumentException("Zip input file path cannot be empty.");
        } else if (StringUtils.isNullOrEmpty(outputDirPath)) {
            throw new IllegalArgumentException("Output dir path cannot be empty.");
        } else {
            this.extractedDirsAndFiles = new ArrayList<String>();
            this.inputFilePath = zipInputFilePath;
            this.outputDirPath = outputDirPath;
        }
    }

    public boolean canOverwriteExistingFiles() {
        return canOverwriteExistingFilesFlag;
    }

    @TargetApi(11)
    public void execute(ExtractFeedback extractFeedback) {
        // A second call throws even after the first run has finished.
        if (isExecuted()) {
            throw new IllegalStateException("This instance can be executed only once.");
        } else {
            this.extractTask = new ExtractTask(extractFeedback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The input path is passed as the single parameter that doInBackground expects.
                this.extractTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputFilePath);
            } else {
                this.extractTask.execute(inputFilePath);
            }
        }
    }

    public Collection<String> getExtractedDirsAndFiles() {
        // Returns the live list that the background thread is still filling while the task runs.
        return extractedDirsAndFiles;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public String getOutputDirPath() {
        return outputDirPath;
    }

    public boolean isExecuted() {
        return extractTask != null;
    }

    public boolean isFinished() {
        return extractResult != null;
    }

    public void setCanOverwriteExistingFiles(boolean canOverwriteExistingFiles) {
        this.canOverwriteExistingFilesFlag = canOverwriteExistingFiles;
    }

    private class ExtractTask extends AsyncTask<String, Integer, ExtractResult> {
        /**
         * Number of bytes requested per read when copying an entry.
         */
        private static final int BUFFER_SIZE_DEFAULT = 64000;
        private final ExtractFeedback extractFeedback;

        public ExtractTask(ExtractFeedback extractFeedback) {
            this.extractFeedback = extractFeedback;
        }

        @Override
        protected ExtractResult doInBackground(String... params) {
            ExtractResult result = ExtractResult.SUCCESS;
            // execute() always passes exactly one parameter, so this branch only guards other
            // callers.
            if (params.length != 1) {
                throw new IllegalArgumentException("Task need one parameters to run: zipInputFilePath.");
            } else {
                File zipInputFile = new File(params[0]);
                if (!zipInputFile.exists()) {
                    errorDetails = "Zip input file doesn't exist.";
                    result = ExtractResult.FAILED_ON_ZIP_FILE;
                } else {
                    File outputDir = new File(outputDirPath);
                    // An existing directory is reused, but an existing plain file at that path is
                    // an error.
                    if (outputDir.exists()) {
                        if (!outputDir.isDirectory()) {
                            errorDetails = "Output path reference a file, not directory.";
                            return ExtractResult.FAILED_ON_OUTPUT;
                        }
                    } else if (!outputDir.mkdirs()) {
                        errorDetails = "Output directory cannot be created.";
                        return ExtractResult.FAILED_ON_OUTPUT;
                    } else {
                        // The output directory is recorded only when this task created it.
                        extractedDirsAndFiles.add(outputDir.getAbsolutePath());
                    }
                    result = extractZipEntries(zipInputFile, outputDir);
                }
                return result;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Called instead of onPostExecute after cancellation, so the CANCELLED returned by
            // extractZipEntries is replaced by this same value.
            onExtractFinish(ExtractResult.CANCELLED);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (extractFeedback != null) {
                // The percentage is a whole number from 0 to 100, as computed in
                // extractZipEntries.
                extractFeedback.onExtractProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(ExtractResult result) {
            super.onPostExecute(result);
            onExtractFinish(result);
        }

        private void onExtractFinish(ExtractResult result) {
            extractResult = result;
            if (extractFeedback != null) {
                extractFeedback.onExtractFinish(ZipFileExtractTask.this, result);
            }
        }

        private void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
            int readed = 0;
            byte[] readBuffer = new byte[BUFFER_SIZE_DEFAULT];
            // Copies until read returns -1 at end of stream; no cancellation check happens inside
            // a single entry.
            while ((readed = inStream.read(readBuffer)) > 0) {
                outStream.write(readBuffer, 0, readed);
            }
        }

        private ExtractResult extractZipEntries(File zipInputFile, File outputDir) {
            ExtractResult result;
            String entryName = null;
            try {
                ZipFile zipFile = new ZipFile(zipInputFile);
                try {
                    // The entry count is the divisor for progress. The loop body only runs when
                    // entries exist, so the division never sees zero.
                    int entriesCount = zipFile.size();
                    int entryNumber = 0;
                    Enumeration<ZipEntry> zipEntries = (Enumeration<ZipEntry>) zipFile.entries();
                    while (zipEntries.hasMoreElements()) {
                        // Checked only between entries, so a file already being copied is finished
                        // first.
                        if (isCancelled()) {
                            return ExtractResult.CANCELLED;
                        } else {
                            entryNumber++;
                            ZipEntry entry = zipEntries.nextElement();
                            entryName = entry.getName();
                            result = extractZipEntry(outputDir, zipFile, entry);
                            if (result == ExtractResult.SUCCESS) {
                                // Integer percentage: the 3rd of 8 entries gives 300 / 8 = 37.
                                publishProgress((entryNumber * 100) / entriesCount);
                            } else {
                                // The first failing entry ends the walk, and files extracted
                                // before it remain on disk.
                                return result;
                            }
                        }
                    }
                    result = ExtractResult.SUCCESS;
                } finally {
                    // Closes the zip on every path, including the early returns inside the loop.
                    zipFile.close();
                }
            } catch (ZipException ex) {
                // ZipException is a subclass of IOException, so it must be caught first. entryName
                // is still null if opening the zip itself failed.
                errorDetails = "ZipException: Failed on entry: " + entryName + StringUtils.NEW_LINE + ex.toString();
                ex.printStackTrace();
                result = ExtractResult.FAILED_ON_ZIP_EXCEPTION;
            } catch (IOException ex) {
                errorDetails = "IOException: Failed on entry: " + entryName + StringUtils.NEW_LINE + ex.toString();
                ex.printStackTrace();
                result = ExtractResult.FAILED_ON_IO_EXCEPTION;
            }
            return result;
        }

        private ExtractResult extractZipEntry(File outputDir, ZipFile zipFile, ZipEntry entry) throws FileNotFoundException,
                IOException {
            // Reject entries whose names would resolve outside of the output directory
            String outputDirCanonicalPath = outputDir.getCanonicalPath();
            // Canonical paths resolve ".." segments. An entry "../x.txt" under /data/out resolves
            // to /data/x.txt and fails both tests. The appended separator stops /data/out2 from
            // passing as inside /data/out.
            String entryCanonicalPath = new File(outputDir, entry.getName()).getCanonicalPath();
            if (!entryCanonicalPath.equals(outputDirCanonicalPath)
                    && !entryCanonicalPath.startsWith(outputDirCanonicalPath + File.separator)) {
                errorDetails = "Entry points outside of output directory: " + entry.getName();
                return ExtractResult.FAILED_ON_OUTPUT;
            }
            // The entry is handled as a directory or a file depending on its own directory flag.
            return entry.isDirectory() ? extractZipDirectory(outputDir, entry) : extractZipFile(outputDir, zipFile, entry);
        }

        private ExtractResult extractZipFile(File outputDir, ZipFile zipFile, ZipEntry entry) throws FileNotFoundException,
                IOException {
            ExtractResult result;
            File newFile = new File(outputDir, entry.getName());
            // A file entry's parent may not exist yet when the archive has no matching directory
            // entry.
            if (!newFile.getParentFile().exists()) {
                if (!newFile.getParentFile().mkdirs()) {
                    errorDetails = "Cannot create output directory: " + newFile.getParent();
                    return ExtractResult.FAILED_ON_OUTPUT;
                } else {
                    extractedDirsAndFiles.add(newFile.getParent());
                }
            }
            // An unwritable existing file fails with FAILED_ON_OUTPUT before the overwrite flag is
            // even consulted.
            if (newFile.exists()) {
                if (!newFile.canWrite()) {
                    errorDetails = "File cannot be written to: " + newFile.getAbsolutePath();
                    return ExtractResult.FAILED_ON_OUTPUT;
                }
                if (!canOverwriteExistingFilesFlag) {
                    errorDetails = "Overwriting existing files was disabled. It cannot write existing file: " + newFile.getAbsolutePath();
                    return ExtractResult.FAILED_ON_OVERWRITE_SETTING;
                }

            }
            // Passing false truncates the existing file before writing the entry's contents.
            FileOutputStream outStream = new FileOutputStream(newFile, false);
            try {
                // The path is recorded before copying, so a copy that throws still leaves the
                // partly written file listed.
                extractedDirsAndFiles.add(newFile.getAbsolutePath());
                InputStream inStream = zipFile.getInputStream(entry);
                try {
                    copyStream(inStream, outStream);
                    result = ExtractResult.SUCCESS;
                } finally {
                    inStream.close();
                }
            } finally {
                outStream.close();
            }
            return result;
        }

        private ExtractResult extractZipDirectory(File outputDir, ZipEntry entry) {
            File newDir = new File(outputDir, entry.getName());
            // A directory that already exists counts as success and is not added to the list.
            if (!newDir.exists()) {
                if (!newDir.mkdirs()) {
                    errorDetails = "Cannot create output directory: " + newDir.getAbsolutePath();
                    return ExtractResult.FAILED_ON_OUTPUT;
                } else {
                    extractedDirsAndFiles.add(newDir.getAbsolutePath());
                }
            }
            return ExtractResult.SUCCESS;
        }
    }
}
