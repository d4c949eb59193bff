/*
 * Wraps one SpatiaLite-backed SQLite file as a process-wide singleton on top of the dorvoza
 * Database base class, and tracks whether it is open and in which mode. Read methods build SQL
 * text with String.format, step a Stmt, and decode WKB geometry columns with JTS. Most write
 * methods follow one sequence: if the last open mode is not read-write, close and reopen
 * read-write, run the statement, then close and reopen read-only. A single-row version table is
 * read on every open and raised through setAppVersion, which hands schema changes to the schema
 * component. openCloseLock serialises opening and closing, imageDbLock serialises images-table
 * statements, and the les_pol extent is cached until cleared.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import dorvoza.AttributeMaxLength;
import dorvoza.Database;
import dorvoza.Stmt;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.libs.commons.content.res.CachedRawResourcesTextReader;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.WhereCondition;

/**
 * Inherits prepare, exec, open, close, last_insert_rowid, spatialite_create and dumpShp from
 * Database; every statement in this class runs through those inherited calls on this object.
 */
public class AMLDatabase extends Database {

	static final boolean DEBUG = false;
	static final String TAG = AMLDatabase.class.getSimpleName();

	/**
	 * Column names the layer queries rely on: the integer key that spatial-index subqueries match
	 * against pkid, the geometry column, and the text key used to find a row for update, delete,
	 * multimedia and image lookups.
	 */
	public static final String KEY_ID_COLUMN = "PK_UID";
	public static final String KEY_GEOMETRY_COLUMN = "Geometry";
	public static final String KEY_GUID_COLUMN = "guid";

	/**
	 * Table and column holding the schema version. getDbVersion reads the first row and
	 * updateVersionNumber overwrites every row, so exactly one row is expected.
	 */
	private static final String KEY_VERSION_TABLE = "version";
	private static final String KEY_VERSION_COLUMN = "version_number";

	/**
	 * Columns of the images table, used by the image methods, which run their statements inside
	 * imageDbLock.
	 */
	private static final String KEY_IMAGE_ID = "image_id";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_THUMBNAIL = "thumbnail";
	private static final String KEY_DESCRIPTION = "description";

	/**
	 * Mode values passed unchanged to the inherited open. The create value stays private because
	 * only createDbIfNotExist opens with it.
	 */
	public static final int OPEN_MODE_READONLY = 1;
	public static final int OPEN_MODE_READWRITE = 2;
	private static final int OPEN_MODE_CREATE = 6;

	public static final String TempDirName = "temp";
	public static final String TempShapeDirName = "shapes";

	/**
	 * Shared instance, set once by initInstance; getInstance returns null until then. The static
	 * openDb factory builds separate instances that never touch this field.
	 */
	private static AMLDatabase mInstance = null;
        
	/**
	 * Caches the text of raw SQL resources, read as UTF-8; it supplies the discard, recover and
	 * execSqlFromRawResource scripts.
	 */
	private final RawResourcesTextReader rawResTextReader;
	/**
	 * Created with this instance so that the create and upgrade SQL runs against the same
	 * connection.
	 */
	private final AMLDatabaseSchemaComponentBase amlDbSchema;
	private final String dbPath;
        
	/**
	 * Refreshed from the version table on every actual open; 0 when it cannot be read.
	 */
	private int dbVersion;
	/**
	 * closeDb clears opened but leaves openMode alone, so after a close this still holds the last
	 * mode used. The write methods compare it against read-write.
	 */
	private int openMode;
	private boolean opened = false;

	/**
	 * Cached extent of the les_pol layer; null until first computed or after clearFullExtentOfDb.
	 */
	private MapExtent fullExtent;

	/**
	 * Guards open, close and create together with the opened flag. The monitor is reentrant, so
	 * closeDb can run inside another block holding it.
	 */
	private final Object openCloseLock = new Object();
	/**
	 * Keeps statements on the images table from interleaving across threads.
	 */
	private final Object imageDbLock = new Object();
        
	private static final String CHARSET_NAME_DEFAULT = "UTF-8";

	/**
	 * Opens at once only when the file already exists; otherwise the instance stays closed so that
	 * createDbIfNotExist can build the file.
	 */
	private AMLDatabase(Context appCtx, String dbPath, int openMode) {
		this.dbPath = dbPath;
		this.rawResTextReader = new CachedRawResourcesTextReader(appCtx.getResources(),
				CHARSET_NAME_DEFAULT);
		this.amlDbSchema = AMLDatabaseSchemaComponentFactory.getInstance().create(this); 
		if (new File(dbPath).exists()) {
			openDb(openMode);
		}
	}

	private AMLDatabase(Context appCtx, String dbPath) {
		this(appCtx, dbPath, OPEN_MODE_READONLY);
	}

	public static AMLDatabase getInstance() {
		return mInstance;
	}

	/**
	 * A second call throws instead of replacing the instance. The new instance opens read-only at
	 * the AppProperties path if that file exists.
	 */
	public static void initInstance(Context appCtx) {
		if (mInstance != null) {
			throw new IllegalStateException("AML database instance cannot be initialized twice.");
		}
		mInstance = new AMLDatabase(appCtx, getDbPathDefault());
	}
	
	public int getVersion() {
		return this.dbVersion;
	}
        
	public static String getDbPathDefault() {
		return AppProperties.getInstance().getDbPath();
	}

	/**
	 * Upgrades only when the stored version is lower; an equal or higher value does nothing.
	 * Example: stored 3 and newVersion 5 reopens read-write if needed, upgrades from 3 to 5,
	 * writes 5, then closes and reopens. The reopen uses this.openMode, which openDbReadWrite has
	 * already set to read-write. After an upgrade the connection therefore stays read-write, and
	 * dbVersion reads 5.
	 */
	public void setAppVersion(int newVersion) {
		if (this.dbVersion < newVersion) {
			if (this.openMode != OPEN_MODE_READWRITE) {
				this.closeDb();
				this.openDbReadWrite();
			}
			upgradeDb(this.dbVersion, newVersion);
			this.closeDb();
			this.openDb(this.openMode);
		}
	}

	/**
	 * Closes any open connection first, so even an existing read-write connection is replaced by a
	 * fresh one.
	 */
	private void openDbReadWrite() {
		if (this.isOpened()) {
			closeDb();
		}
		this.openDb(OPEN_MODE_READWRITE);
	}

	public boolean column_exists_in_table(String database_name, String table_name,
			String column_name) throws dorvoza.Exception {
		boolean result = false;
		String pragma_table_info;
		if ((database_name != null) && (database_name.length() > 0)) {
			pragma_table_info = "PRAGMA " + database_name + ".table_info(" + table_name + ");";
		} else {
			pragma_table_info = "PRAGMA table_info(" + table_name + ");";
		}
		Stmt stmt = null;
		try {
			stmt = prepare(pragma_table_info);
			while (stmt.step()) {
				if (column_name.equalsIgnoreCase(stmt.column_string(1))) {
					result = true;
					break;
				}
			}
			return result;
		} finally {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}

	}
	
	public List<String> getTableColumns(String database_name, String table_name)
			throws dorvoza.Exception {
		List<String> result = new ArrayList<String>();
		String pragma_table_info;
		if ((database_name != null) && (database_name.length() > 0)) {
			pragma_table_info = "PRAGMA " + database_name + ".table_info(" + table_name + ");";
		} else {
			pragma_table_info = "PRAGMA table_info(" + table_name + ");";
		}
		Stmt stmt = null;
		try {
			stmt = prepare(pragma_table_info);
			while (stmt.step()) {
				result.add(stmt.column_string(1));
			}
			return result;
		} finally {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}

	}

