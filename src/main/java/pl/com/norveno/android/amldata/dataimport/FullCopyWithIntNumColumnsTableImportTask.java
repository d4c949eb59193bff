/*
 * Copies a whole SILP_DB table into main through the full-copy template, adding intNumBase to the
 * int-num columns named by the current XML tag. The inherited prepareColumnList only decides
 * whether to copy: a null result, given when main reports no columns for the table, skips the SQL.
 * The actual lists come from the columns both databases share, in main's order: the insert list
 * holds plain names and the select list the offset expressions. Afterwards the parser is stepped
 * to the element's end tag.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;

public class FullCopyWithIntNumColumnsTableImportTask extends CopyWithIntNumColumnsTableImportTask {
	
	private static final boolean DEBUG = false;

	public FullCopyWithIntNumColumnsTableImportTask(
			AMLDatabaseImportContext importContext,
			long intNumBase) {
		super(importContext, intNumBase);
	}

	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser)
			throws IOException, XmlPullParserException, dorvoza.Exception {
		final String tableName = xmlParser.getAttributeValue(null, SilpImportXmlElement.table_name_attribute);
		final List<String> intNumColumns = getIntNumBaseLcColumns(xmlParser);
		
		String columnList = prepareColumnList(dataDb, "SILP_DB", tableName, intNumColumns);
		
		List<String> silpCols = ((AMLDatabase) dataDb).getTableColumns("SILP_DB", tableName);
		List<String> dbCols = ((AMLDatabase) dataDb).getTableColumns("main", tableName);
		List<String> allColumns = matchColumns(dbCols, silpCols);
		
		if (columnList != null) {
			String sqlCmd = importContext.getTextFromRawResources(R.raw.aml_import_silp_full_copy_with_column_list)
					.replace("${dbAlias}", "SILP_DB")
					.replace("${tableName}", tableName).replace("${insertColumnList}", getInsertSelect(allColumns));
			// Both lists come from allColumns, so each selected expression lands in the column at
			// the same position; intNumBase 1000000 and [id, name] with id offset give insert
			// "id,name" and select "(1000000+id) AS id,name".
			sqlCmd = sqlCmd.replace("${selectColumnList}", getInsertCols(intNumColumns, allColumns));
			dataDb.exec(sqlCmd, null);
		}
		
		// The element must be empty: require fails on any text, whitespace or child before this
		// element's end tag.
		xmlParser.next();
		xmlParser.require(XmlPullParser.END_TAG, null, SilpImportXmlElement.full_copy_with_int_num_columns_tag);
	}
	
	private String getInsertSelect(List<String> allColumnNames) {
		final StringBuilder strBldr = new StringBuilder();
		for (int index=0; index<allColumnNames.size(); index++) {
			if (index>0) strBldr.append(',');
			final String columnName = allColumnNames.get(index);
			strBldr.append(columnName);
		}
		final String columnList = strBldr.toString();
		return columnList;
	}
	
	/**
	 * Each name is lowercased before the lookup because intNumColumns holds lowercased names;
	 * other columns pass through unchanged.
	 */
	protected String getInsertCols(List<String> intNumColumns, List<String> dbColumnNames) {
		final StringBuilder strBldr = new StringBuilder();
		for (int index=0; index<dbColumnNames.size(); index++) {
			if (index>0) strBldr.append(',');
			final String columnName = dbColumnNames.get(index);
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

	/**
	 * Case-sensitive intersection that keeps main's order and any repeats in dbCols.
	 */
	private List<String> matchColumns(List<String> dbCols, List<String> silpCols) {
		List<String> matchCols = new ArrayList<String>();
		for (int index=0; index<dbCols.size(); index++) {
			if(silpCols.contains(dbCols.get(index)))
				matchCols.add(dbCols.get(index));
		}
		return matchCols;
	}

}
