/*
 * Maps a dorvoza.Exception to a DorvoZaError by testing its message against fixed texts: an exact
 * match for the primary-key and malformed-image cases, a prefix for a missing table, and a set of
 * fragments for a locked database; any other message gives UNSPECIFIED.
 */
package pl.com.norveno.android.amldata;

import java.util.StringTokenizer;

/** Simple parser of SQLite errors handled as dorvoza.Exception */
public final class DorvoZaExceptionParser {
	
	/**
	 * Split on PART_SEPARATOR into "database" and " is locked", with the leading space kept
	 * because StringTokenizer does not trim, so "database table is locked" matches.
	 */
	private static final String DATABASE_IS_LOCKED_PARTS = "database; is locked";
	private static final String PRIMARY_KEY_MUST_BE_UNIQUE_MESSAGE = "PRIMARY KEY must be unique";
	private static final String NO_SUCH_TABLE_PREFIX = "no such table:";
	private static final String DATABASE_DISK_IMAGE_IS_MALFORMED_MESSAGE = "database disk image is malformed";
	
	private static final String PART_SEPARATOR = ";";

	/** Try parse SQLite error message from dorvoza.Exception error message. */
	public static DorvoZaError parse(dorvoza.Exception ex) {
		// Checks run in this order and the first match wins.
		if (PRIMARY_KEY_MUST_BE_UNIQUE_MESSAGE.equals(ex.getMessage())) {
			return DorvoZaError.PRIMARY_KEY_MUST_BE_UNIQUE;
		}
		else if (ex.getMessage().startsWith(NO_SUCH_TABLE_PREFIX)) {
			return DorvoZaError.NO_SUCH_TABLE; 
		}
		else if (constainsAllParts(ex.getMessage(), DATABASE_IS_LOCKED_PARTS)) {
			return DorvoZaError.DATABASE_IS_LOCKED;
		}
		else if (DATABASE_DISK_IMAGE_IS_MALFORMED_MESSAGE.equals(ex.getMessage())) {
			return DorvoZaError.DATABASE_DISK_IMAGE_IS_MALFORMED;
		}
		return DorvoZaError.UNSPECIFIED;
	}
	
	/**
	 * Returns true only if every separator-delimited fragment occurs somewhere in the message, in
	 * any order.
	 */
	static boolean constainsAllParts(String message, String parts) {
		StringTokenizer partsTokenizer = new StringTokenizer(parts, PART_SEPARATOR);
		while (partsTokenizer.hasMoreTokens()) {
			String part = partsTokenizer.nextToken();
			if (!message.contains(part)) {
				return false;
			}
		}
		return true;
	}
	
}
