/*
 * Imports survey data from a data directory into the application's database on a background
 * thread, reporting progress and a stage-specific result to an import feedback listener. It first
 * closes and clears the shared databases, then creates or opens the main database read-write and
 * attaches an optional SILP database file. Next it imports shapefile geometry and measurements,
 * restores geometry metadata, and copies SILP tables according to a raw XML plan. The result
 * variable is set to a failure stage before each step, so any exception reports where the import
 * stopped. Whether the task finishes or is cancelled, the database is reopened read-only and the
 * map tile provider is rebuilt.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import dorvoza.Database;
import dorvoza.Stmt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.amldata.DorvoZaError;
import pl.com.norveno.android.amldata.DorvoZaExceptionParser;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.content.res.CachedRawResourcesTextReader;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.AMLDatabaseCache;

public class AMLDatabaseImportTask extends AsyncTask<String, String, AMLDatabaseImportResult> implements AMLDatabaseImportContext {
	private static final String TAG = AMLDatabaseImportTask.class.getSimpleName();
	
    /**
     * Schema name used to attach the SILP file and substituted for ${dbAlias} in the SQL scripts;
     * it is public so the table import tasks can refer to the same schema.
     */
    public static final String SILP_DB_ALIAS = "SILP_DB";
    /**
     * When this file is absent from the data directory, the whole SILP stage is skipped.
     */
    private static final String SILP_DB_FILE_NAME = "SILP.db";
    
    private static final boolean DEBUG = false;
    
    private static final String CHARSET_NAME_DEFAULT = "UTF-8";
    
    private final RawResourcesTextReader rawResTextReader;
    private final Resources resources;
    private final AMLDatabaseImportFeedback importFeedback;
    private final File mediaDir;
    private final AMLDatabaseImportMode importMode;
    private final int version;

    /**
     * The media directory is derived once from the context's root directory. Raw SQL and XML
     * resources are read as UTF-8 text.
     */
    public AMLDatabaseImportTask(Context ctx, AMLDatabaseImportFeedback importFeedback, AMLDatabaseImportMode importMode, int version) {
    	mediaDir = new File(ContextFileHelper.getRootDir(ctx, true), ctx.getString(R.string.multimedia_dir));
    	this.importFeedback = importFeedback;
    	resources = ctx.getResources();
        rawResTextReader = new CachedRawResourcesTextReader(ctx.getResources(), CHARSET_NAME_DEFAULT);
        this.importMode = importMode;
        this.version = version;
    }
    
    /**
     * From Honeycomb on, the task runs on the thread pool executor rather than the default serial
     * one. The directory argument arrives in doInBackground as params[0].
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void importData(String dataDirectory) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataDirectory);
        } else {
            execute(dataDirectory);
        }
	}
    
    private boolean deleteCacheDbFiles() {
    	return AMLDatabaseCache.deleteDbFile();
    }
    
	@Override
	protected void onProgressUpdate(String... values) {
		// Only the first progress value is forwarded; each publishProgress call here passes
		// exactly one string.
		importFeedback.onImportProgress(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected AMLDatabaseImportResult doInBackground(String... params) {
		// Stays FAILED_ON_INITIALIZATION until the database is opened and the duplicate check
		// passes, so an exception thrown before then reports initialization.
		AMLDatabaseImportResult result = AMLDatabaseImportResult.FAILED_ON_INITIALIZATION;
		AMLDatabase dataDb = null;
		// Runs outside the try block: exceptions from closing the databases propagate without the
		// result mapping below.
		prepareDatabaseBeforeImport();
		try {
			final String dataDirectory = params[0];
			
			// The early return still passes through the outer finally, where dataDb is still null,
			// so nothing is closed.
			if(isCancelled()) {
				return AMLDatabaseImportResult.CANCELLED;
			}
			
			boolean createNewDb;
	    	File dbFile = new File(AppProperties.getInstance().getDbPath());
			if (!dbFile.exists()) {
				createNewDb = true;
			} else {
				createNewDb = false;
			}
			if (createNewDb) {
				dataDb = createNewDbToImport();
			} else {
				dataDb = prepareExistingDbToImport();
			}
			
			// Attach SILP database
			File silpDataDirectory = new File(dataDirectory, SILP_DB_FILE_NAME);
			boolean silpDB = silpDataDirectory.exists();
			if (silpDB) {
				DorvoZaDatabaseHelper.attachDatabase(dataDb,
						silpDataDirectory.getAbsolutePath(), SILP_DB_ALIAS);
			}
			
			try {
				
				// The duplicate check runs only in update mode with a SILP file present. A refusal
				// restores geometry columns before returning, because they were discarded while
				// the database was opened.
				if (silpDB && importMode == AMLDatabaseImportMode.UPDATE_MODE) {
					if (!validateAttachedDatabaseDuplicates(dataDb)) {
						result = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_DUPLICATES_CHECK;
						prepareDatabaseAfterGeometryImport(dataDb);
						return result;
					}
				}
				
				// Existing imported data is cleared only when the database already existed and
				// empty mode was requested; a newly created database has nothing to remove.
				if (!createNewDb && importMode == AMLDatabaseImportMode.EMPTY_MODE) {
					result = AMLDatabaseImportResult.FAILED_ON_REMOVE_EXISTING_DATA;
					removeExistingImportedData(dataDb);
				}
				result = AMLDatabaseImportResult.FAILED_ON_GEOMETRY;
			
				// Import geometry data
				ShpFileImportTask shpImportTask = ShpFileImportTaskFactory.getInstance().createTask();
				shpImportTask.importGeometry(dataDb, dataDirectory, this);
				
				AMLDatabaseImportMeasurements measurementsImportTask = new AMLDatabaseImportMeasurements();
				measurementsImportTask.importGeometry(dataDb, dataDirectory, mediaDir, this);
				
				result = AMLDatabaseImportResult.FAILED_ON_GEOMETRY_FINALIZE;
				prepareDatabaseAfterGeometryImport(dataDb);
				
				// SILP tables are copied only after the geometry is finalized, and only if the
				// task has not been cancelled meanwhile.
				if(!isCancelled() && silpDB) {
					// Import non geometry data from SILP database
					result = AMLDatabaseImportResult.FAILED_ON_SILP_DATA;
					importDataFromAttachedSilpDb(dataDb);
				}					
				
				if(isCancelled()) {
					result = AMLDatabaseImportResult.CANCELLED;
				} else {
					result = AMLDatabaseImportResult.SUCCESS;
				}
			} catch (dorvoza.Exception e) {
				// A failed import recovers the geometry columns it discarded, as a refused update does.
				if (result == AMLDatabaseImportResult.FAILED_ON_INITIALIZATION || result == AMLDatabaseImportResult.FAILED_ON_REMOVE_EXISTING_DATA || result == AMLDatabaseImportResult.FAILED_ON_GEOMETRY) {
					prepareDatabaseAfterGeometryImport(dataDb);
				}
				throw e;
			} finally {
				// Detaching must happen on every path, including errors. A DATABASE_IS_LOCKED
				// failure wrapped in IllegalStateException is ignored. Any other
				// IllegalStateException propagates out of doInBackground after the outer finally
				// closes the database.
				if (silpDB) {
					try {
						DorvoZaDatabaseHelper.detachDatabase(dataDb, SILP_DB_ALIAS);
					}
					catch(IllegalStateException ex) {
						if(ex.getCause() instanceof dorvoza.Exception &&
								DorvoZaExceptionParser.parse((dorvoza.Exception) ex.getCause()) == DorvoZaError.DATABASE_IS_LOCKED) {
							//ignore
						}
						else {
							throw ex;
						}
					}
				}
			}
		} catch (dorvoza.Exception e) {
			DorvoZaError error = DorvoZaExceptionParser.parse(e);
			Log.e(TAG, "dorvoza.Exception: " + e.toString());
			// Error codes are refined only for the SILP stage. For example, a unique-key violation
			// while copying SILP tables turns FAILED_ON_SILP_DATA into
			// FAILED_ON_SILP_DATA_PRIMARY_KEY. Other errors keep the stage result and print the
			// trace.
			if(result == AMLDatabaseImportResult.FAILED_ON_SILP_DATA) {
				if(error == DorvoZaError.PRIMARY_KEY_MUST_BE_UNIQUE) {
					result = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_PRIMARY_KEY;
				} else if(error == DorvoZaError.DATABASE_DISK_IMAGE_IS_MALFORMED) {
					result = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_MALFORMED_DB;
				} else {
					e.printStackTrace();
				}
			} else {			
				e.printStackTrace();
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.toString());
			e.printStackTrace();
		} finally {
			// Closing failures are only logged, so they never replace the stage result returned
			// below.
			if (dataDb != null) {
				try {
					dataDb.closeDb();
				} catch (Exception e) {
					Log.e(TAG, "error: " + e.toString());
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Runs two raw SQL scripts in turn, imported geometry first and then imported SILP data, each
	 * as one exec call.
	 */
	private void removeExistingImportedData(AMLDatabase dataDb) throws dorvoza.Exception {
		publishProgress(resources.getString(R.string.data_import_remove_existing_data));
		String sqlCmd = rawResTextReader.readText(R.raw.aml_import_remove_imported_geometry);
		dataDb.exec(sqlCmd, null);
		
		sqlCmd = rawResTextReader.readText(R.raw.aml_import_remove_imported_silp_data);
		dataDb.exec(sqlCmd, null);
	}
	
	/**
	 * Returns true only when the duplicate-check query yields no row; a single returned row fails
	 * validation. The statement is closed even if stepping throws.
	 */
	private boolean validateAttachedDatabaseDuplicates(AMLDatabase dataDb) throws IOException, dorvoza.Exception {
		String sqlCmd = rawResTextReader.readText(R.raw.aml_import_silp_forest_range_duplicates_check).
				replace("${dbAlias}", SILP_DB_ALIAS);
		
		Stmt selectStmt = dataDb.prepare(sqlCmd);
		try {
			return !selectStmt.step();
		}finally {
			selectStmt.close();
		}
	}
	
	/**
	 * Parses the raw XML import plan with namespace processing off and encoding detection left to
	 * the parser. nextTag moves onto the root element so the nested method's require check sees
	 * it. Parser errors are logged with their line and rethrown as IllegalStateException.
	 */
	private void importDataFromAttachedSilpDb(Database dataDb) throws IOException, dorvoza.Exception {
		XmlPullParser xmlParser = null;		
		try {
			xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			
			InputStream inStream = resources.openRawResource(R.raw.aml_import_silp_plan);
			try {
				
				
				xmlParser.setFeature(
						XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlParser.setInput(inStream, null);
				xmlParser.nextTag();
				
				importDataFromAttachedSilpDbWithXmlParser(dataDb, xmlParser);
			} finally {
				inStream.close();
			}
		} catch (XmlPullParserException ex) {
			if (xmlParser != null) {
				Log.e(TAG, "Error in line number: " + xmlParser.getLineNumber());
			}
			throw new IllegalStateException("XmlPullParserException: " + ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * The root must be silp_table_import with a numeric children_count attribute. An absent or
	 * non-numeric count makes Integer.valueOf throw before any table is copied.
	 */
	private void importDataFromAttachedSilpDbWithXmlParser(Database dataDb, XmlPullParser xmlParser) throws XmlPullParserException, IOException, dorvoza.Exception {
		xmlParser.require(XmlPullParser.START_TAG, null, "silp_table_import");
		final String childrenCountStr = xmlParser.getAttributeValue(null, "children_count");
		final int childrenCount = Integer.valueOf(childrenCountStr);
		
		// Starting at -1 makes the first element report 0%. For example, with children_count 4 the
		// third element gives 2*100/4 = 50. A count of 0 makes this integer division throw
		// ArithmeticException.
		int childrenIndex = -1;
		final String importProgressFormat = resources.getString(R.string.silp_import_import_data);
		
		// Computed once and shared by both INT_NUM handlers, so every table they copy uses the
		// same base.
		final Long intNumBase = prepareIntNumBaseValue(dataDb);
		
		if(intNumBase == null) {
			throw new IllegalStateException("Problem with INT_NUM base generation.");
		}
		
		// Every start tag increments the counter. The shown copy_if_not_exists handler advances
		// the parser to its own end tag before control returns here. Cancellation is checked
		// between elements only.
		while(xmlParser.next() != XmlPullParser.END_DOCUMENT && !isCancelled()){
			if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			++childrenIndex;
			publishProgress(String.format(importProgressFormat, childrenIndex*100/childrenCount));
			if (StringUtils.equals(xmlParser.getName(), "full_copy")) {
				new FullCopyTableImportTask(this).importData(dataDb, xmlParser);
			} else if (StringUtils.equals(xmlParser.getName(), "copy_if_not_exists")) {
				new CopyIfNotExistsOfSilpTableImportTask(this).importData(dataDb, xmlParser);
			} else if (StringUtils.equals(xmlParser.getName(), "full_copy_with_int_num_columns")) {
				new FullCopyWithIntNumColumnsTableImportTask(this, intNumBase).importData(dataDb, xmlParser);
			}
			else if (StringUtils.equals(xmlParser.getName(), "copy_with_int_num_columns_if_not_exists")) {
				new CopyWithIntNumColumnsIfNotExistsTableImportTask(this, intNumBase).importData(dataDb, xmlParser);
			}
			else {
				throw new IllegalStateException("Unexpected tag name: " + xmlParser.getName());
			}
		}
	}
	
	/**
	 * Requires exactly one row. No row returns null, which the caller rejects, and a second row
	 * throws IllegalStateException. The statement is closed on every path.
	 */
	private Long prepareIntNumBaseValue(Database dataDb) throws dorvoza.Exception
	{
		String sql = rawResTextReader.readText(R.raw.aml_import_silp_select_int_num_base).
				replace("${dbAlias}", SILP_DB_ALIAS);
		
		Stmt queryStmt = dataDb.prepare(sql);
		try {
			if(queryStmt.step()) {
				final long intNumBase = queryStmt.column_long(0);
				if(queryStmt.step()) {
					throw new IllegalStateException("More than one result of INT_NUM base selection.");
				}
				else {
					return intNumBase;
				}
			}
			else {
				return null;
			}
		}
		finally {
			queryStmt.close();
		}
	}

	/**
	 * Restores the geometry metadata and spatial indices that were discarded when the database was
	 * opened for import.
	 */
	private void prepareDatabaseAfterGeometryImport(AMLDatabase dataDb) throws dorvoza.Exception, IOException {
		publishProgress(resources.getString(R.string.shp_import_import_ending));
		dataDb.recoverGeometryColumns();
		dataDb.recoverSpatialIndices();
	}

	/**
	 * Reuses the shared instance. It is closed only when open in another mode, so it ends up
	 * read-write before geometry columns are discarded.
	 */
	private AMLDatabase prepareExistingDbToImport() throws dorvoza.Exception, IOException {
		publishProgress(resources.getString(R.string.data_import_prepare_db));
		
		AMLDatabase dataDb = AMLDatabase.getInstance();
		if (dataDb.isOpened() && dataDb.getOpenMode() != dorvoza.Constants.SQLITE_OPEN_READWRITE) {
			dataDb.closeDb();
		}
		dataDb.openDb(dorvoza.Constants.SQLITE_OPEN_READWRITE);
		
		dataDb.discardGeometryColumns();
		return dataDb;
	}

	/**
	 * Closes the shared instance first so the schema can be created for the requested version,
	 * then opens it read-write like the existing-database path.
	 */
	private AMLDatabase createNewDbToImport() throws dorvoza.Exception, IOException {
		publishProgress(resources.getString(R.string.data_import_create_structure));
		//create db and initial structure
		AMLDatabase dataDb = AMLDatabase.getInstance();

		dataDb.closeDb();
			
		dataDb.createDbIfNotExist(version);
		
		dataDb.openDb(dorvoza.Constants.SQLITE_OPEN_READWRITE);
		
		dataDb.discardGeometryColumns();
		
		return dataDb;
	}

	/**
	 * Clears the saved map placement, so the map does not return to a location that may not exist
	 * in the new data. When the default database file exists, both the main and the cache
	 * instances are closed and the cache files deleted; the deletion result is ignored.
	 */
	private void prepareDatabaseBeforeImport() {
		AppProperties appProperties = AppProperties.getInstance();
		
		//Reset last map placement before import
		appProperties.setLastMapPlacement(null, -1.0, 0);
		
		File dbFile = new File(AMLDatabase.getDbPathDefault());
		if(dbFile.exists()) {
			AMLDatabase dataDb;
			dataDb = AMLDatabase.getInstance();
			dataDb.closeDb();
			
			AMLDatabaseCache.closeDbInstance();
			deleteCacheDbFiles();
		}
	}

	/**
	 * Clears the cached full extent so it is recomputed from the imported data, then reopens the
	 * database read-only.
	 */
	private void reopenDatabaseAfterImport() {
		AMLDatabase amlDatabase = AMLDatabase.getInstance();
		amlDatabase.clearFullExtentOfDb();
		amlDatabase.reopenDb(dorvoza.Constants.SQLITE_OPEN_READONLY);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		publishImportFinish(AMLDatabaseImportResult.CANCELLED);
	}

	@Override
	protected void onPostExecute(AMLDatabaseImportResult result) {
		super.onPostExecute(result);
		
		publishImportFinish(result);
	}

	private void publishImportFinish(AMLDatabaseImportResult result) {
		reopenDatabaseAfterImport();
		MapComponent.getInstance().recreateMainTileProvider();
		importFeedback.onImportFinish(result);
	}
	
	@Override
	public String getResourceEntryName(int resId) {
		return resources.getResourceEntryName(resId);
	}
	
	@Override
	public String getStringResources(int stringResId) {
		return resources.getString(stringResId);
	}
	
	@Override
	public String getTextFromRawResources(int rawResId) {
		return rawResTextReader.readText(rawResId);
	}
	
	/**
	 * Exposes AsyncTask's protected publishProgress through the import context, so table and
	 * geometry subtasks can report messages that reach onProgressUpdate on the UI thread.
	 */
	@Override
	public void publishProgress(String info) {
		super.publishProgress(info);
	}
}
