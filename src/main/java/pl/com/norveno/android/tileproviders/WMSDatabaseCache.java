package pl.com.norveno.android.tileproviders;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.TreeMap;

import pl.com.norveno.android.libs.mlas.commons.AppProperties;

/**
 * Klasa reprezentująca w aplikacji mechanizm cachowania zapytań do wmsowej mapy
 * w lokalnej bazie danych
 */
public class WMSDatabaseCache {

	static final boolean DEBUG = false;
	static final String TAG = WMSDatabaseCache.class.getSimpleName();

	/**
	 * tabela idetyfikująca mapy w systemie
	 */
	private static final String CACHE_META_TABLE = "tiles_meta";

	/**
	 * One row per combination of map, CRS, layers and styles. Its mapmeta_id becomes the name of
	 * that combination's tile table.
	 */
	private static final String CREATE_CACHE_META_TABLE = "CREATE TABLE " + CACHE_META_TABLE
			+ " (" + "mapmeta_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "map_id"
			+ " INTEGER NOT NULL, " + "map_crs" + " TEXT NOT NULL, " + "layer_name" + " INTEGER NOT NULL, "
			+ "layer_style" + " INTEGER NOT NULL);";

	private static final String KEY_ID = "id";
	private static final String KEY_IMG = "image";

	// kolumny identyfikepu mapy
	private static final String KEY_MAP_META_ID = "mapmeta_id";
	private static final String KEY_MAP_ID = "map_id";
	private static final String KEY_MAP_CRS = "map_crs";
	private static final String KEY_LAYER_NAME = "layer_name";
	private static final String KEY_LAYER_STYLE = "layer_style";

	/**
	 * Referencja do singletonu
	 */
	private static WMSDatabaseCache mInstance = null;
	/**
	 * Referencja do bazy danych
	 */
	private SQLiteDatabase mDB;

	private WMSDatabaseCache() {
		String path = getCachePath();
		File f = new File(path);
		// Only a new file gets the meta table. An existing file is assumed to already have it.
		if (f.exists() == true) {
			mDB = SQLiteDatabase.openOrCreateDatabase(path, null);
		} else {
			mDB = SQLiteDatabase.openOrCreateDatabase(path, null);
			mDB.execSQL(CREATE_CACHE_META_TABLE);
		}
	}

	/**
	 * Blokada na bazie danych
	 */
	private final Object dbLock = new Object();

	/**
	 * Funkcja zwracajaca obiekt singletonu
	 */
	public static synchronized WMSDatabaseCache getInstance() {
		if (mInstance == null) {
			mInstance = new WMSDatabaseCache();
		}
		return mInstance;
	}

	/**
	 * Funkcja zwraca blokadę dla struktury bazy danych
	 */
	public Object getDbLock() {
		return dbLock;
	}

	/**
	 * Zamyka instancję dostępu do bazy danych.
	 */
	public static synchronized void closeDbInstance() {
		// The close waits for dbLock, so it does not run while a method holding that lock is using
		// the database.
		if (mInstance != null) {
			synchronized (mInstance.dbLock) {
				mInstance.mDB.close();
			}
			mInstance = null;
		}
	}

	private static String getCachePath() {
		return AppProperties.getInstance().getCachePath() + CacheDbExtensions.WMS.dbExtension;
	}

	/**
	 * Funkcja pobierajaca lub dodajaca do bazy id mapy
	 * 
	 * @param mapID
	 *            id mapy
	 */
	public int getMapMeta(int mapID, int crs, String layers, String styles) {
		synchronized (dbLock) {
			String query = "SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s=? AND %5$s=? AND %6$s=?";
			query = String.format(query, KEY_MAP_META_ID, CACHE_META_TABLE, KEY_MAP_ID, KEY_MAP_CRS,
					KEY_LAYER_NAME, KEY_LAYER_STYLE);
			Cursor cur = mDB.rawQuery(query, new String[] { String.valueOf(mapID),
					String.valueOf(crs), layers, styles });
			try {
				int mapMetaID = -1;
				// An existing combination returns its id at once. Otherwise a row is inserted and
				// read back to get the generated id, and the per-map tile table is created. This
				// all runs under dbLock, so two callers cannot insert the same combination twice.
				if (cur.moveToFirst()) {
					mapMetaID = cur.getInt(cur.getColumnIndex(KEY_MAP_META_ID));
					return mapMetaID;
				} else {
					// This closes the first cursor before cur is reassigned. The finally block
					// then closes the second one.
					cur.close();

					ContentValues cv = new ContentValues();
					cv.put(KEY_MAP_ID, mapID);
					cv.put(KEY_LAYER_NAME, layers);
					cv.put(KEY_MAP_CRS, crs);
					cv.put(KEY_LAYER_STYLE, styles);
					mDB.insert(CACHE_META_TABLE, null, cv);

					cur = mDB.rawQuery(query, new String[] { String.valueOf(mapID),
							String.valueOf(crs), layers, styles });

					cur.moveToFirst();
					mapMetaID = cur.getInt(cur.getColumnIndex(KEY_MAP_META_ID));

					createTableForMap(mapMetaID);

					return mapMetaID;
				}

			} finally {
				cur.close();
			}
		}
	}

	/**
	 * Funkcja tworzy tabelę dla konkretnej mapy
	 * 
	 * @param mapMetaID
	 */
	private void createTableForMap(int mapMetaID) {
		// The table name is the numeric meta id. It is quoted because an unquoted name cannot
		// start with a digit.
		String CREATE_CACHE_TABLE = "CREATE TABLE '%1$s' (%2$s INTEGER PRIMARY KEY, %3$s BLOB NOT NULL)";
		CREATE_CACHE_TABLE = String.format(CREATE_CACHE_TABLE, mapMetaID, KEY_ID, KEY_IMG);

		mDB.execSQL(CREATE_CACHE_TABLE);
	}

