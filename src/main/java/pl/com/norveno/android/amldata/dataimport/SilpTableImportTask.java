/*
 * Base of the SILP table import tasks: each gets an import context and implements importData,
 * reading its settings from the attributes of the XML start tag the parser currently sits on.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SilpTableImportTask  {

	protected final AMLDatabaseImportContext importContext;
	
	protected final String tag;
	
	protected SilpTableImportTask(AMLDatabaseImportContext importContext) {
		this.importContext = importContext;
		// Uses the runtime class name, so log lines show the concrete subclass.
		this.tag = this.getClass().getSimpleName();
	}
	
	public abstract void importData(Database dataDb, XmlPullParser xmlParser) throws dorvoza.Exception, XmlPullParserException, IOException;
}
