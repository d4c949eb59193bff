/*
 * Copies one table from the attached SILP database into the main database, as described by a
 * copy_if_not_exists element of the import plan. Table and key column names come from the
 * element's attributes. Only columns present in both tables are copied, in the local table's
 * order. A one- or two-key SQL template is chosen from raw resources, its placeholders are filled,
 * and it runs as a single statement. The parser is then left on the element's end tag.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Database;
import dorvoza.Stmt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class CopyIfNotExistsOfSilpTableImportTask extends SilpTableImportTask {

	private static final boolean DEBUG = false;

	public CopyIfNotExistsOfSilpTableImportTask(AMLDatabaseImportContext importContext) {
		super(importContext);
	}

	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser) throws dorvoza.Exception,
			XmlPullParserException, IOException {

		String sqlCmd;
		String tableName = xmlParser.getAttributeValue(null, "table_name");
		String firstColumnName = xmlParser.getAttributeValue(null, "first_column_name");
		if(StringUtils.isNullOrEmpty(firstColumnName)) {
			throw new IllegalStateException("Attribute first_column_name cannot be empty.");
		}
		String secondColumnName = xmlParser.getAttributeValue(null, "second_column_name");

		// Import non geometry data for this table.

		List<String> silpCols = ((AMLDatabase)dataDb).getTableColumns(AMLDatabaseImportTask.SILP_DB_ALIAS, tableName);
		List<String> dbCols = ((AMLDatabase)dataDb).getTableColumns("main", tableName);

		List<String> allColumns = matchColumns(dbCols, silpCols);

		// An absent or empty second_column_name selects the one-key template. Otherwise the second
		// key is substituted first, and the shared placeholders follow for either template.
		if(StringUtils.isNullOrEmpty(secondColumnName)) {
			sqlCmd = importContext.getTextFromRawResources(R.raw.aml_import_silp_copy_if_not_exists_one_column);
		} else {
			sqlCmd = importContext.getTextFromRawResources(
					R.raw.aml_import_silp_copy_if_not_exists_two_columns).
					replace("${secondColumnName}", secondColumnName);
		}
		sqlCmd = sqlCmd.
				replace("${dbAlias}", AMLDatabaseImportTask.SILP_DB_ALIAS).
				replace("${tableName}", tableName).
				replace("${firstColumnName}", firstColumnName);
		// An empty column intersection yields empty lists in both places.
		sqlCmd = sqlCmd.replace("${insertColumnList}", getInsertCols(allColumns));
		// The placeholder text must match the template exactly, because replace leaves an
		// unmatched placeholder in the SQL.
		sqlCmd = sqlCmd.replace("${selctColumnList}", getInsertSelect(allColumns));

		Stmt insertStmt = dataDb.prepare(sqlCmd);
		try {
			// One step executes the whole insert-select; its return value is not needed.
			insertStmt.step();
		} finally {
			insertStmt.close();
		}

		// The element must have no content: anything before its end tag makes require throw
		// XmlPullParserException.
		xmlParser.next();
		xmlParser.require(XmlPullParser.END_TAG, null, "copy_if_not_exists");
	}

	/*
	 * Keeps only the columns that exist in both tables, in the order of the local table.
	 */
	private List<String> matchColumns(List<String> dbCols, List<String> silpCols)
	{
		List<String> matchCols = new ArrayList<String>();

		// For example, local columns [id, name, area] and SILP columns [area, id] give [id, area].
		for(int index=0;index<dbCols.size();index++) {
			if(silpCols.contains(dbCols.get(index))) {
				matchCols.add(dbCols.get(index));
			}
		}

		return matchCols;
	}

	/**
	 * Builds the select list with the src. prefix, which the template must use as the source
	 * table's alias. For example, [id, area] gives "src.id,src.area".
	 */
	private String getInsertSelect(List<String> allColumnNames)
	{
		StringBuilder strBldr = new StringBuilder();
		for(int index=0;index<allColumnNames.size();index++) {
			if(index>0) {
				strBldr.append(',');
			}

			String columnName = allColumnNames.get(index);

			strBldr.append("src.");
			strBldr.append(columnName);
		}

		String columnList = strBldr.toString();

		return columnList;
	}

	/**
	 * Yields the same columns without a prefix, in the same order as the select list, so each
	 * inserted column lines up with its source. For example, [id, area] gives "id,area".
	 */
	private String getInsertCols(List<String> allColumnNames)
	{
		StringBuilder strBldr = new StringBuilder();
		for(int index=0;index<allColumnNames.size();index++) {
			if(index>0) {
				strBldr.append(',');
			}

			String columnName = allColumnNames.get(index);

			strBldr.append(columnName);
		}

		String columnList = strBldr.toString();

		return columnList;
	}
}