	/**
	 * Funkcja dodaje kafelek do tabeli konkretnej mapy
	 * 
	 * @param url
	 * @param mapMetaID
	 * @param bmp
	 */
	public void addTileToDB(String url, int mapMetaID, Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the stored bytes.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

		ContentValues cv = new ContentValues();
		cv.put(KEY_ID, getTileId(url));
		cv.put(KEY_IMG, out.toByteArray());

		synchronized (dbLock) {
			if (!mDB.isOpen())
				return;
			// insert reports a failure, for example a duplicate id, through its return value
			// instead of throwing, so a tile that is already stored is left as it was.
			mDB.insert("'" + String.valueOf(mapMetaID) + "'", null, cv);
		}
	}

	/**
	 * Funkcja sprawdza czy kafelek o okreslonym url jest w bazie
	 * 
	 * @param url
	 * @param mapMetaID
	 */
	public boolean isTileInDB(String url, int mapMetaID) {

		long tileID = getTileId(url);

		String query = "SELECT 1 FROM '%1$s' WHERE %2$s=? LIMIT 1 ;";

		query = String.format(query, String.valueOf(mapMetaID), KEY_ID);

		synchronized (dbLock) {
			if (!mDB.isOpen())
				return false;
			Cursor cur = mDB.rawQuery(query, new String[] { String.valueOf(tileID) });
			try {
				if (cur.moveToFirst()) {
					boolean result = (cur.getInt(0) == 1);
					return result;
				}
			} finally {
				cur.close();
			}
		}
		return false;
	}

	private UrlParser getTileUrl(long id) {
		// id to liczba typu zoom(2)tilex(7)tiley(7) parsuje na zoom/x/y
		long tempId = id;
		int z = (int) (tempId / 100000000000000L);
		tempId = tempId - (z * 100000000000000L);
		int x = (int) (tempId / 10000000L);
		tempId = tempId - (x * 10000000L);
		int y = (int) (tempId);

		// The map type is not stored in the id, so decoded urls always use MAP as their type.
		final UrlParser parser = new UrlParser(UrlMapType.MAP, z, x, y);
		return parser;
	}

	private long getTileId(String url) {
		final UrlParser parser = new UrlParser(url);
		// The long literals force long arithmetic, so zoom*10^14 does not overflow int.
		return parser.getZoom() * 100000000000000L + parser.getTileX() * 10000000L + parser.getTileY();
	}

	/**
	 * Pobieranie kafelków
	 * 
	 * @param listIds
	 *            lista URL żądanych kafelków
	 * @param mapMetaID
	 *            ID mapy WMS
	 * @return TreeMap o wartościach stringów z tile URL i byte array od kafli
	 */
	public TreeMap<String, byte[]> getTilesArray(List<String> listIds, int mapMetaID) {
		// An empty or null list returns null rather than an empty map.
		if (listIds == null || listIds.size() == 0)
			return null;

		TreeMap<String, byte[]> tilesMap = new TreeMap<String, byte[]>();
		String query = "SELECT %1$s, %2$s FROM '%3$s' WHERE %2$s IN (%4$s)";

		String items = "";
		for (int i = 0; i < listIds.size(); i++) {
			// The ids are numbers produced by getTileId, so they are placed straight into the IN
			// list.
			items += "'" + getTileId(listIds.get(i)) + "'";
			if (i < listIds.size() - 1)
				items += ", ";
		}
		query = String.format(query, KEY_IMG, KEY_ID, String.valueOf(mapMetaID), items);

		synchronized (dbLock) {
			if (!mDB.isOpen())
				return tilesMap;
			Cursor cur = mDB.rawQuery(query, new String[] {});
			try {
				while (cur.moveToNext()) {
					byte[] blob = cur.getBlob(cur.getColumnIndex(KEY_IMG));
					// Keys are rebuilt from the id with type MAP. They may differ from the urls passed
					// in if those used another type.
					tilesMap.put(getTileUrl(cur.getLong(cur.getColumnIndex(KEY_ID))).getUrlString(), blob);

				}
			} finally {
				cur.close();
			}
		}

		return tilesMap;
	}

	/**
	 * Funkcja pobierajaca kafelek z bazy
	 * 
	 * @param url
	 *            identyfikator kafelka
	 * @param mapMetaID
	 *            id mapy wms
	 * @return bitmapa z bazay danych
	 */
	public Bitmap getTileFromDB(String url, int mapMetaID) {
		Bitmap bmp = null;

		long tileID = getTileId(url);
		String query = "SELECT %1$s FROM '%2$s' WHERE %3$s=?";

		query = String.format(query, KEY_IMG, String.valueOf(mapMetaID), KEY_ID);

		Cursor cur = mDB.rawQuery(query, new String[] { String.valueOf(tileID) });
		try {
			if (cur.moveToFirst()) {
				byte[] blob = cur.getBlob(cur.getColumnIndex(KEY_IMG));
				// A row with an empty blob yields null, the same result as a missing row.
				if (blob != null && blob.length != 0) {

					bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);

				} else {
					Log.w(TAG, "Blob was empty: " + blob);
				}

			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return bmp;
	}

	/**
	 * Funkcja usuwa plik bazy
	 */
	public static synchronized boolean deleteDbFile() {
		// The database is closed before deleting, so no open handle remains on the file. The next
		// getInstance creates a fresh file with its meta table.
		closeDbInstance();

		String path = getCachePath();
		File f = new File(path);
		boolean res = f.delete();
		// SQLite's rollback journal sits beside the database. The result is true if either file
		// was removed.
		f = new File(path + "-journal");

		return f.delete() || res;
	}
}
