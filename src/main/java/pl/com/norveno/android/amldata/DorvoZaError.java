package pl.com.norveno.android.amldata;

/** Mapped SQLite database errors into Java enum */
public enum DorvoZaError {
	/**
	 * Returned when a message matches none of the known texts.
	 */
	UNSPECIFIED,
	DATABASE_IS_LOCKED,
	NO_SUCH_TABLE,
	PRIMARY_KEY_MUST_BE_UNIQUE,
	DATABASE_DISK_IMAGE_IS_MALFORMED
}
