/*
 * Manages the app-wide metadata database file. initInstance copies a bundled asset to the
 * configured path when no file is there, opens it read-only and publishes the one instance that
 * getInstance returns. The stored version number is re-read on every open. setAppVersion compares
 * it with the app version and, when it is older, replaces the file from assets, clears the
 * in-memory caches, deletes the tile cache files and writes the new number through a short
 * read-write open. Query methods read maps, layers, attributes, dictionary entries and binary
 * resources; map and layer lists are cached in memory until an upgrade clears them.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import dorvoza.Database;
import dorvoza.Stmt;

import pl.com.norveno.android.libs.commons.content.AssetManagerHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.tileproviders.AMLDatabaseCache;
import pl.com.norveno.android.tileproviders.ARSDatabaseCache;
import pl.com.norveno.android.tileproviders.OSMDatabaseCache;
import pl.com.norveno.android.tileproviders.WMSDatabaseCache;

public class MetaDatabase {

	/**
	 * A compile-time constant that guards the verbose cache and query log lines in getMaps and
	 * getAllLayers; while it is false those branches never run.
	 */
	static final boolean DEBUG = false;

	private static final String TAG = MetaDatabase.class.getSimpleName();

	private static final String META_DB_ASSETS_PATH = "meta_db.sqlite";

	private static final String KEY_VERSION_TABLE = "version";

	private static final String KEY_VERSION_COLUMN = "version_number";

	/**
	 * Null until initInstance finishes, so any call to getInstance before then returns null.
	 */
	private static MetaDatabase instance = null;

	public static MetaDatabase getInstance() {

		return instance;

	}

	/**
	 * Must run once; a second call throws even when the first one succeeded. The instance is
	 * assigned only after the copy and the open succeed, so a failure leaves getInstance returning
	 * null and a later call may try again.
	 */
	public static synchronized void initInstance(Context context) {

		if (instance != null) {
			throw new IllegalStateException("MetaDatabase cannot be initialized twice.");
		}

		String metaDbPath = AppProperties.getInstance().getMetaDbPath();
		MetaDatabase theInstance = new MetaDatabase(context, metaDbPath);
		if (!theInstance.dbFileExists()) {
			theInstance.copyMetaDbFromAssets();
		}

		theInstance.openDbReadOnly();

		instance = theInstance;

	}

	/* Private instance fields and constructor */
	private final AssetManager assetManager;

	private final String dbPath;

	private final Database metaDb;

	/**
	 * Refreshed by each successful open from the version table; it is 0 when that table has no
	 * row.
	 */
	private int dbVersion;

	/**
	 * Kept in step by the open methods and closeDb; it stays true if close throws.
	 */
	private boolean opened = false;

	/**
	 * Null means not loaded. getAllLayers fills it and clearCachedData resets it so the next call
	 * queries the file again.
	 */
	private ArrayList<MetaLayer> layersCached = null;

	private ArrayList<MetaMapData> mapsCached = null;

	private MetaDatabase(Context context, String dbPath) {
		this.assetManager = context.getAssets();
		this.dbPath = dbPath;
		this.metaDb = new Database();
	}

	/**
	 * Acts only when the stored version is lower; an equal or higher one leaves everything as is.
	 * Example: stored 5, app 7 closes the connection, replaces the file from assets, writes 7,
	 * then reopens read-only so dbVersion reads 7. The connection must be closed before the file
	 * under it is deleted and replaced.
	 */
	public void setAppVersion(int appVersion) {
		if (this.dbVersion < appVersion) {
			if (isOpened()) {
				closeDb();
			}
			this.upgradeDb(this.dbVersion, appVersion);
			openDbReadOnly();

		}
	}

	/**
	 * Checks only that a file is present, not its contents or version.
	 */
	public boolean dbFileExists() {
		File dbFile = new File(dbPath);
		return dbFile.exists();
	}

	public String getDbPath() {
		return dbPath;
	}

	public boolean isOpened() {
		return this.opened;
	}

	/**
	 * Open the database file in ReadOnly mode.
	 */
	public synchronized void openDbReadOnly() {
		try {
			// Reopening closes the current connection first, so calling this is also how a
			// read-write session is switched back to read-only.
			if (isOpened()) {
				closeDb();
			}
			// mode 1: read-only
			this.metaDb.open(dbPath, 1);
			this.opened = true;
			// Read after opened is set because the file may have been replaced since the last
			// open.
			this.dbVersion = getDbVersion();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException("Database cannot be opened: " + e.getMessage(), e);
		}
	}

	/**
	 * Open the database file in ReadWrite mode.
	 */
	public synchronized void openDbReadWrite() {
		try {
			// setVersionNumber, deleteAllStyles and insertNewStyle write through this connection,
			// so they need this mode.
			if (isOpened()) {
				closeDb();
			}
			// mode 2: read-write
			this.metaDb.open(dbPath, 2);
			this.opened = true;
			this.dbVersion = getDbVersion();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException("Database cannot be opened: " + e.getMessage(), e);
		}
	}

	public void closeDb() {
		// Closing a database that is not open does nothing.
		if (isOpened()) {
			try {
				metaDb.close();
				opened = false;
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				throw new IllegalStateException("closeDb - DorvozaException: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Retrieve the meta db version number.
	 */
	private int getDbVersion() {
		// Stays 0 when the version table has no rows; only the first row is read.
		int version = 0;
		String sqlCmd = "SELECT %1$s FROM %2$s";
		sqlCmd = String.format(sqlCmd, MetaDatabase.KEY_VERSION_COLUMN, MetaDatabase.KEY_VERSION_TABLE);
		try {
			Stmt stmt = this.metaDb.prepare(sqlCmd);
			try {
				if (stmt.step()) {
					version = stmt.column_int(0);
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new IllegalStateException("getDbVersion() - DorvoZaException: " + e.getMessage(), e);
		}
		return version;
	}

	/**
	 * The copy comes before the write, so the new number lands in the freshly copied file. The
	 * database is left closed, and the caller must reopen it. When oldVersion is not lower the
	 * copy is skipped but the number is still written.
	 */
	private void upgradeDb(int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			this.copyMetaDbFromAssets();
			this.clearCachedData();
			// The tile cache database files of all four providers are removed along with the
			// replaced metadata file.
			this.deleteDbCache();
		}

		openDbReadWrite();
		setVersionNumber(newVersion);
		closeDb();
	}

	private void copyMetaDbFromAssets() {
		File dbFile = new File(dbPath);
		// Creates any missing parent directories; the result of mkdirs is not checked.
		dbFile.getParentFile().mkdirs();
		// An old file is deleted first. A failed delete is only logged, and the copy is still
		// tried.
		if (dbFile.exists()) {
			boolean deleteResult = dbFile.delete();
			if (!deleteResult) {
				Log.w(TAG, "Meta DB file cannot be deleted");
			}
		}

		try {
			AssetManagerHelper.copyAssetToFileStorage(assetManager, META_DB_ASSETS_PATH, dbPath);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new IllegalStateException("copyMetaDbFromAssets() - IOException: " + e.getMessage(), e);
		}
	}

	private void deleteDbCache() {
		AMLDatabaseCache.deleteDbFile();
		OSMDatabaseCache.deleteDbFile();
		ARSDatabaseCache.deleteDbFile();
		WMSDatabaseCache.deleteDbFile();
	}

	/**
	 * The UPDATE has no WHERE clause, so the number goes into every row of the version table. It
	 * needs a read-write open.
	 */
	private void setVersionNumber(int newVersion) {
		String sqlCmd = "UPDATE %1$s SET %2$s=?";
		sqlCmd = String.format(sqlCmd, KEY_VERSION_TABLE, KEY_VERSION_COLUMN);

		try {
			Stmt stmt = metaDb.prepare(sqlCmd);
			try {
				stmt.bind(1, newVersion);
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new IllegalStateException("setVersionNumber - DorvozaException: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null when no resource row matches, when the statement fails, or when BitmapFactory
	 * cannot decode the stored bytes.
	 */
	public Bitmap getPolygonGraphicsFillBitmap(String graphicFillName) {
		Stmt stmt = null;
		String sqlCmd = "SELECT resource_data FROM resource WHERE resource_name=?";
		try {
			stmt = metaDb.prepare(sqlCmd);
			stmt.bind(1, graphicFillName);
			if (stmt.step() && stmt.column_count() > 0) {
				byte[] bitmapArray = stmt.column_bytes(0);
				Bitmap nodeBitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
				return nodeBitmap;
			}
			return null;
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Retrieves font file from meta db. 
	 * When file exists in filesystem its path is returned.
	 * Otherwise file is extracted from meta db, stored in the filesystem and its path is returned.
	 * 
	 * @param fontName
	 */
	
	public File getFontFile(String fontName) {
		// The file under the app path works as a cache: once it exists, later calls return it
		// without reading the database.
		File fontFile = new File(AppProperties.getInstance().getAppPath(), fontName);
		if(!fontFile.exists()) {
			Stmt stmt = null;
			String sqlCmd = "SELECT resource_data FROM resource WHERE resource_name=?";
			try {
				stmt = this.metaDb.prepare(sqlCmd);
				stmt.bind(1, fontName);
				// When no row matches, nothing is written and the returned File does not exist, so
				// callers need to check exists().
				if (stmt.step()) {
					byte[] fontFileBytes = stmt.column_bytes(0);
					FileOutputStream fileOutputStream = new FileOutputStream(fontFile);
					try {
						fileOutputStream.write(fontFileBytes);
					} finally {
						fileOutputStream.close();
					}
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				// Removes a partly written file so the next call extracts it again instead of
				// returning a broken font.
				fontFile.delete();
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
				}
			}
		}
		return fontFile;
	}

	
	public List<String> getMapLicenceInfo() {
		
		// A set removes duplicate attribution texts shared by several maps; null or empty ones are
		// skipped, and the order of the returned list is not defined.
		HashSet<String> infosSet = new HashSet<String>();
	
		List<MetaMapData> maps = this.getMaps();
		for(MetaMapData map : maps) {
			if(!StringUtils.isNullOrEmpty(map.attribution)) {
				infosSet.add(map.attribution);
			}
		}
		
		List<String> infos = new ArrayList<String>(infosSet);
		return infos;
	   
	}
	
	/**
	 * Called during an upgrade so the next getMaps or getAllLayers call re-queries the replaced
	 * file.
	 */
	private synchronized void clearCachedData() {
		if (this.mapsCached != null) {
			this.mapsCached.clear();
			this.mapsCached = null;
		}
		if (this.layersCached != null) {
			this.layersCached.clear();
			this.layersCached = null;
		}
	}

	public synchronized List<MetaMapData> getMaps() {
		if (this.mapsCached != null) {
			if (DEBUG) {
				Log.d(TAG, "pl.com.norveno.android.amldata.MetaDatabase.getMaps(): returns cached data");
			}
			// A new list is returned on each call, so callers can change it without touching the
			// cache.
			return new ArrayList<MetaMapData>(this.mapsCached);
		}
		if (DEBUG) {
			Log.d(TAG, "pl.com.norveno.android.amldata.MetaDatabase.getMaps(): retrieves data from db");
		}
		try {
			ArrayList<MetaMapData> maps = new ArrayList<MetaMapData>();
			Stmt stmt = this.metaDb.prepare("SELECT map_id, name, description, attribution FROM map;");
			try {
				while (stmt.step()) {
					int mapId = stmt.column_int(0);
					String name = stmt.column_string(1);
					String description = stmt.column_string(2);
					String attribution = stmt.column_string(3);
					maps.add(new MetaMapData(mapId, name, description, attribution));
				}
				// An empty result is not cached, so a database with no maps is queried again on
				// every call.
				if (maps.size() > 0) {
					this.mapsCached = new ArrayList<MetaMapData>(maps);
				}
			} finally {
				stmt.close();
			}
			return maps;
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
		}
	}

	public synchronized List<MetaLayer> getAllLayers() {
		if (layersCached != null) {
			if (DEBUG) {
				Log.d(TAG, "pl.com.norveno.android.amldata.MetaDatabase.getAllLayers(): returns cached data (" + layersCached.size() + " items)");
			}
			return new ArrayList<MetaLayer>(layersCached);
		}
		if (DEBUG) {
			Log.d(TAG, "pl.com.norveno.android.amldata.MetaDatabase.getAllLayers(): retrieves data from db");
		}
		try {
			// Rows come ordered by layer name. Each row calls getAttributesWithTypes, which
			// prepares its own statements while this one is still stepping. Loading therefore
			// costs one attribute query per layer plus one dictionary query per attribute.
			Stmt stmt = this.metaDb.prepare("SELECT layer_name, layer_type, description, crs FROM layer ORDER BY layer_name ");
			try {
				ArrayList<MetaLayer> layers = new ArrayList<MetaLayer>();
				while (stmt.step()) {
					String layerName = stmt.column_string(0);
					List<MetaAttribute> layerAttributes = getAttributesWithTypes(layerName, false); 
					MetaLayer layer = new MetaLayer(layerName, stmt.column_string(1), stmt.column_string(2), stmt.column_string(3), layerAttributes);
					if (DEBUG) {
						Log.d(TAG, "pl.com.norveno.android.amldata.MetaDatabase.getAllLayers(): adds layer: " + layer.layerName);
					}
					layers.add(layer);
				}
				// Unlike getMaps, an empty list is cached too. On an error nothing is cached and
				// an empty list is returned, so the next call tries again.
				layersCached = layers;
				return new ArrayList<MetaLayer>(layers);
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			return new ArrayList<MetaLayer>();
		}
	}

	/**
	 * Linear search over a copy of the cached layer list with an exact, case-sensitive name match;
	 * null when no layer matches.
	 */
	public MetaLayer getMetaLayer(String layerName) {
		List<MetaLayer> metaLayers = this.getAllLayers();
		for (MetaLayer metaLayer : metaLayers) {
			if (metaLayer.layerName.equals(layerName)) {
				return metaLayer;
			}
		}
		return null;
	}

	public List<MetaLayer> getLayersOfType(String type) {
		List<MetaLayer> filteredLayers = new ArrayList<MetaLayer>();
		List<MetaLayer> allLayers = getAllLayers();
		for (MetaLayer layer : allLayers) {
			// Passes true, the same flag MetaLayer.findAttribute passes as ignoreCase, so the type
			// is compared without regard to case.
			if (StringUtils.equals(layer.layerType, type, true)) {
				filteredLayers.add(layer);
			}
		}
		return filteredLayers;
	}

	/**
	 * Attributes come in attr_nr order. With isIncrementalId true, a synthetic integer PK_UID
	 * attribute with no dictionary is placed first. A database error gives an empty list, which
	 * looks the same as a layer without attributes.
	 */
	public List<MetaAttribute> getAttributesWithTypes(String layerName, boolean isIncrementalId) {
		try {
			String sqlCmd = "SELECT attr_name, description, attr_type, nillable, visible FROM attribute WHERE layer_name = ? ORDER BY attr_nr ";

			Stmt stmt = this.metaDb.prepare(sqlCmd);
			try {
				stmt.bind(1, layerName);

				List<MetaAttribute> attributeList = new ArrayList<MetaAttribute>();
				if (isIncrementalId) {
					attributeList.add(new MetaAttribute("PK_UID", "PK_UID", AttributeTypes.INTEGER, "false", null,false));
				}

				while (stmt.step()) {
					// Boolean.valueOf gives true only for the text "true" in any case; null or any
					// other text gives false.
					boolean isVisible = Boolean.valueOf(stmt.column_string(4));
					String attrName = stmt.column_string(0);
					MetaAttribute metaAttribute = new MetaAttribute(attrName, stmt.column_string(1), AttributeTypes.getAttr(stmt.column_string(2)), stmt.column_string(3), getDictionaryValues(layerName, attrName), isVisible);
					attributeList.add(metaAttribute);
				}
				return attributeList;
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			return new ArrayList<MetaAttribute>();
		}
	}

	/**
	 * Gets dictionary values for given list of layer attributes
	 * 
	 * @param layerName
	 * @param layerAttr
	 * @return list of dictionary values, if attribute does not have any it will return null
	 */
	private List<String> getDictionaryValues(String layerName, String layerAttr) {
		try {
			String sqlCmd = "SELECT entry_name FROM attribute_dict_entry WHERE layer_name=? AND attr_name=?";
			Stmt stmt = this.metaDb.prepare(sqlCmd);
			try {
				stmt.bind(1, layerName);
				stmt.bind(2, layerAttr);
				List<String> dictValues = new ArrayList<String>();
				while (stmt.step()) {
					dictValues.add(stmt.column_string(0));
				}
				// An empty result becomes null, so callers tell "no dictionary" by a null check;
				// errors also return null.
				if (dictValues.size() == 0) {
					dictValues = null;
				}
				return dictValues;
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Gives direct access to the connection. The caller owns the returned Stmt and must close it.
	 */
	public Stmt prepare(String sqlCmd) throws dorvoza.Exception {
		return this.metaDb.prepare(sqlCmd);
	}

	/**
	 * Works in two steps: it collects the mapserver_id and map_id of servers whose type code is
	 * RWS, then returns the distinct maplayer names matching any of those pairs. On an error it
	 * logs and returns the names collected so far.
	 */
	public String[] getVectorLayers() {
		ArrayList<String> list = new ArrayList<String>();
		Stmt stmt = null;
		Stmt stmt2 = null;
		try {
			String where = "";
			String sqlCmd = "select mapserver_id, map_id from mapserver where mapserver_type_cd = 'RWS'";
			stmt = this.metaDb.prepare(sqlCmd);
			while (stmt.step()) {
				where += "(mapserver_id ='";
				where += stmt.column_string(0);
				where += "' AND map_id='";
				where += stmt.column_string(1);
				where += "')OR";
			}
			// When there are no RWS servers, an empty array is returned and the second query never
			// runs.
			if (where.length() == 0) {
				return new String[0];
			}
			where = where.substring(0, where.length() - 2);
			sqlCmd = "select distinct name from maplayer where ";
			sqlCmd += where;
			stmt2 = metaDb.prepare(sqlCmd);
			while (stmt2.step()) {
				list.add(stmt2.column_string(0));
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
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
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * The table argument is matched against layer_name. Returns null when no row matches or the
	 * query fails.
	 */
	public String getDescriptionOfAttribute(String table, String name) {
		try {
			String sqlCmd = "SELECT description FROM attribute WHERE layer_name=? AND attr_name=?";
			Stmt stmt = this.metaDb.prepare(sqlCmd);
			try {
				stmt.bind(1, table);
				stmt.bind(2, name);
				if (stmt.step()) {
					return stmt.column_string(0);
				} else {
					return null;
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes every style row. It needs a read-write open, and failures are only logged.
	 */
	public void deleteAllStyles() {
		try {
			String sqlCmd = "DELETE from style;";
			Stmt stmt = this.metaDb.prepare(sqlCmd);
			try {
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Needs a read-write open. Failures are only logged, so the caller gets no sign that the
	 * insert did not happen.
	 */
	public void insertNewStyle(String styleName, String styleText) {
		try {
			String sqlCmd = "INSERT INTO style(style_name, style_text) VALUES(?, ?);";
			Stmt stmt = this.metaDb.prepare(sqlCmd);
			try {
				stmt.bind(1, styleName);
				stmt.bind(2, styleText);
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
	}

}
