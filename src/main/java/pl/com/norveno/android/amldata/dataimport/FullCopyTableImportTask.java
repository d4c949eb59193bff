/*
 * Copies a whole table from the database under the alias SILP_DB into main using a raw SQL
 * template, with one column list used for both the insert and the select side. When
 * group_by_columns is set, a grouping template is used and its ${groupByColumns} placeholder
 * receives the attribute text verbatim. The parser is only read, not advanced.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.util.List;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class FullCopyTableImportTask extends SilpTableImportTask {
	private static final boolean DEBUG = false;
	
	public FullCopyTableImportTask(AMLDatabaseImportContext importContext) {
		super(importContext);
	}

	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser)
			throws dorvoza.Exception, XmlPullParserException {
		final String tableName = xmlParser.getAttributeValue(null, SilpImportXmlElement.table_name_attribute);
		final String groupByColumns = xmlParser.getAttributeValue(null, SilpImportXmlElement.group_by_columns_attribute);
		
		// Both column lists come from a single intersection, so the inserted and selected columns
		// line up by position.
		String columnList = prepCols(((AMLDatabase) dataDb).getTableColumns("SILP_DB", tableName),
				((AMLDatabase) dataDb).getTableColumns("main", tableName));
		
		final String sqlCmd;
		if(!StringUtils.isNullOrEmpty(groupByColumns)) {
			sqlCmd = importContext.getTextFromRawResources(R.raw.aml_import_silp_full_copy_group_by_columns)
				.replace("${groupByColumns}", groupByColumns);
		}
		else {
			sqlCmd = importContext.getTextFromRawResources(R.raw.aml_import_silp_full_copy_with_column_list);
		}
		
		dataDb.exec(sqlCmd
				.replace("${dbAlias}", "SILP_DB")
				.replace("${tableName}", tableName)
				.replace("${insertColumnList}", columnList).
				replace("${selectColumnList}", columnList)
			, 
			null);
	}
	/**
	 * Keeps main's columns that SILP_DB also has, matched case-sensitively and in main's order; if
	 * none match, the result is an empty string and both placeholders are filled with nothing.
	 */
	private String prepCols(final List<String> silpColumnNames,final List<String> dbColumns) {
		final StringBuilder strBldr = new StringBuilder();
		for (int index=0; index<dbColumns.size(); index++) {
			
			//column also in SILP table
			if(!silpColumnNames.contains(dbColumns.get(index))){
				continue;
			}
			if (strBldr.length()>0) strBldr.append(',');
			final String columnName = dbColumns.get(index);
			strBldr.append(columnName);
		}
		final String columnList = strBldr.toString();
		return columnList;
	}
}
