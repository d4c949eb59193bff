package dorvoza;

/**
 * One connection to an SQLite database with SpatiaLite, held by the native part of the "dorvoza"
 * library (the sqlite3 handle is kept in a field owned by the native side). Open modes are the
 * SQLite flags: 1 read-only, 2 read-write, 6 read-write and create.
 */
public class Database {

	/**
	 * Set and read only by the native code; the Java code here never touches it.
	 */
	private long handle;

	static {
		// Runs once, when the class is initialized, so the native methods are bound before any
		// instance can call them.
		System.loadLibrary("dorvoza");
	}

	/**
	 * The hook enableTransactionWorkaround runs on the freshly opened connection, before any other
	 * statement.
	 */
	public void open(String path, int mode) throws Exception {
		// The lock makes open exclusive with exec, prepare and close. The hook runs inside the
		// same lock, so no other call sees a connection that is open but not yet set up.
		synchronized (this) {
			_open(path, mode);
			enableTransactionWorkaround(path, mode);
		}
	}

	public void close() throws Exception {
		synchronized (this) {
			_close();
		}
	}

	/**
	 * Runs every statement of the SQL text, one after another. The callback is not used: result
	 * rows are dropped.
	 */
	public void exec(String sql, Object callback) throws Exception {
		synchronized (this) {
			_exec(sql, callback);
		}
	}

	/**
	 * Compiles the first statement of the SQL text; the rest is kept for Stmt.prepare().
	 */
	public Stmt prepare(String sql) throws Exception {
		// The Stmt is created outside the lock; only the native compile uses the connection.
		Stmt stmt = new Stmt();
		synchronized (this) {
			stmt_prepare(sql, stmt);
		}
		return stmt;
	}

	/**
	 * Creates the SpatiaLite metadata tables (spatial_ref_sys, geometry_columns, ...) in a new
	 * database.
	 */
	public void spatialite_create() throws Exception {
		// Goes through exec, so it takes the same lock as any other statement.
		exec("SELECT InitSpatialMetadata(1);", null);
	}

	/**
	 * Called by open on every connection; subclasses add their own settings here.
	 */
	protected void enableTransactionWorkaround(String dbName, int openMode) throws Exception {
	}

	public native long last_insert_rowid();

	public native int last_error();

	public native String error_message();

	/**
	 * Writes the rows of the table as a shapefile set shpPath.shp/.shx/.dbf, the DBF text in the
	 * given charset and with the given field sizes; geomType "NULL" takes the type from the rows.
	 * Returns non-zero on success.
	 */
	public native int dumpShp(String table, String geomColumn, String shpPath, String charset,
			String geomType, AttributeMaxLength[] fields);

	//native methods
	private native void _open(String path, int mode) throws Exception;
	private native void _close() throws Exception;
	protected native void _exec(String sql, Object callback) throws Exception;
	private native void stmt_prepare(String sql, Stmt stmt) throws Exception;
}
