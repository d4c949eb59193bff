package dorvoza;

/**
 * One compiled statement of a Database (the sqlite3_stmt handle is kept in a field owned by the
 * native side). The SQL text after the current statement is kept in tail, so prepare() can move on
 * to the next statement. Columns and parameters are numbered as in SQLite: parameters from 1,
 * result columns from 0.
 */
public class Stmt {

	/** Column types returned by column_type, as SQLite numbers them. */
	private static final int SQLITE_INTEGER = 1;
	/**
	 * These must equal SQLite's fundamental type codes, because column() switches on them.
	 */
	private static final int SQLITE_FLOAT = 2;
	private static final int SQLITE_TEXT = 3;
	private static final int SQLITE_BLOB = 4;
	private static final int SQLITE_NULL = 5;

	/**
	 * Set by Database.prepare and by prepare(); owned by the native side.
	 */
	private long handle;
	/**
	 * The SQL text after the current statement; prepare() compiles its next statement from here.
	 */
	private String tail;

	/**
	 * Finalizes the current statement and compiles the next one of the SQL text. Returns false
	 * when no statement is left.
	 */
	public native boolean prepare() throws Exception;

	/**
	 * Returns true when a result row is ready, false when the statement is done.
	 */
	public native boolean step() throws Exception;

	public native void close() throws Exception;

	public native void reset() throws Exception;

	public native void clear_bindings() throws Exception;

	public native void bind(int pos, int value) throws Exception;

	public native void bind(int pos, long value) throws Exception;

	public native void bind(int pos, String value) throws Exception;

	public native void bind(int pos, byte[] value) throws Exception;

	/** Binds SQL NULL. */
	public native void bind(int pos) throws Exception;

	public native int column_count() throws Exception;

	public native String column_name(int col) throws Exception;

	public native int column_type(int col) throws Exception;

	public native int column_int(int col) throws Exception;

	public native long column_long(int col) throws Exception;

	public native double column_double(int col) throws Exception;

	public native String column_string(int col) throws Exception;

	public native byte[] column_bytes(int col) throws Exception;

	/**
	 * The value as Long, Double, String or byte[] by its SQLite type; null for SQL NULL.
	 */
	public Object column(int col) throws Exception {
		switch (column_type(col)) {
		case SQLITE_INTEGER:
			// Read as long, because column_int returns only an int.
			return Long.valueOf(column_long(col));
		case SQLITE_FLOAT:
			return Double.valueOf(column_double(col));
		case SQLITE_BLOB:
			return column_bytes(col);
		case SQLITE_NULL:
			return null;
		// SQLITE_TEXT and any code not listed above come back as a String.
		default:
			return column_string(col);
		}
	}
}
