package dorvoza;

/**
 * SQLite's flags for Database.open.
 */
public final class Constants {
	/**
	 * Values are SQLite's open flags, passed unchanged to Database.open as mode.
	 */
	public static final int SQLITE_OPEN_READONLY = 1;
	public static final int SQLITE_OPEN_READWRITE = 2;
}
