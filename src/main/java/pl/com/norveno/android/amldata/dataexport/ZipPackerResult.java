/*
 * Outcome of one zip run, passed to onZipPackerFinish.
 */
package pl.com.norveno.android.amldata.dataexport;

public enum ZipPackerResult {
    SUCCESS,
    FAILED
}
