/*
 * Declares the two modes an import can run in: EMPTY_MODE and UPDATE_MODE.
 */
package pl.com.norveno.android.amldata.dataimport;

public enum AMLDatabaseImportMode {
	EMPTY_MODE, UPDATE_MODE
}
