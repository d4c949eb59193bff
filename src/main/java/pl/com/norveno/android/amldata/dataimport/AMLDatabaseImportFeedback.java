/*
 * Callback that receives import progress text and the final import result.
 */
package pl.com.norveno.android.amldata.dataimport;

public interface AMLDatabaseImportFeedback {

	void onImportProgress(String info);

	void onImportFinish(AMLDatabaseImportResult result);

}
