/*
 * Abstract base for schema components, each bound to one AMLDatabase. Subclasses supply createDb
 * and upgradeDb. The shared updateVersionNumber writes the schema version into the version table.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import dorvoza.Stmt;

public abstract class AMLDatabaseSchemaComponentBase {
	static final String TAG = AMLDatabaseSchemaComponent.class.getSimpleName();
	static final boolean DEBUG = false;
	
	private static final String KEY_VERSION_TABLE = "version";
	private static final String KEY_VERSION_COLUMN = "version_number";

	protected final AMLDatabase amlDb;

	public abstract void createDb(int version) throws dorvoza.Exception;
	public abstract boolean upgradeDb(int oldVersion, int newVersion) throws dorvoza.Exception;

	public AMLDatabaseSchemaComponentBase(AMLDatabase amlDb) {
		this.amlDb = amlDb;
	}

	/**
	 * Updates every row of the version table, so the table should hold exactly one row. Any
	 * dorvoza error is rethrown as IllegalStateException.
	 */
	public void updateVersionNumber(int newVersion) {
		// The format call produces "UPDATE version SET version_number=?". The version itself is
		// bound as parameter 1 rather than written into the text.
		String sqlCmd = "UPDATE %1$s SET %2$s=?";
		sqlCmd = String.format(sqlCmd, KEY_VERSION_TABLE, KEY_VERSION_COLUMN);
		try {
			Stmt stmt = this.amlDb.prepare(sqlCmd);
			try {
				stmt.bind(1, newVersion);
				stmt.step();
			}
			finally {
				// Sits in finally so the statement is released even when bind or step throws.
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new IllegalStateException("DorvoZa error on updateVersionNumber(): " + e.getMessage(), e);
		}
	}
}
