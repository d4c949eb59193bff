package dorvoza;

/**
 * Thrown by Database and Stmt; the message is SQLite's own (sqlite3_errmsg).
 */
public class Exception extends java.lang.Exception {

	private static final long serialVersionUID = 3285415766381395723L;

	/**
	 * Inside package dorvoza the name Exception means this class, so "throws Exception" there
	 * declares this type.
	 */
	public Exception() {
		super();
	}

	public Exception(String message) {
		super(message);
	}
}
