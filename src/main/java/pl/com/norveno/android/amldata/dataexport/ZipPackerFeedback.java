/*
 * Callbacks through which ZipPackerTask reports its percentage progress and its final result.
 */
package pl.com.norveno.android.amldata.dataexport;

public interface ZipPackerFeedback {
	public void onZipPackerProgressChange(int progress);
	public void onZipPackerFinish(ZipPackerResult zipResult, String zipPath);
}
