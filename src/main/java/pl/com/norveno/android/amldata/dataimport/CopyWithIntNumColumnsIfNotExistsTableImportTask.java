/*
 * Copies rows of one table from the database under the alias SILP_DB into main through a raw SQL
 * template, adding intNumBase to the values of chosen integer-number columns. importData reads
 * table_name, first_column_name and int_num_columns from the current XML start tag. It calls the
 * inherited prepareColumnList only to decide whether to copy at all, and builds its actual column
 * lists from the columns both databases share. The first column is also passed to the template on
 * its own, as a target name and as a source expression. After running the SQL it steps the parser
 * to the element's end tag.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Task behind the copy_with_int_num_columns_if_not_exists element, as the end-tag check in
 * importData shows.
 */
public class CopyWithIntNumColumnsIfNotExistsTableImportTask extends
		CopyWithIntNumColumnsTableImportTask {

	private static final boolean DEBUG = false;

	public CopyWithIntNumColumnsIfNotExistsTableImportTask(
			AMLDatabaseImportContext importContext,
			long intNumBase) {
		super(importContext, intNumBase);
	}

	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser)
			throws dorvoza.Exception, XmlPullParserException, IOException {
		final String tableName = xmlParser.getAttributeValue(null, SilpImportXmlElement.table_name_attribute);
		final String firstColumnName = xmlParser.getAttributeValue(null, SilpImportXmlElement.first_column_name_attribute);
		
		// The first column fills the ${firstColumnDst} and ${firstColumnSrc} placeholders, so a
		// missing or empty attribute stops the import before any SQL is built.
		if (StringUtils.isNullOrEmpty(firstColumnName)) {
			throw new IllegalStateException("Attribute first_column_name cannot be empty.");
		}
		final List<String> intNumColumns = getIntNumBaseLcColumns(xmlParser);
		// remove columns which not exist in base
		
		String columnList = prepareColumnList(dataDb, "SILP_DB", tableName, intNumColumns);
		
		// Columns are read for both aliases; matchColumns keeps the columns of main that SILP_DB
		// also has, in main's order, compared case-sensitively.
		List<String> silpCols = ((AMLDatabase) dataDb).getTableColumns("SILP_DB", tableName);
		List<String> dbCols = ((AMLDatabase) dataDb).getTableColumns("main", tableName);
		List<String> allColumns = matchColumns(dbCols, silpCols); 
		
		// prepareColumnList returns null only when main reports no columns for this table, so the
		// SQL is skipped while the closing-tag check below still runs.
		if (columnList != null) {
			String sqlCmd = importContext.getTextFromRawResources(R.raw.aml_import_silp_copy_with_column_list_if_not_exists_one_column)
					.replace("${dbAlias}", "SILP_DB")
					.replace("${tableName}", tableName);
			// Both lists are built from the same names; the select list adds the intNumBase offset
			// to int-num columns, as does the first-column check below.
			sqlCmd = sqlCmd.replace("${columnList}", getInsertCols(intNumColumns, allColumns));
			sqlCmd = sqlCmd.replace("${insertColumnList}", getInsertSelect(allColumns)).
					replace("${firstColumnDst}", firstColumnName);
			final String firstColumnSrc;
			// Uses the same offset rule as the select list: with intNumBase 1000000 and id in
			// int_num_columns, the source becomes "id + 1000000". The lookup is exact against the
			// lowercased list, so a mixed-case first_column_name gets no offset.
			if (intNumColumns.contains(firstColumnName))
				firstColumnSrc = String.format(Locale.ENGLISH, "%s + %d", firstColumnName, intNumBase);
			else
				firstColumnSrc = firstColumnName;
			
			sqlCmd = sqlCmd.replace("${firstColumnSrc}", firstColumnSrc);
			
			// On a database error the fully substituted SQL is logged at warning level, then the
			// exception is rethrown unchanged.
			try {
			dataDb.exec(sqlCmd, null);
			}
			catch (dorvoza.Exception ex) {
				Log.w(tag, "SQLCMD="+sqlCmd);
				throw ex;
			}
		}
		
		// next() returns the event right after the start tag and require demands this element's
		// end tag, so the element must have no content, not even whitespace, or an
		// XmlPullParserException is thrown.
		xmlParser.next();
		xmlParser.require(XmlPullParser.END_TAG, null, SilpImportXmlElement.copy_with_int_num_columns_if_not_exists_tag);
	}

	/**
	 * Joins the names with commas and no spaces, e.g. [id, name] gives "id,name"; an empty list
	 * gives an empty string.
	 */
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
	 * Builds the comma-separated select list, wrapping each column whose lowercased name is in
	 * intNumColumns as an offset with its own alias. With intNumBase 1000000, columns [id, name]
	 * and intNumColumns [id] the result is "(1000000+id) AS id,name".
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
	 * Repeated names in dbCols are kept, once for each time they occur.
	 */
	private List<String> matchColumns(List<String> dbCols, List<String> silpCols) {
		List<String> matchCols = new ArrayList<String>();
		for (int index=0; index<dbCols.size(); index++) {
			if(silpCols.contains(dbCols.get(index)))
				matchCols.add(dbCols.get(index));
		}
		return matchCols;
	}
	/**
	 * Same plain comma join as getInsertSelect.
	 */
	private String getInsertCols(List<String> allColumnNames) {
		final StringBuilder strBldr = new StringBuilder();
		for (int index=0; index<allColumnNames.size(); index++) {
			if (index>0) strBldr.append(',');
			final String columnName = allColumnNames.get(index);
			strBldr.append(columnName);
		}
		final String columnList = strBldr.toString();
		return columnList;
	}
}
