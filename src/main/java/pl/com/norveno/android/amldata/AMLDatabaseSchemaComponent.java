/*
 * A new database runs the base create script, then the v11 update script. An upgrade from a
 * version below 11 runs only the v11 script.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import pl.com.norveno.android.libs.mlas.R;

class AMLDatabaseSchemaComponent extends AMLDatabaseSchemaComponentBase {
	public AMLDatabaseSchemaComponent(AMLDatabase amlDb) {
		super(amlDb);
	}
	
	@Override
	public void createDb(int version) throws dorvoza.Exception {
		Log.d("AMLDatabase", "create db schema - begin");
		amlDb.execSqlFromRawResource(R.raw.aml_database_create_db_schema);
		Log.d("AMLDatabase", "create db schema - end");
		
		Log.d("AMLDatabase", "to v11 update script - begin");
		this.amlDb.execSqlFromRawResource(R.raw.aml_database_update_db_v11);
		Log.d("AMLDatabase", "to v11 update script - end");
	}
	
	@Override
	public boolean upgradeDb(int oldVersion, int newVersion) throws dorvoza.Exception {
		if(oldVersion >= newVersion)
			return false;
		
		boolean wasUpgrade = false;
		if (oldVersion < 11) {
			this.amlDb.execSqlFromRawResource(R.raw.aml_database_update_db_v11);
			wasUpgrade = true;
		}
		
		return wasUpgrade;
	}
}
