package dorvoza.JDBC2z;

import java.sql.Types;

/**
 * Maps SQLite declared column types to java.sql.Types.
 */
public class JDBCDatabaseMetaData {

	/**
	 * Follows SQLite's type affinity rules: INT gives INTEGER; CHAR, CLOB or TEXT give VARCHAR;
	 * BLOB or no type give BLOB; REAL, FLOA or DOUB give DOUBLE; anything else NUMERIC.
	 */
	public static int mapSqlType(String type) {
		// A null type gives VARCHAR, but an empty type gives BLOB below.
		if (type == null) {
			return Types.VARCHAR;
		}
		String t = type.toUpperCase();
		// Checked first, so both "BIGINT" and "POINT" (which contains "INT") give INTEGER.
		if (t.contains("INT")) {
			return Types.INTEGER;
		}
		if (t.contains("CHAR") || t.contains("CLOB") || t.contains("TEXT")) {
			return Types.VARCHAR;
		}
		if (t.contains("BLOB") || t.length() == 0) {
			return Types.BLOB;
		}
		if (t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB")) {
			return Types.DOUBLE;
		}
		return Types.NUMERIC;
	}
}
