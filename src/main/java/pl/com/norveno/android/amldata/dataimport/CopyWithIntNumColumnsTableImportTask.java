/*
 * Shared base for import tasks that copy SILP tables while adding a fixed offset, intNumBase, to
 * selected integer-number columns. Subclasses first call getIntNumBaseLcColumns on the current
 * start tag to get the lowercased offset columns, then prepareColumnList. prepareColumnList builds
 * a select list of the SILP columns also present in main and wraps each offset column as
 * "(base+col) AS col".
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;

public abstract class CopyWithIntNumColumnsTableImportTask extends SilpTableImportTask {
	
	private static final boolean DEBUG = false;
	
	/**
	 * Offset added to every int-num column value; fixed for the life of the task.
	 */
	protected final long intNumBase;
	
	protected CopyWithIntNumColumnsTableImportTask(AMLDatabaseImportContext importContext, long intNumBase) {
		super(importContext);
		this.intNumBase = intNumBase;
	}
	
	/**
	 * Requires int_num_columns on the current tag. The value is lowercased and split on commas
	 * without trimming, so "Id, Nr" yields ["id", " nr"] and the second entry matches no column.
	 */
	protected List<String> getIntNumBaseLcColumns(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
		final String intNumColumnsStr = xmlParser.getAttributeValue(null, SilpImportXmlElement.int_num_columns_attribute);
		final List<String> intNumColumns = Arrays.asList(intNumColumnsStr.toLowerCase(Locale.ENGLISH).split(","));
		return intNumColumns;
	}
	
	protected String prepareColumnList(Database dataDb, String dbAlias, String tableName, final List<String> intNumColumns)
			throws dorvoza.Exception {
		final ArrayList<String> silpColumnNames = new ArrayList<String>(((AMLDatabase) dataDb).getTableColumns(dbAlias, tableName));
		final ArrayList<String> dbColumnNames = new ArrayList<String>(((AMLDatabase) dataDb).getTableColumns("main", tableName));
		// When main reports no columns for the table, null is returned, which the subclasses take
		// as nothing to copy.
		if (dbColumnNames.size() == 0) return null;
		
		final String columnList = prepareColumnList(intNumColumns, silpColumnNames, dbColumnNames);
		
		return columnList;
	}

	protected String prepareColumnList(final List<String> intNumColumns,
			final List<String> silpColumnNames,
			final List<String> dbColumnNames) {
		final StringBuilder strBldr = new StringBuilder();
		for (int index=0; index<silpColumnNames.size(); index++) {
			//column in db
			if(!dbColumnNames.contains(silpColumnNames.get(index).toLowerCase(Locale.ENGLISH))){
				continue;
			}
			if (strBldr.length()>0) strBldr.append(',');
			final String columnName = silpColumnNames.get(index);
			if (intNumColumns.indexOf(columnName.toLowerCase(Locale.ENGLISH)) == -1)
				strBldr.append(columnName);
			else {
				strBldr.append('(');
				strBldr.append(intNumBase);
				strBldr.append('+');
				strBldr.append(columnName);
				strBldr.append(") AS ");
				strBldr.append(columnName);
			}
		}
		final String columnList = strBldr.toString();
		return columnList;
	}
}