	/**
	 * Counts non-NULL Geometry values in wydz_pol; a count of zero or no result row means empty.
	 * Any dorvoza error, such as a missing table, becomes an IllegalStateException rather than an
	 * answer.
	 */
	public boolean isDbEmpty() {
		try {
			String sqlCmd = "SELECT COUNT(Geometry) FROM wydz_pol";
			Stmt stmt = prepare(sqlCmd);
			try {
				if (stmt.step()) {
					return (stmt.column_int(0) <= 0);
				} else {
					return true;
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new IllegalStateException("DorvoZa error on isDbEmpty(): " + e.getMessage(), e);
		}
	}

	/**
	 * The new version number is written only after the schema component finishes. If it throws,
	 * the exception propagates and the old number stays in the version table.
	 */
	private void upgradeDb(int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		
        try {
            amlDbSchema.upgradeDb(oldVersion, newVersion);
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.getMessage());
            throw new IllegalStateException("upgradeDb(...): " + ex.getMessage(), ex);
        }
		
		this.updateVersionNumber(newVersion);
	}

	/**
	 * Adds the single version row when a database is created. A failure is only logged, which
	 * leaves getDbVersion returning 0 for that file.
	 */
	private void initVersionTable(final int version) {
		String sqlInsert = "INSERT INTO " + KEY_VERSION_TABLE + " VALUES (%1$s);";
		sqlInsert = String.format(sqlInsert, version);
		try {
			exec(sqlInsert, null);
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * There is no WHERE clause, so every row of the version table gets newVersion; this relies on
	 * initVersionTable having inserted exactly one row.
	 */
	private void updateVersionNumber(final int newVersion) {
		String sqlCmd = "UPDATE %1$s SET %2$s=?";
		sqlCmd = String.format(sqlCmd, KEY_VERSION_TABLE, KEY_VERSION_COLUMN);
		try {
			Stmt stmt = prepare(sqlCmd);
			try {
				stmt.bind(1, newVersion);
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new IllegalStateException("DorvoZa error on updateVersionNumber(): "
					+ e.getMessage(), e);
		}
	}

	/**
	 * opened is cleared only after close succeeds. A failing close therefore leaves the instance
	 * marked open and surfaces as IllegalStateException.
	 */
	public void closeDb() {
		synchronized (this.openCloseLock) {
			if (opened) {
				try {
					close();
					this.opened = false;
				} catch (dorvoza.Exception e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					throw new IllegalStateException("DorvoZa error on close: " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Acts only when the file is missing or has zero length; an existing non-empty file is left
	 * untouched whatever it contains. An empty file is deleted so the create-mode open starts from
	 * scratch. The steps run in order: SpatiaLite metadata, schema for the given version, then the
	 * version row. The finally closes the connection even after a failure, so the caller must use
	 * openDb afterwards.
	 */
	public void createDbIfNotExist(final int version) {
		synchronized (this.openCloseLock) {
			final File dbFile = new File(this.dbPath);
			if (!dbFile.exists() || (dbFile.length() == 0)) {
				if (this.isOpened()) {
					throw new IllegalStateException(
							"Create DB cannot be called on opened database.");
				} else {
					dbFile.delete();
					try {
						this.open(this.dbPath, OPEN_MODE_CREATE);
						this.opened = true;
						try {
							spatialite_create();
							this.amlDbSchema.createDb(version);
							this.initVersionTable(version);
						} finally {
							this.closeDb();
						}
					} catch (dorvoza.Exception e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
						throw new IllegalStateException("DorvoZa error on create db: "
								+ e.getMessage(), e);
					}
				}
			}
		}
	}
	
	/**
	 * Each of the three geometry-maintenance calls runs a whole script from a raw resource in one
	 * exec call; errors propagate to the caller.
	 */
	public void discardGeometryColumns() throws dorvoza.Exception {
		String discradGeometry = this.rawResTextReader.readText(R.raw.aml_database_discard_geom);
		this.exec(discradGeometry, null);
	}
	
	public void recoverGeometryColumns() throws dorvoza.Exception {
		String recoverGeometryStruct = this.rawResTextReader.readText(R.raw.aml_database_recover_geom);
		this.exec(recoverGeometryStruct, null);
	}
	
	public void recoverSpatialIndices() throws dorvoza.Exception {
		String recoverGeom = this.rawResTextReader.readText(R.raw.aml_database_recover_idx);
		this.exec(recoverGeom, null);
	}

	/**
	 * Returns a new, independent instance rather than the singleton; it is opened only if the file
	 * exists.
	 */
	public static AMLDatabase openDb(Context appCtx, String dbPath, int openMode) {
		return new AMLDatabase(appCtx, dbPath, openMode);
	}

	/**
	 * First deletes two fixed file names inside dbPath, treated as a directory, and ignores the
	 * outcome. The return value covers only the dbPath file and its -journal sibling: true if
	 * either was removed. For example, it returns true when the main file is deleted and no
	 * journal exists.
	 */
	public boolean deleteDbFiles() {
		if (this.opened) {
			throw new IllegalStateException(
					"Database files cannot be deleted when it is opened.");
		}
		new File(this.dbPath, "data_db.sqlite").delete();
		new File(this.dbPath, "data_db.sqlite-journal").delete();
		boolean wasAnyFileDeleted = false;
		File dbFile = new File(this.dbPath);
		if (dbFile.exists()) {
			wasAnyFileDeleted = dbFile.delete();
		}
		File dbJournalFile = new File(this.dbPath + "-journal");
		if (dbJournalFile.exists()) {
			wasAnyFileDeleted = dbJournalFile.delete() ? true : wasAnyFileDeleted;
		}
		return wasAnyFileDeleted;
	}

	public boolean dbFileExist() {
		return new File(this.dbPath).exists();
	}

	public String getDbPath() {
		return this.dbPath;
	}

	public int getOpenMode() {
		return this.openMode;
	}

	public boolean isOpened() {
		return this.opened;
	}

	/**
	 * Unlike openDb, which silently closes and switches modes, this refuses an already open
	 * database.
	 */
	public void reopenDb(int openMode) {
		if (this.opened) {
			throw new IllegalStateException("Opened database cannot be reopened.");
		}
		this.openDb(openMode);
	}
	
	/**
	 * The file check runs before the lock is taken. When the database is already open in the
	 * requested mode, the method returns early without re-reading the version; a different mode
	 * closes first. If open fails, opened stays false and openMode keeps its old value.
	 */
	public void openDb(final int openMode) {

		if (!new File(dbPath).exists()) {
			throw new IllegalStateException("Cannot open database when its file doesn't exist.");
		}

		synchronized (this.openCloseLock) {
			if (this.isOpened()) {

				if (this.openMode == openMode) {
					return; // Database is opened in requested mode.
				}

				closeDb();
			}

			try {
				open(this.dbPath, openMode);
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException("Database cannot be opened: " + e.getMessage(), e);
			}

			this.opened = true;
			this.openMode = openMode;
			// Read only after opened and openMode are set, using the fresh connection.
			this.dbVersion = getDbVersion();
		}// end of synchronized block
	}

	/**
	 * Returns the first row's value, or 0 when the table is empty, missing or unreadable. A return
	 * inside the finally's catch overrides the try's return. So if closing the statement fails
	 * after a value such as 4 was read, the method returns 0.
	 */
	private int getDbVersion() {
		String sqlCmd = "SELECT %1$s FROM %2$s";
		sqlCmd = String.format(sqlCmd, KEY_VERSION_COLUMN, KEY_VERSION_TABLE);
		Stmt stmt = null;
		try {
			stmt = prepare(sqlCmd);
			if (stmt.step()) {
				return stmt.column_int(0);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Ignores layerName and returns the same constant for every layer. The transform branches
	 * elsewhere are therefore skipped only when the caller's targetSrid equals this value.
	 */
	public int getLayerSrid(String layerName) {
		return 2180;
	}

	/**
	 * Computes min X, min Y, max X and max Y over all les_pol geometries; when the target SRID
	 * differs, each geometry is transformed before its MBR is taken. The aggregates are NULL when
	 * there are no geometries, which column_bytes reports as null, and the cache is then set to
	 * null. Database errors are only logged and leave the cache as it was.
	 */
	private void getFullExtentFromDb(int targetSrid) {
		try {
			Stmt stmt;
			if (targetSrid != getLayerSrid("les_pol")) {
				stmt = prepare("SELECT Min(MbrMinX(Transform(Geometry, " + targetSrid + "))), "
						+ "Min(MbrMinY(Transform(Geometry, "
						+ targetSrid
						+ "))), "
						+ "Max(MbrMaxX(Transform(Geometry, "
						+ targetSrid
						+ "))), "
						+ "Max(MbrMaxY(Transform(Geometry, "
						+ targetSrid
						+ "))) FROM les_pol;");
			} else {
				stmt = prepare("SELECT Min(MbrMinX(Geometry)), "
						+ "Min(MbrMinY(Geometry)), "
						+ "Max(MbrMaxX(Geometry)), "
						+ "Max(MbrMaxY(Geometry)) "
						+ "FROM les_pol;");
			}
			try {
				if (stmt.step()) {
					if ((stmt.column_bytes(0) == null) || (stmt.column_bytes(1) == null)
							|| (stmt.column_bytes(2) == null) || (stmt.column_bytes(3) == null)) {
						fullExtent = null;
					} else {
						fullExtent = new MapExtent(stmt.column_double(0), stmt.column_double(1),
								stmt.column_double(2), stmt.column_double(3));
					}
				} else {
					fullExtent = null;
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The cache is not keyed by SRID: after a first call with one targetSrid, later calls with
	 * another return the same extent until clearFullExtentOfDb. A null result is not cached, so it
	 * is computed again on the next call.
	 */
	public MapExtent getFullExtent(int targetSrid) {

		if (fullExtent != null) {
			return fullExtent;
		}

		getFullExtentFromDb(targetSrid);

		return fullExtent;
	}

	public void clearFullExtentOfDb() {
		this.fullExtent = null;
	}

	/**
	 * Probes by preparing and stepping a plain SELECT of the column. Any database error, including
	 * a missing table or column or a failed close, yields false. Both names are placed into the
	 * SQL unquoted.
	 */
	public boolean checkIfColumnExist(String layerName, String column) {
		String sql = "SELECT %1$s FROM %2$s";
		sql = String.format(Locale.ENGLISH, sql, column, layerName);
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			stmt.step();
			return true;
		} catch (dorvoza.Exception e) {
			return false;
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (dorvoza.Exception e) {
				return false;
			}
		}
	}
        
	/**
	 * Builds one SELECT whose first column is the geometry as WKB, transformed to targetSrid when
	 * the layer SRID differs, followed by additionalColumns in the given order.
	 */
	public GeometryWithDataRowList getGeometryWithData(String layerTable, int targetSrid,
			String[] additionalColumns, String filterExpr,
			MapExtent fltByExtent, boolean orderByExtentDist) {

		try {
			StringBuilder selectColumnsBldr = new StringBuilder();
			StringBuilder whereExprBldr = new StringBuilder();
			String orderByExpr = StringUtils.EMPTY;
			int srcSrid = getLayerSrid(layerTable);

			if (srcSrid == targetSrid) {
				selectColumnsBldr.append(String.format(Locale.ENGLISH,
						"AsBinary(Geometry) AS GEOMETRY_BIN"));
			} else {
				selectColumnsBldr.append(String.format(Locale.ENGLISH,
						"AsBinary(Transform(Geometry, %1$d)) AS GEOMETRY_BIN", targetSrid));
			}

			if ((additionalColumns != null) && (additionalColumns.length > 0)) {
				selectColumnsBldr.append(", ");
				selectColumnsBldr.append(TextUtils.join(", ", additionalColumns));
			}

			// The extent is matched through the layer's R-tree table idx_<layer>_geometry against
			// PK_UID. Numbers use %f with Locale.ENGLISH, so they always have a dot and six
			// decimals. For layer roads and extent 0,0,10,10 the condition reads
			// RTreeIntersects(0.000000, 0.000000, 10.000000, 10.000000).
			if (fltByExtent != null) {

				final MapPoint extentCenter = fltByExtent.getCenter();

				if (srcSrid == targetSrid) {
					whereExprBldr
							.append(String
									.format(Locale.ENGLISH,
											"PK_UID IN (SELECT pkid FROM idx_%1$s_geometry WHERE pkid MATCH "
													+ "RTreeIntersects(%2$f, %3$f, %4$f, %5$f))",
											layerTable, fltByExtent.getMinX(),
											fltByExtent.getMinY(), fltByExtent.getMaxX(),
											fltByExtent.getMaxY()));

					if (orderByExtentDist) {
						orderByExpr = String.format(Locale.ENGLISH,
								"ORDER BY DISTANCE(Geometry, MakePoint(%1$f, %2$f)) ",
								extentCenter.x, extentCenter.y);
					}
				} else {
					// The extent is given in targetSrid, but the index holds source coordinates.
					// The two corners are therefore built in targetSrid and transformed to the
					// layer SRID before their MBR bounds go to RTreeIntersects. The distance
					// ordering transforms the extent centre the same way.
					String minPointExpr = String.format(Locale.ENGLISH,
							"Transform(MakePoint(%1$f, %2$f, %3$d), %4$d)", fltByExtent.getMinX(),
							fltByExtent.getMinY(), targetSrid, srcSrid);
					String maxPointExpr = String.format(Locale.ENGLISH,
							"Transform(MakePoint(%1$f, %2$f, %3$d), %4$d)", fltByExtent.getMaxX(),
							fltByExtent.getMaxY(), targetSrid, srcSrid);

					whereExprBldr
							.append(String
									.format(Locale.ENGLISH,
											"PK_UID IN ( SELECT pkid FROM idx_%1$s_geometry WHERE pkid "
													+ " MATCH RTreeIntersects( MbrMinX(%2$s),"
													+ " MbrMinY(%2$s), MbrMaxX(%3$s), MbrMaxY(%3$s)) ) ",
											layerTable, minPointExpr, maxPointExpr));

					if (orderByExtentDist) {
						orderByExpr = String
								.format(Locale.ENGLISH,
										"ORDER BY DISTANCE(Geometry, Transform(MakePoint(%1$f, %2$f, %3$d), %4$d)) ",
										extentCenter.x, extentCenter.y, targetSrid, srcSrid);
					}
				}
			}

			// filterExpr is raw SQL and is ANDed after the extent test. When neither is present
			// the query has no WHERE clause at all.
			if (!StringUtils.isNullOrEmpty(filterExpr)) {
				if (whereExprBldr.length() > 0) {
					whereExprBldr.append(" AND ");
				}
				whereExprBldr.append(filterExpr);
			}

			if (whereExprBldr.length() > 0) {
				whereExprBldr.insert(0, "WHERE ");
			}
			String sqlCmd = String.format(Locale.ENGLISH, "SELECT %1$s FROM %2$s %3$s %4$s ;",
					selectColumnsBldr.toString(), layerTable, whereExprBldr.toString(), orderByExpr);

			Stmt stmt = prepare(sqlCmd);

			try {
				GeometryWithDataRowList result = new GeometryWithDataRowList();
				boolean firstRow = true;
				String[] addColValues = null;
				// Rows with a NULL geometry are skipped. Column names and the value array are set
				// up from the first row that has a geometry, so a result whose geometries are all
				// NULL has no column names. A WKB parse error drops just that row, an
				// IllegalArgumentException abandons the read and returns null, and database errors
				// become IllegalStateException.
				while (stmt.step()) {
					try {
						byte[] geometryBytes = stmt.column_bytes(0);
						if (geometryBytes != null) {
							Geometry geometry = new WKBReader().read(geometryBytes);
							if (firstRow) {
								firstRow = false;
								for (int aCol = 1; aCol < stmt.column_count(); aCol++) {
									result.addColumnName(stmt.column_name(aCol));
								}
								addColValues = new String[stmt.column_count() - 1];
							}
							for (int j = 0; j < addColValues.length; j++) {
								addColValues[j] = stmt.column_string(j + 1);
							}
							result.add(geometry, addColValues);
						}
					} catch (ParseException e) {
						Log.e(TAG, e.getMessage());
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						Log.e(TAG, e.toString() + " -- layerTable: " + layerTable);
						e.printStackTrace();
						return null;
					}
				}
				return result;
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
		}
	}
        
	/**
	 * Builds one SELECT per where condition and joins them with UNION. A null or empty list
	 * returns null without querying.
	 */
	public GeometryWithDataRowList getObjectsForIdentification(int targetSrid,
			MapExtent fingerBoundingBox, String[] addColumns, String layerName,
			List<WhereCondition> whereConditionList, boolean isFromLesPol) {
		GeometryWithDataRowList geometryWithData = new GeometryWithDataRowList();
		String sqlCmd = "", tmpSqlCmd = "", addColSqlText = "";
		StringBuilder sBldr = new StringBuilder();
		final MapPoint mapCenter = fingerBoundingBox.getCenter();
		int srcSrid = getLayerSrid(layerName);
		// Format arguments: 1 layer, 2 condition prefix, 3 extra columns, 4 to 7 box bounds, 8
		// target SRID, 9 layer SRID, 10 optional distance column. The same-SRID template never
		// references 8 and 9.
		if (targetSrid == srcSrid) {
			tmpSqlCmd += "SELECT AsBinary(Geometry)%3$s%10$s FROM %1$s WHERE %2$s "
					+ "PK_UID IN (SELECT pkid FROM idx_%1$s_geometry WHERE pkid MATCH "
					+ "RTreeIntersects(%4$f, %5$f, %6$f, %7$f)) ";
			// Only when isFromLesPol is a distance column to the box centre added; the ORDER BY
			// appended after the whole UNION uses it.
			if (isFromLesPol) {
				addColSqlText = String
						.format(Locale.ENGLISH,
								", DISTANCE(Geometry, MakePoint(%1$f, %2$f)) as distance ",
								mapCenter.x, mapCenter.y);
			}
		} else {
			tmpSqlCmd += "SELECT AsBinary(Transform(Geometry, %8$d))%3$s%10$s FROM %1$s WHERE %2$s "
					+ "PK_UID IN (SELECT pkid FROM idx_%1$s_geometry WHERE pkid MATCH "
					+ "RTreeIntersects(MbrMinX(Transform(MakePoint(%4$f, %5$f, %8$d), %9$d)),"
					+ "MbrMinY(Transform(MakePoint(%4$f, %5$f, %8$d), %9$d)),"
					+ "MbrMaxX(Transform(MakePoint(%6$f, %7$f, %8$d), %9$d)),"
					+ "MbrMaxY(Transform(MakePoint(%6$f, %7$f, %8$d), %9$d))))";
			if (isFromLesPol) {
				addColSqlText = String
						.format(Locale.ENGLISH,
								", DISTANCE(Geometry, Transform(MakePoint(%1$f, %2$f, %3$d), %4$d)) as distance ",
								mapCenter.x, mapCenter.y, targetSrid, srcSrid);
			}
		}
		if ((addColumns != null) && (addColumns.length > 0)) {
			sBldr.append(", ");
			sBldr.append(TextUtils.join(", ", addColumns));
		}
		// A non-empty condition becomes "cond AND " before the index test, and an empty one adds
		// nothing. For conditions a=1 and an empty one the SQL reads SELECT ... WHERE a=1 AND
		// PK_UID IN (...) UNION SELECT ... WHERE PK_UID IN (...). UNION also drops rows that
		// repeat across the parts.
		if ((whereConditionList != null) && (whereConditionList.size() > 0)) {
			Iterator<WhereCondition> wIter = whereConditionList.iterator();
			String whereCondition = "";
			while (wIter.hasNext()) {
				WhereCondition w = wIter.next();
				if ((w.whereCondition != null) && (w.whereCondition.length() > 0)) {
					whereCondition = w.whereCondition;
					whereCondition = whereCondition + " AND ";
					sqlCmd += String.format(Locale.ENGLISH, tmpSqlCmd, layerName, whereCondition,
							sBldr.toString(), fingerBoundingBox.getMinX(),
							fingerBoundingBox.getMinY(), fingerBoundingBox.getMaxX(),
							fingerBoundingBox.getMaxY(), targetSrid, srcSrid, addColSqlText);
					if (wIter.hasNext()) {
						sqlCmd += " UNION ";
					}
				} else {
					sqlCmd += String.format(Locale.ENGLISH, tmpSqlCmd, layerName, "",
							sBldr.toString(), fingerBoundingBox.getMinX(),
							fingerBoundingBox.getMinY(), fingerBoundingBox.getMaxX(),
							fingerBoundingBox.getMaxY(), targetSrid, srcSrid, addColSqlText);
					if (wIter.hasNext()) {
						sqlCmd += " UNION ";
					}
				}
			}
			// Placed after the last part, the ORDER BY sorts the whole UNION result by distance.
			if (isFromLesPol) {
				final String orderBy = " ORDER BY distance ";
				sqlCmd += orderBy;

			}
			try {
				Stmt stmt;
				stmt = prepare(sqlCmd);
				boolean firstRow = true;
				String[] addColValues = null;
				try {
					// Each value array has column_count slots. Slot 0 holds layerName in place of
					// the geometry column, and slots 1 onward hold columns 1 onward as strings.
					// Column names are recorded from column 1, so names and values are offset by
					// one. A parse error stops reading further rows but keeps those already added;
					// a database error returns null.
					while (stmt.step()) {
						byte[] geometryBytes = stmt.column_bytes(0);
						if (geometryBytes != null) {
							if (firstRow) {
								firstRow = false;
								for (int aCol = 1; aCol < stmt.column_count(); aCol++) {
									geometryWithData.addColumnName(stmt.column_name(aCol));
								}
								addColValues = new String[stmt.column_count()];
								addColValues[0] = layerName;
							}
							for (int j = 1; j < addColValues.length; j++) {
								addColValues[j] = stmt.column_string(j);
							}
							Geometry geometry = new WKBReader().read(geometryBytes);
							geometryWithData.add(geometry, addColValues);
						}
					}
				} catch (ParseException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} finally {
					stmt.close();
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.toString());
				Log.e(TAG, String.format("error at: %1$s", sqlCmd));
				e.printStackTrace();
				geometryWithData = null;
			}
		} else {
			geometryWithData = null;
		}
		return geometryWithData;
	}
        
	/**
	 * Returns one entry per matching feature, holding its style index, geometry and assembled
	 * label text. Per-rule conditions are combined with UNION as in getObjectsForIdentification.
	 */
	public List<GeometryWithLabelRow> getGeometriesOfLayers(int targetSrid, MapExtent fingerBoundingBox,
			LabelContent labelContent, String layerName, List<WhereCondition> whereConditionList,
			boolean isDoubleLabel, boolean withoutBoundary) {

		List<GeometryWithLabelRow> result = new ArrayList<GeometryWithLabelRow>();
		String sqlCmd = "", tmpSqlCmd = "";
		List<String> labels = labelContent.getLabelColumns();
		int labelStartIdx = 2;
		// By default the outline is returned through Boundary; withoutBoundary returns the
		// geometry itself.
		String geometryAttrName = (withoutBoundary) ? "Geometry" : "Boundary(Geometry)";
		int srcSrid = getLayerSrid(layerName);
		if (targetSrid == srcSrid) {
			// Column 0 is the rule index written into the SQL as a literal, so each UNION part
			// tags its own rows with its rule. Column 1 is the WKB geometry, and label columns
			// follow.
			tmpSqlCmd += "SELECT %1$s, AsBinary(%2$s)%3$s";
			tmpSqlCmd += " FROM %4$s WHERE %5$s PK_UID IN (SELECT pkid FROM idx_%4$s_geometry"
					+ " WHERE pkid MATCH RTreeIntersects(%6$f, %7$f, %8$f, %9$f)) ";
		} else {
			tmpSqlCmd += "SELECT %1$s, AsBinary(Transform(%2$s, %10$d))%3$s";
			tmpSqlCmd += " FROM %4$s WHERE %5$s PK_UID IN (SELECT pkid FROM idx_%4$s_geometry"
					+ " WHERE pkid MATCH RTreeIntersects(MbrMinX(Transform(MakePoint(%6$f, %7$f, %10$d), %11$d)),"
					+ "MbrMinY(Transform(MakePoint(%6$f, %7$f, %10$d), %11$d)),"
					+ "MbrMaxX(Transform(MakePoint(%8$f, %9$f, %10$d), %11$d)),"
					+ "MbrMaxY(Transform(MakePoint(%8$f, %9$f, %10$d), %11$d))))";
		}

		String labelColumn = "";

		// With isDoubleLabel an Area column is inserted before the labels. This moves the first
		// label column from index 2 to 3, so the area never becomes part of the text.
		if (labels.size() > 0) {
			if (isDoubleLabel) {
				labelColumn += ", Area(Geometry)";
				labelStartIdx = 3;
			}

			for (int i = 0; i < labels.size(); i++) {
				labelColumn += ", " + labels.get(i);

			}
		}

		if ((whereConditionList != null) && (whereConditionList.size() > 0)) {
			Iterator<WhereCondition> wIter = whereConditionList.iterator();
			String whereCondition = "";
			while (wIter.hasNext()) {
				WhereCondition w = wIter.next();
				if ((w.whereCondition != null) && (w.whereCondition.length() > 0)) {
					whereCondition = w.whereCondition;
					whereCondition = whereCondition + " AND ";
					sqlCmd += String.format(Locale.ENGLISH, tmpSqlCmd, w.ruleIndex, geometryAttrName, labelColumn,
							layerName, whereCondition, fingerBoundingBox.getMinX(),
							fingerBoundingBox.getMinY(), fingerBoundingBox.getMaxX(),
							fingerBoundingBox.getMaxY(), targetSrid, srcSrid);
					if (wIter.hasNext()) {
						sqlCmd += " UNION ";
					}
				} else {
					sqlCmd += String.format(Locale.ENGLISH, tmpSqlCmd, w.ruleIndex, geometryAttrName, labelColumn,
							layerName, "", fingerBoundingBox.getMinX(),
							fingerBoundingBox.getMinY(), fingerBoundingBox.getMaxX(),
							fingerBoundingBox.getMaxY(), targetSrid, srcSrid);
					if (wIter.hasNext()) {
						sqlCmd += " UNION ";
					}
				}
			}
		} else {
			sqlCmd = String.format(Locale.ENGLISH, tmpSqlCmd, whereConditionList.get(0).ruleIndex,
					geometryAttrName, labelColumn, layerName, "", fingerBoundingBox.getMinX(),
					fingerBoundingBox.getMinY(), fingerBoundingBox.getMaxX(),
					fingerBoundingBox.getMaxY(), targetSrid, srcSrid);
		}

		try {
			// Shared across all rows of this call, so in double-label mode a text already used by
			// any earlier feature is left out of later labels.
			final HashSet<String> labelTextMap = new HashSet<String>();

			Stmt stmt = prepare(sqlCmd);

			try {
				while (stmt.step()) {
					// A parse error drops only this row; an IllegalArgumentException abandons the
					// whole result and returns null, as does a database error.
					try {
						Geometry geometry = new WKBReader().read(stmt.column_bytes(1));
						int styleIndex = stmt.column_int(0);
						String label = "";
						if (stmt.column_count() > labelStartIdx) {
							// Label parts are joined with connector i - labelStartIdx, and no
							// connector follows the last column. Example: with labels name and num
							// and connector " / ", row A, 5 gives "A / 5". In double-label mode a
							// following row A, 6 gives "6", since A was already used. NULL values
							// are skipped, text is trimmed, and carriage returns are removed at
							// the end.
							for (int i = labelStartIdx; i < stmt.column_count(); i++) {
								if (stmt.column_string(i) != null) {
									String labelText = stmt.column_string(i).trim();
									if (isDoubleLabel) {
										if (!labelTextMap.contains(labelText)) {
											label += labelText;
											labelTextMap.add(labelText);
											if (labels.size() > 1
													&& ((i + 1) != stmt.column_count())) {
												label += labelContent.getLabelsConnectors().get(
														i - labelStartIdx);
											}
										}
									} else {
										label += labelText;
										if (labels.size() > 1 && ((i + 1) != stmt.column_count())) {
											label += labelContent.getLabelsConnectors().get(
													i - labelStartIdx);
										}
									}
								}
							}
						}

						result.add(new GeometryWithLabelRow(geometry, styleIndex, label.replace(
								"\r", "")));

					} catch (ParseException e) {
						Log.e(TAG, e.getMessage());
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						Log.e(TAG, e.toString() + " -- layerTable: " + layerName + ", labelColumn: "
								+ labels);
						return null;
					}
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, String.format("error at: %1$s", sqlCmd));
			e.printStackTrace();
			result = null;
		}

		return result;
	}
        
	/**
	 * Returns the geometries of layer rows referenced by one selection: rows of
	 * mlas_selection_integer_item with the given selection_id are joined on referenced_id to
	 * referencedColumn. NULL geometries are skipped and parse errors drop a row. An
	 * IllegalArgumentException returns null, and database errors throw IllegalStateException.
	 */
	public List<Geometry> getGeometriesFromRecordSelection(String referencedLayer,
			String referencedColumn, long selectionId, int targetSrid) {

		try {
			String selectColumn;
			if (getLayerSrid(referencedLayer) == targetSrid) {
				selectColumn = "AsBinary(src.Geometry) AS GEOMETRY_BIN";
			} else {
				selectColumn = String.format(Locale.ENGLISH,
						"AsBinary(Transform(src.Geometry, %1$d)) AS GEOMETRY_BIN", targetSrid);
			}

			String sqlCmd = String.format(
					Locale.ENGLISH,
					"SELECT %1$s FROM %2$s src INNER JOIN mlas_selection_integer_item msii ON msii.referenced_id = src.%3$s "
							+ "WHERE msii.selection_id = %4$d ;", selectColumn, referencedLayer,
					referencedColumn, selectionId);

			Stmt stmt = prepare(sqlCmd);

			try {
				ArrayList<Geometry> result = new ArrayList<Geometry>();
				while (stmt.step()) {
					try {
						byte[] geometryBytes = stmt.column_bytes(0);
						if (geometryBytes != null) {
							Geometry geometry = new WKBReader().read(geometryBytes);
							result.add(geometry);
						}
					} catch (ParseException e) {
						Log.e(TAG, e.getMessage());
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						Log.e(TAG, e.toString() + " -- referencedLayer: " + referencedLayer);
						e.printStackTrace();
						return null;
					}
				}
				return result;
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
		}

	}

	/**
	 * Inserts a new row filled only with attributes that cannot be edited; AttributeTypeValue
	 * generates each value from the type and guid, written as a quoted literal. At least one such
	 * attribute is required, because trimming the trailing comma from an empty key list throws
	 * StringIndexOutOfBoundsException.
	 */
	private void insertEmptyMeasuredGeometry(String tableName, String guid) {

		String sqlCmd = "INSERT INTO %1$s (%2$s) VALUES (%3$s);";
		String sqlKeys = "";
		String sqlValues = "";

		final List<MetaAttribute> attrs = MetaDatabase.getInstance().getAttributesWithTypes(
				tableName, false);

		for (MetaAttribute a : attrs) {
			if (!a.attrType.canBeEdited) {
				sqlKeys += a.attrName + ",";
				sqlValues += "'"
						+ AttributeTypeValue.getAttributeValue(a.attrType, guid) + "',";
			}
		}

		sqlKeys = sqlKeys.substring(0, sqlKeys.length() - 1);
		sqlValues = sqlValues.substring(0, sqlValues.length() - 1);

		sqlCmd = String.format(sqlCmd, tableName, sqlKeys, sqlValues);

		// Switches to read-write only after the SQL is built. The finally reopens read-only
		// whether or not the insert worked.
		if (this.openMode != OPEN_MODE_READWRITE) {
			this.closeDb();
			this.openDbReadWrite();
		} 

		Stmt stmt = null;

		try {
			stmt = prepare(sqlCmd);
			stmt.step();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("DorvoZa error on insertEmptyMeasuredGeometry: "
					+ e.getMessage(), e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				this.closeDb();
				this.openDb(OPEN_MODE_READONLY);
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
			} finally {
				stmt = null;
			}
		}
	}

        
	public void saveMeasuredGeometry(String tableName, String guid,
			List<LayerAttributeValue> layerAttributesValues, Geometry geometry, boolean edit) {
            
		// An edited object already has its row.
		if (!edit) {
			insertEmptyMeasuredGeometry(tableName, guid);
		}

		// insertEmptyMeasuredGeometry leaves the connection read-only, so the mode is checked
		// again here before the UPDATE.
		if (this.openMode != OPEN_MODE_READWRITE) {
			this.closeDb();
			this.openDbReadWrite();
		}

		final List<MetaAttribute> attrs = MetaDatabase.getInstance().getAttributesWithTypes(
				tableName, false);

		// Placeholders are numbered in build order: the given attribute values, then hidden
		// editable attributes other than Geometry, then WKB and SRID for GeomFromWKB, and last the
		// guid in WHERE. Example: two values and one hidden attribute give ?1 and ?2 for the
		// values, ?3 for the hidden attribute, ?4 WKB, ?5 SRID and ?6 guid.
		String sqlCmd = "UPDATE %1$s SET %2$s WHERE	%3$s = ?;";
		String sqlKeyValue = "";
		int i;

		for (i = 0; i < layerAttributesValues.size(); i++) {
			sqlKeyValue += layerAttributesValues.get(i).getAttrName();
			sqlKeyValue += " = ?,";
		}
		for (MetaAttribute a : attrs) {
			if (!a.visible && !a.attrName.equals("Geometry") && a.attrType.canBeEdited) {
				sqlKeyValue += a.attrName;
				sqlKeyValue += " = ?,";
			}
		}

		sqlKeyValue += KEY_GEOMETRY_COLUMN;
		sqlKeyValue += "=GeomFromWKB(?,?)";
		sqlCmd = String.format(sqlCmd, tableName, sqlKeyValue, KEY_GUID_COLUMN);

		Stmt stmt = null;
		try {
			try {
				stmt = prepare(sqlCmd);
				for (i = 1; i < layerAttributesValues.size() + 1; i++) {
					stmt.bind(i, layerAttributesValues.get(i - 1).getAttrTextValue());
				}

				// Must walk attrs with the same filter as the SQL builder above, so that each
				// hidden attribute lands on its own placeholder; i continues from the first loop.
				// A modification-date attribute gets an empty string for a new object and a
				// generated value when editing.
				for (MetaAttribute a : attrs) {
					if (!a.visible && a.attrType.canBeEdited && !a.attrName.equals("Geometry")) {
                                        if(a.attrType.equals(AttributeTypes.MOD_DATE) && !edit){
                                            stmt.bind(i, "");
                                        }else {
                                            stmt.bind(i, AttributeTypeValue.getAttributeValue(a.attrType, guid));
                                        }                                        
						i++;
					}
				}

				// Writes two-dimensional WKB, so any Z values are dropped. The SRID is bound as
				// its own parameter.
				WKBWriter wkbW = new WKBWriter(2); 
				final byte geometryBin[] = wkbW.write(geometry);
				stmt.bind(i, geometryBin);
				stmt.bind(i + 1, geometry.getSRID());
				stmt.bind(i + 2, guid);
				stmt.step();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("DorvoZa error on saveMeasuredGeometry: "
					+ e.getMessage(), e);
		}

		this.closeDb();
		this.openDb(OPEN_MODE_READONLY);
	}
        
	/**
	 * Reads the trimmed value of one attribute for the row with this guid and splits it on ';'.
	 * When no row matches or the query fails, the empty string is split instead.
	 */
	public ArrayList<String> getMultimediaItems(String tableName, String guid, String attribute) {
		String sqlCmd = "SELECT trim(%1$s) FROM %2$s WHERE %3$s=?";
		sqlCmd = String.format(Locale.ENGLISH, sqlCmd, attribute, tableName, KEY_GUID_COLUMN);

		Stmt stmt = null;
		String stringResult = "";
		try {

			stmt = prepare(sqlCmd);

			stmt.bind(1, guid);

			if (stmt.step()) {
				stringResult = stmt.column_string(0);
			}

		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
			}
		}

		return StringUtils.splitStringByChar(stringResult, ';');
	}
        
	/**
	 * Checks every multimedia column of the table against the files in appMultimediaDir. Duplicate
	 * names are removed, blank names and names without a file in the directory are dropped, and
	 * changed values are written back. Nothing happens when the directory does not exist.
	 */
	public void fixMultimedia(String tableName, File appMultimediaDir) {
            
		if (appMultimediaDir.exists()) {

			final List<MetaAttribute> attrs = MetaDatabase.getInstance().getAttributesWithTypes(
					tableName, false);

			ArrayList<String> multimediaColumns = new ArrayList<String>();

			for (MetaAttribute a : attrs) {
				if (AttributeTypes.isMultimediaAttribute(a.attrType)) {
					multimediaColumns.add(a.attrName);
				}
			}

			String sqlTemplate = "SELECT %1$s, %2$s FROM %3$s";
			String updateSqlCmd = "UPDATE %1$s SET %2$s=? WHERE %3$s=?;";
			ArrayList<String[]> updateSqlCommands = new ArrayList<String[]>();
			for (int colIdx = 0; colIdx < multimediaColumns.size(); colIdx++) {
				String sqlCmd = String.format(Locale.ENGLISH, sqlTemplate, KEY_GUID_COLUMN,
						multimediaColumns.get(colIdx), tableName);
				Stmt stmt = null;
				try {

					stmt = prepare(sqlCmd);

					while (stmt.step()) { 
						int lineSize;
						ArrayList<String> strList;

						// A NULL value gets length -1, which no merged text can match, so such
						// rows are always queued for update.
						if (stmt.column_string(1) == null) {
							lineSize = -1;
							strList = new ArrayList<String>();
						} else {
							lineSize = stmt.column_string(1).trim().length();
							strList = StringUtils.splitStringByChar(stmt.column_string(1), ';');
						}

						ArrayList<String> finalList = new ArrayList<String>();
						int beforeCheckingSize = strList.size();
						// Deduplicating through a HashSet replaces the list only when duplicates
						// existed, and in that case the original order is lost.
						HashSet<String> tempMap = new HashSet<String>(strList);

						if (tempMap.size() != beforeCheckingSize) {
							strList.clear();
							strList.addAll(tempMap);
						}

						for (String a : strList) {
							if (!StringUtils.isNullOrEmpty(a.trim())) {

								File tempF = new File(appMultimediaDir, a);
								if (tempF.exists()) {
									finalList.add(a);
								}
							}
                        }
                        
                        String fixedItems = StringUtils.mergeItemsWithChar(finalList, ';').trim();
                        

						// An update is queued when items were removed or when the merged text
						// length differs from the trimmed stored text. The second test also
						// catches differences in spacing and separators. Each entry holds the SQL,
						// the new value and the guid.
						if ((beforeCheckingSize != finalList.size())
								|| (fixedItems.length() != lineSize)) {

							// file names and guid are bound as statement parameters
							updateSqlCommands.add(new String[] {
									String.format(Locale.ENGLISH, updateSqlCmd, tableName,
											multimediaColumns.get(colIdx), KEY_GUID_COLUMN),
									fixedItems, stmt.column_string(0) });

						}
					}
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (stmt != null) stmt.close();
					} catch (dorvoza.Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Updates run only after every SELECT statement is closed, so no row is rewritten
			// while its table is still being stepped. Failures are logged per row and do not stop
			// the rest.
			for (String[] execS : updateSqlCommands) {
				Stmt stmt = null;
				try {
					stmt = prepare(execS[0]);
					stmt.bind(1, execS[1]);
					stmt.bind(2, execS[2]);
					stmt.step();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (stmt != null) stmt.close();
					} catch (dorvoza.Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
        
	/**
	 * Appends item to the stored list without checking for duplicates and writes the merged text
	 * back. Returns true only if the update ran and the read-only reopen did not throw
	 * dorvoza.Exception. When the merged text is null or empty, nothing is written and false is
	 * returned.
	 */
	public boolean addMultimediaItemToLayer(String tableName, String guid, String attribute,
			String item) {
		boolean isAdded = false;
		ArrayList<String> arrayList = getMultimediaItems(tableName, guid, attribute);
		arrayList.add(item);

		String listMerged = StringUtils.mergeItemsWithChar(arrayList, ';');

		if (!StringUtils.isNullOrEmpty(listMerged)) {
			if (this.openMode != OPEN_MODE_READWRITE) {
				this.closeDb();
				this.openDbReadWrite();
			}

			String sqlCmd = "UPDATE %1$s SET %2$s = ? WHERE %3$s = ?";

			sqlCmd = String.format(Locale.ENGLISH, sqlCmd, tableName, attribute, KEY_GUID_COLUMN);

			Stmt stmt = null;
			try {
				stmt = prepare(sqlCmd);

				stmt.bind(1, listMerged);

				stmt.bind(2, guid);
				stmt.step();
				isAdded = true;
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
					this.closeDb();
					this.openDb(OPEN_MODE_READONLY);
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
					isAdded = false;
				} finally {
					stmt = null;
				}
			}
		}

		return isAdded;
	}

	public boolean removeMultimediaItemFromLayer(String tableName, String guid, String attribute,
			String item) {
		boolean isRemoved = false;
		ArrayList<String> arrayList = getMultimediaItems(tableName, guid, attribute);

		// Only the file-name part of item is compared, and ArrayList.remove drops just the first
		// match; a path ending in a.jpg removes one a.jpg entry. The value is written back even
		// when nothing was removed.
		isRemoved = arrayList.remove(new File(item).getName());

		String listMerged = StringUtils.mergeItemsWithChar(arrayList, ';');

		if (listMerged == null) {
			listMerged = "";
		}

		if (this.openMode != OPEN_MODE_READWRITE) {
			this.closeDb();
			this.openDbReadWrite();
		}

		String sqlCmd = "UPDATE %1$s SET %2$s = ? WHERE %3$s = ?";

		sqlCmd = String.format(Locale.ENGLISH, sqlCmd, tableName, attribute, KEY_GUID_COLUMN);

		Stmt stmt = null;
		try {
			stmt = prepare(sqlCmd);
			stmt.bind(1, listMerged);

			stmt.bind(2, guid);
			stmt.step();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			isRemoved = false;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				this.closeDb();
				this.openDb(OPEN_MODE_READONLY);
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
				isRemoved = false;
			} finally {
				stmt = null;
			}
		}

		return isRemoved;
	}

	/**
	 * Loads one row by PK_UID, with the named columns as strings in colNames order. The source
	 * SRID is fixed here rather than taken from getLayerSrid. Returns null when no row matches, on
	 * a parse error, or on a database error.
	 */
	public GeometryWithDataRow getGeometryForEdit(Long pk_uid, String tableName, String[] colNames,
			int targetSrid) {
		GeometryWithDataRow geometryWithData = null;
		ArrayList<String> resultArray = new ArrayList<String>();
		StringBuilder sBldr = new StringBuilder();
		if ((colNames != null) && (colNames.length > 0)) {
			sBldr.append(", ");
			sBldr.append(TextUtils.join(", ", colNames));
		}
		String sqlCmd;
		int srcSrid = 2180;
		if (targetSrid == srcSrid) {
			sqlCmd = String.format(Locale.ENGLISH, "SELECT AsBinary(Geometry)%3$s FROM %1$s "
					+ "WHERE %2$s = ?;", tableName, KEY_ID_COLUMN, sBldr.toString());
		} else {
			sqlCmd = String.format(Locale.ENGLISH, "SELECT AsBinary(Transform(Geometry, %4$d))%3$s"
					+ " FROM %1$s WHERE %2$s = ?;", tableName, KEY_ID_COLUMN, sBldr.toString(),
					targetSrid);
		}

		try {
			Stmt stmt = prepare(sqlCmd);
			stmt.bind(1, pk_uid.longValue());
			try {
				if (stmt.step()) {
					byte[] geometryBytes = stmt.column_bytes(0);
					for (int jj = 1; (colNames != null) && (jj < colNames.length + 1); jj++) {
						resultArray.add(stmt.column_string(jj));
					}
					Geometry geometry = new WKBReader().read(geometryBytes);
					geometryWithData = new GeometryWithDataRow(null, geometry, resultArray);
				}
			} catch (ParseException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, String.format("error at: %1$s", sqlCmd));
			e.printStackTrace();
			geometryWithData = null;
		}

		return geometryWithData;
	}

	/**
	 * Deletes the rows with this guid. Errors are only logged, and the connection is reopened
	 * read-only either way.
	 */
	public void removeMeasuredGeometry(String tableName, String guid) {

		if (this.openMode != OPEN_MODE_READWRITE) {
			this.closeDb();
			this.openDbReadWrite();
		}

		String sqlCmd = String.format(Locale.ENGLISH, "DELETE FROM %1$s WHERE %2$s = ?;",
				tableName, KEY_GUID_COLUMN);

		try {
			Stmt stmt = prepare(sqlCmd);
			stmt.bind(1, guid);
			try {
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, String.format("error at: %1$s", sqlCmd));
			e.printStackTrace();
		}

		this.closeDb();
		this.openDb(OPEN_MODE_READONLY);
	}

	/**
	 * Empties the whole table, using the same read-write then read-only sequence as
	 * removeMeasuredGeometry.
	 */
	public void removeTableItems(String tableName) {

		if (this.openMode != OPEN_MODE_READWRITE) {
			this.closeDb();
			this.openDbReadWrite();
		}

		String sqlCmd = String.format(Locale.ENGLISH, "DELETE FROM %1$s;", tableName);

		try {
			Stmt stmt = prepare(sqlCmd);

			try {
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, String.format("error at: %1$s", sqlCmd));
			e.printStackTrace();
		}

		this.closeDb();
		this.openDb(OPEN_MODE_READONLY);
	}

	/**
	 * Selects PK_UID plus every visible attribute. The descriptions and types of those attributes
	 * are collected once and shared by all returned items, while each row gets a new value list.
	 * With a guid only that row is read. Otherwise at most 1000 rows are read from offset start,
	 * so start 2000 skips the first 2000 rows in whatever order SQLite returns them. Errors end
	 * reading and return the items collected so far.
	 */
	public List<AttributeTableItem> getAttributeTableItems(String tableName, String guid, int start) {
		List<MetaAttribute> attrs = MetaDatabase.getInstance().getAttributesWithTypes(tableName,
				true);
		List<AttributeTableItem> items = new ArrayList<AttributeTableItem>();

		String cols = KEY_ID_COLUMN + ",";

		List<String> cols2 = new ArrayList<String>();
		List<String> vals2 = new ArrayList<String>();
		List<AttributeTypes> types2 = new ArrayList<AttributeTypes>();
		int i;
		for (i = 0; i < attrs.size(); i++) {
			if (attrs.get(i).visible) {
				cols2.add(attrs.get(i).attrDescription);
				types2.add(attrs.get(i).attrType);
				cols += attrs.get(i).attrName;
				cols += ",";
			}
		}
		// With no visible attributes this leaves just PK_UID as the selected column.
		cols = cols.substring(0, cols.length() - 1);

		String sqlCmd = "";
		if (!StringUtils.isNullOrEmpty(guid)) {
			sqlCmd = "SELECT %1$s FROM %2$s WHERE %3$s=?;";
			sqlCmd = String.format(sqlCmd, cols, tableName, KEY_GUID_COLUMN);
		} else {
			sqlCmd = "SELECT %1$s FROM %2$s LIMIT 1000 OFFSET " + start + ";";
			sqlCmd = String.format(sqlCmd, cols, tableName);
		}

		Stmt stmt = null;
		try {
			stmt = prepare(sqlCmd);

			if (!StringUtils.isNullOrEmpty(guid)) {
				stmt.bind(1, guid);
			}
			while (stmt.step()) {
				int ss = stmt.column_count();

				for (i = 1; i < ss; i++) {
					vals2.add(stmt.column_string(i));

				}
				items.add(new AttributeTableItem(tableName, stmt.column_long(0), cols2, vals2,
						types2));

				vals2 = new ArrayList<String>();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());

		} finally {
			try {
				if (stmt != null) { 
					stmt.close();
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				stmt = null;
			}
		}
		return items;
	}

	/**
	 * Counts all rows; 0 when the table is empty or the query fails.
	 */
	public int getAttributeTableItemsCount(String tableName) {
		String sqlCmd = "SELECT COUNT(*) FROM %1$s;";

		sqlCmd = String.format(sqlCmd, tableName);
		int result = 0;

		Stmt stmt = null;
		try {
			stmt = prepare(sqlCmd);

			if (stmt.step()) {
				result = stmt.column_int(0);
			}

		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());

		} finally {
			try {
				if (stmt != null) { 
					stmt.close();
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				stmt = null;
			}
		}
		return result;
	}
	
	/**
	 * Counts only rows whose Geometry is not NULL, unlike getAttributeTableItemsCount.
	 */
	public int getNumberOfGeometries(String tableName) {
		String sqlCmd = String.format("SELECT COUNT(%1$s) FROM %2$s;", KEY_GEOMETRY_COLUMN, tableName); 
		int result = 0;
		Stmt stmt = null;
		try {
			stmt = prepare(sqlCmd);
			if (stmt.step()) {
				result = stmt.column_int(0);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				stmt = null;
			}
		}
		return result;
	}

	// Images table part

	public ArrayList<Integer> getImagesIds(String layer, String geometryUid) {

		// Collects the image ids stored for one feature, identified by layer name and feature
		// guid. On an error it returns the ids read so far.
		ArrayList<Integer> id = new ArrayList<Integer>();

		String sqlCmd = "SELECT %1$s FROM images WHERE layer=? AND geometry_guid=?;";
		sqlCmd = String.format(sqlCmd, KEY_IMAGE_ID);

		synchronized (this.imageDbLock) {
			Stmt stmt = null;

			try {

				stmt = prepare(sqlCmd);

				stmt.bind(1, layer);

				stmt.bind(2, geometryUid);
				while (stmt.step()) {
					id.add(stmt.column_int(0));
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);

			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				} finally {
					stmt = null;
				}

			}
		}

		return id;
	}

	/**
	 * If several rows shared the id, the last one read would win; returns null when none matches
	 * or on an error.
	 */
	public byte[] getImage(int imageId) {
		String sqlCmd = "SELECT %1$s FROM images WHERE %2$s=?;";
		sqlCmd = String.format(sqlCmd, KEY_IMAGE, KEY_IMAGE_ID);
		byte[] result = null;

		synchronized (this.imageDbLock) {
			Stmt stmt = null;
			try {

				stmt = prepare(sqlCmd);

				stmt.bind(1, imageId);
				while (stmt.step()) {
					result = stmt.column_bytes(0);
				}

			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);

			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				} finally {
					stmt = null;
				}

			}
		}

		return result;
	}

	/**
	 * Returns null when no image has this id or the query fails.
	 */
	public String getImageDescription(int imageId) {
		String sqlCmd = "SELECT %1$s FROM images WHERE %2$s=?;";
		sqlCmd = String.format(sqlCmd, KEY_DESCRIPTION, KEY_IMAGE_ID);
		String result = null;
		synchronized (this.imageDbLock) {
			Stmt stmt = null;
			try {

				stmt = prepare(sqlCmd);

				stmt.bind(1, imageId);
				if (stmt.step()) {
					result = stmt.column_string(0);
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);

			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				} finally {
					stmt = null;
				}

			}
		}

		return result;
	}
        

	/**
	 * Returns true when no row with this guid has a non-NULL geometry, which includes a missing
	 * row and a failed query. A null or empty layer or guid returns false without querying.
	 */
	public boolean checkIfGeometryIsNull(String layer, String geometryUid) {

		boolean result = false;

		if (!StringUtils.isNullOrEmpty(layer) && !StringUtils.isNullOrEmpty(geometryUid)) {

			String sqlCmd = "SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s IS NOT NULL;";
			sqlCmd = String.format(sqlCmd, AMLDatabase.KEY_ID_COLUMN, layer,
					AMLDatabase.KEY_GUID_COLUMN, AMLDatabase.KEY_GEOMETRY_COLUMN);

			result = true;
			Stmt stmt = null;
			try {

				stmt = prepare(sqlCmd);

				stmt.bind(1, geometryUid);
				result = !stmt.step();
			} catch (dorvoza.Exception e) {
				// on error the geometry is treated as missing
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (dorvoza.Exception e) {
					// ignored
				} finally {
					stmt = null;
				}
			}
		}

		return result;
	}

	/**
	 * Looks up the guid by PK_UID; returns null when no row matches or on any error.
	 */
	public String getGeometryGuid(String layerTable, int geometryId) {

		String sqlCmd = "SELECT %1$s FROM %2$s WHERE %3$s=?;";
		sqlCmd = String.format(sqlCmd, KEY_GUID_COLUMN, layerTable, KEY_ID_COLUMN);
		String result = null;
		Stmt stmt = null;
		try {
			stmt = prepare(sqlCmd);

			stmt.bind(1, geometryId);
			if (stmt.step()) {
				result = stmt.column_string(0);
			}
		} catch (dorvoza.Exception e) {
			// ignored, null is returned

		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (dorvoza.Exception e) {
				// ignored
			} finally {
				stmt = null;
			}

		}

		return result;
	}

	/**
	 * Builds the IN list from the ids as quoted literals, so ids 3 and 7 give IN ('3','7'). Only
	 * non-empty thumbnails go into the result, keyed by image id; ids without one are simply
	 * absent.
	 */
	public SparseArray<byte[]> getThumbnails(ArrayList<Integer> ids) {

		String sqlCmd = "SELECT %1$s, %2$s FROM images WHERE %2$s IN (?)";
		sqlCmd = String.format(sqlCmd, KEY_THUMBNAIL, KEY_IMAGE_ID);

		SparseArray<byte[]> result = new SparseArray<byte[]>();
		StringBuilder sb = new StringBuilder();
		for (Integer i : ids) {
			sb.append("'");
			sb.append(i);
			sb.append("'");
			sb.append(",");
		}
		String string = sb.toString();
		if (string.length() > 0) {
			string = string.substring(0, string.length() - 1);
		}
		synchronized (this.imageDbLock) {
			Stmt stmt = null;
			try {
				stmt = prepare("SELECT " + KEY_THUMBNAIL + ", " + KEY_IMAGE_ID + " FROM images WHERE "
						+ KEY_IMAGE_ID + " IN (" + string + ")");

				while (stmt.step()) {
					byte[] temp = stmt.column_bytes(0);
					if (temp != null && temp.length > 0) {
						result.put(stmt.column_int(1), temp);
					}

				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);

			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				} finally {
					stmt = null;
				}
			}
		}
		return result;
	}

	/**
	 * Inserts the image with bound parameters, then reads back the image_id of the row just
	 * written. Returns -1 and reopens read-only when the insert or the read-back fails.
	 */
	public int addImage(String layerName, String guid, String description, byte[] image) {

		int result = -1;
		boolean inserted = false;
		if (this.openMode != OPEN_MODE_READWRITE) {
			this.closeDb();
			this.openDbReadWrite();
		}

		String sqlUpdate = "INSERT INTO images(layer, geometry_guid, description, "
				+ "image) VALUES (?, ?, ?, ?)";
		synchronized (this.imageDbLock) {
			Stmt stmt = null;
			try {
				stmt = prepare(sqlUpdate);
				stmt.bind(1, layerName);

				stmt.bind(2, guid);

				stmt.bind(3, description);

				stmt.bind(4, image);

				stmt.step();
				// Runs inside the same lock as the insert, so another image insert through these
				// methods cannot change last_insert_rowid in between.
				Stmt idStmt = prepare("SELECT " + KEY_IMAGE_ID + " FROM images WHERE ROWID="
						+ this.last_insert_rowid());
				idStmt.step();
				result = idStmt.column_int(0);
				inserted = true;
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlUpdate);

			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlUpdate);
					inserted = false;
				} finally {
					stmt = null;
				}
			}
		}
		// after a successful insert the database stays open for writing
		if (inserted) {
			return result;
		}
		this.closeDb();
		this.openDb(OPEN_MODE_READONLY);
		return -1;
	}

	/**
	 * Stores a thumbnail for an existing image id. true means the update ran, even if no row had
	 * that id. The connection is reopened read-only afterwards.
	 */
	public boolean addThumbnail(int id, byte[] thumbnail) {
		if (this.openMode != OPEN_MODE_READWRITE) {
			this.closeDb();
			this.openDbReadWrite();
		}

		boolean result = false;
		String sqlUpdate = "UPDATE images SET " + KEY_THUMBNAIL
				+ "=? WHERE " + KEY_IMAGE_ID + "=?";

		synchronized (this.imageDbLock) {
			Stmt stmt = null;
			try {
				stmt = prepare(sqlUpdate);
				stmt.bind(1, thumbnail);
				stmt.bind(2, id);
				stmt.step();
				result = true;
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlUpdate);

			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlUpdate);
				} finally {
					stmt = null;
				}
			}
		}
		this.closeDb();
		this.openDb(OPEN_MODE_READONLY);
		return result;
	}

	// End of images table part
        
	public ArrayList<String> getColumnNames(String tableName) {

		ArrayList<String> result = new ArrayList<String>();

		String sql = "pragma table_info('%1$s');";
		sql = String.format(Locale.ENGLISH, sql, tableName);
		Stmt stmt = null;
		try {
			stmt = prepare(sql);

			while (stmt.step()) {
				result.add(stmt.column_string(1));
			}

		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return result;
	}

	/**
	 * Gives every row whose guid is NULL or blank a newly generated UUID value. A fresh update
	 * statement is prepared per row, after closing the previous one, while the SELECT over the
	 * same table keeps stepping. An error stops the loop and is only logged.
	 */
	public void fillGuidFields(String tableName) {
		Stmt stmt = null;
		Stmt stmt2 = null;

		String sqlSelect = "SELECT %1$s FROM %2$s where trim(%3$s)='' OR trim(%3$s) IS NULL";
		String sqlUpdate = "UPDATE %1$s SET %2$s=? WHERE %3$s=?";

		sqlSelect = String.format(Locale.ENGLISH, sqlSelect, KEY_ID_COLUMN, tableName,
				KEY_GUID_COLUMN);

		try {
			stmt = prepare(sqlSelect);
			while (stmt.step()) {

				String sqlToEx = String.format(Locale.ENGLISH, sqlUpdate, tableName,
						KEY_GUID_COLUMN, KEY_ID_COLUMN);
				if (stmt2 != null) {
					stmt2.close();
				}
				stmt2 = prepare(sqlToEx);
				stmt2.bind(2, stmt.column_int(0));
				stmt2.bind(1, AttributeTypeValue.getAttributeValue(AttributeTypes.UUID, null));
				stmt2.step();

			}

		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Exports the table through the inherited dumpShp into shapeDir, using the table name as the
	 * output base name. It works on a read-write connection that is replaced by a read-only one
	 * afterwards. A nonzero result from dumpShp counts as success.
	 */
	public boolean createShapeFiles(String tableName, String charset, File shapeDir, AttributeMaxLength[] maxAttrLength) {

		int result = 0;
		
                if (this.openMode != OPEN_MODE_READWRITE) {
                    this.closeDb();
                    this.openDbReadWrite();
                }
                
                result = this.dumpShp(tableName, KEY_GEOMETRY_COLUMN, new File(shapeDir, tableName).getPath(),
                                charset, "NULL", maxAttrLength);
                
                this.closeDb();
                this.openDb(OPEN_MODE_READONLY);
		return result != 0;
	}

	/**
	 * A null text means the resource does not exist and raises IllegalArgumentException, and empty
	 * text is skipped. Otherwise the whole script goes to exec, and its errors propagate.
	 */
	public void execSqlFromRawResource(int rawResourceId) throws dorvoza.Exception {
		final String sqlCmd = this.rawResTextReader.readText(rawResourceId);
		if (sqlCmd == null) {
			throw new IllegalArgumentException(String.format("Raw resource (id=%d) does not exist.", rawResourceId));
		}
		if (sqlCmd.length() > 0) {
			exec(sqlCmd, null);
		}
	}
        
}
