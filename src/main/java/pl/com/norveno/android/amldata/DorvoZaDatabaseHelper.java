package pl.com.norveno.android.amldata;

import android.util.Log;

import dorvoza.Database;
import dorvoza.Stmt;

/**
 * Helper class for database type dorvoza.Database.
 *
 */
public final class DorvoZaDatabaseHelper {
	
	private static final String MAIN_DB_ALIAS = "main";

	@SuppressWarnings("unused")
	private static final String TAG = DorvoZaDatabaseHelper.class.getSimpleName();

	/**
	 * If exist in database 'dataDb' table 'tableName' with column named 'colName' and integer value 'colBindValue' 
	 * then return <code>true</code>.
	 * In other case return <code>false</code>.
	 */
	public static boolean existsRecordInTable(Database dataDb, String tableName, String colName, int colBindValue) { 
		try {
			// Table and column names are formatted straight into the SQL text, because identifiers
			// cannot be bound; only the value is a bound parameter, and callers must pass real
			// identifiers.
			String sql = String.format("SELECT 1 FROM %s WHERE %s=? LIMIT 1;", tableName, colName);
			Stmt stmt = dataDb.prepare(sql);
			try {
				stmt.bind(1, colBindValue);
				// step() is true when at least one row matches; LIMIT 1 stops the scan at the
				// first hit.
				return stmt.step();
			}
			finally {
				// The statement is closed on every path, including when bind or step throws.
				stmt.close();
			}
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			// Every dorvoza.Exception is rethrown unchecked, so callers never handle the checked
			// type.
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Attach to open database instance 'dataDb' database file 'dbFilePath' as 'dbAlias'.
	 */
	public static void attachDatabase(Database dataDb, String dbFilePath, String dbAlias) {
		try {
			// Single quotes in the path are doubled to keep the SQL string literal intact
			String sqlCmd = String.format("ATTACH DATABASE '%s' AS %s;", String.valueOf(dbFilePath).replace("'", "''"), dbAlias);
			dataDb.exec(sqlCmd, null);
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Return <code>true</code> if exists table <code>tableName</code> in open database instance
	 * <code>dataDb</code> in default 'main' database (see constant {@link #MAIN_DB_ALIAS}).
	 * In other case return <code>false</code>.
	 */
	public static boolean containsTable(Database dataDb, String tableName) {
		return containsTable(dataDb, tableName, null);
	}

	
	/**
	 * Return <code>true</code> if exists table named <code>tableName</code> in open database instance
	 * <code>dataDb</code>, database with <code>dbAlias</code>. If <code>dbAlias</code> is <code>null</code>
	 * then default alias 'main' is used (see constant {@link #MAIN_DB_ALIAS}).
	 * In other case return <code>false</code>.
	 */
	public static boolean containsTable(Database dataDb, String tableName, String dbAlias) {
		try {
			// sqlite_master is looked up in the chosen schema, so tables of an attached database
			// are found only under its alias. The name is compared exactly through the bound
			// parameter.
			Stmt stmt = dataDb.prepare(String.format("SELECT 1 FROM %s.sqlite_master WHERE type='table' AND name=?;", dbAlias != null ? dbAlias : MAIN_DB_ALIAS));
			try {
				stmt.bind(1, tableName);
				return stmt.step();
			}
			finally {
				stmt.close();
			}
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Detach database attached as alias dbAlias.
	 */
	public static void detachDatabase(Database dataDb, String dbAlias) {
		try {
			// The alias is inserted unquoted and must match the one used at attach time.
			String sqlCmd = String.format("DETACH DATABASE %s;", dbAlias);
			dataDb.exec(sqlCmd, null);
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Return rowid value of last insert row into table/view in open database instance
	 * <code>dataDb</code>.
	 */
	public static Long selectLastInsertRowId(Database dataDb) {
		try {
			// last_insert_rowid() belongs to this connection, so the insert must have run on the
			// same Database instance.
			Stmt selectStmt = dataDb.prepare("SELECT last_insert_rowid();");
			try {
				if (selectStmt.step()) {
					return selectStmt.column_long(0);
				}
				else {
					return null;
				}
			}
			finally {
				selectStmt.close();
			}
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Return MAX(colName) value from 'main' default database table tableName 
	 * in open database instance dataDb.
	 */
	public static Integer selectMaxIntColumnValue(Database dataDb, String tableName, String colName) {
		return selectMaxIntColumnValue(dataDb, tableName, colName, null);
	}
	
	/**
	 * Return MAX(colName) value from database 'dbAlias' table tableName 
	 * in open database instance dataDb.
	 */
	public static Integer selectMaxIntColumnValue(Database dataDb, String tableName, String colName, String dbAlias) {
		try {
			// An aggregate with no GROUP BY always returns one row, even for an empty table. The
			// null branch below is then not reached for an empty table; column_int gives whatever
			// dorvoza returns for a NULL MAX.
			Stmt selectStmt = dataDb.prepare(String.format("SELECT MAX(%s) FROM %s.%s;", colName, dbAlias != null ? dbAlias : MAIN_DB_ALIAS, tableName));
			try {
				if (selectStmt.step()) {
					return selectStmt.column_int(0);
				}
				else {
					return null;
				}
			}
			finally {
				selectStmt.close();
			}
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Return MIN(colName) integer value from database 'dbAlias' table tableName 
	 * in open database instance dataDb.
	 */
	public static Integer selectMinIntColumnValue(Database dataDb, String tableName, String colName, String dbAlias) {
		try {
			// As with MAX, an empty table still yields one row holding NULL, not a missing row.
			Stmt selectStmt = dataDb.prepare(String.format("SELECT MIN(%s) FROM %s.%s;", colName, dbAlias != null ? dbAlias : MAIN_DB_ALIAS, tableName));
			try {
				if (selectStmt.step()) {
					return selectStmt.column_int(0);
				}
				else {
					return null;
				}
			}
			finally {
				selectStmt.close();
			}
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}
	
}
