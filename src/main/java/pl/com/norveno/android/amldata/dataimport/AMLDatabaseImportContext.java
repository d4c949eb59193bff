package pl.com.norveno.android.amldata.dataimport;

/**
 * Help to get resource from different fragments of application.
 */
public interface AMLDatabaseImportContext {

	/**
	 * Receives progress text for display; the importer formats it before the call.
	 */
	void publishProgress(String info);
	boolean isCancelled();

	String getResourceEntryName(int resId);
	String getStringResources(int resId);
	String getTextFromRawResources(int resId);

}
