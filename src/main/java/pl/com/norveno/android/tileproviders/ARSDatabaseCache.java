/*
 * Caches map tiles as PNG blobs in a SQLite file, with one table per map type. Each tile is keyed
 * by a numeric id packed from the zoom, X and Y parsed out of its URL. A lazily created singleton
 * opens the file and creates the three tables only when the file did not yet exist. Every read and
 * write holds cacheDbLock and returns early once the database is closed, so calls racing
 * closeDbInstance do not touch a closed handle. deleteDbFile closes the singleton before removing
 * the file and its journal, and the next getInstance recreates both.
 */
package pl.com.norveno.android.tileproviders;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public class ARSDatabaseCache {

	final static String TAG = ARSDatabaseCache.class.getSimpleName();

	private static ARSDatabaseCache mInstance = null;

	/**
	 * Readers and writers synchronize on this lock. closeDbInstance takes it so that a close cannot
	 * interleave with a query or an insert.
	 */
	private final Object cacheDbLock = new Object();

	/**
	 * Table names do not match map type names: ARS_VMAP tiles go to tiles_topo and ARS_TOPO tiles
	 * go to tiles_skan.
	 */
	private static final String CACHE_TABLE_TOPO = "tiles_topo";
	private static final String CACHE_TABLE_SKAN = "tiles_skan";
	private static final String CACHE_TABLE_ORTO = "tiles_orto";

	private static final String ID_COLUMN_NAME = "id";

	private static final String CREATE_CACHE_TABLE_ORTO = "CREATE TABLE tiles_orto ("
			+ ID_COLUMN_NAME
			+ " INTEGER PRIMARY KEY, image BLOB NOT NULL);";

	private static final String CREATE_CACHE_TABLE_TOPO = "CREATE TABLE tiles_topo ("
			+ ID_COLUMN_NAME
			+ " INTEGER PRIMARY KEY, image BLOB NOT NULL);";

	private static final String CREATE_CACHE_TABLE_SKAN = "CREATE TABLE tiles_skan ("
			+ ID_COLUMN_NAME
			+ " INTEGER PRIMARY KEY, image BLOB NOT NULL);";

	private static final String IMAGE_COLUMN_NAME = "image";

	private SQLiteDatabase cacheDb;

	/**
	 * Whether the file exists decides whether the tables are created, so an existing file is
	 * expected to already contain all three tables.
	 */
	private ARSDatabaseCache() {

		String dbPath = getCachePath();
		File dbFile = new File(dbPath);

		if (dbFile.exists()) {
			cacheDb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		} else {
			// create the database with its tables
			cacheDb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			cacheDb.execSQL(CREATE_CACHE_TABLE_ORTO);
			cacheDb.execSQL(CREATE_CACHE_TABLE_TOPO);
			cacheDb.execSQL(CREATE_CACHE_TABLE_SKAN);
		}

	}

	/**
	 * Static synchronization ensures that concurrent first calls create only one instance.
	 */
	public static synchronized ARSDatabaseCache getInstance() {
		if (mInstance == null) {
			mInstance = new ARSDatabaseCache();
		}

		return mInstance;
	}

	public Object getCacheDbLock() {
		return cacheDbLock;
	}

	/**
	 * Takes the class lock and then the instance lock, so the close waits for any query or insert
	 * in progress. Clearing mInstance makes the next getInstance reopen the file, while threads
	 * that still hold the old instance see isOpen() return false.
	 */
	public static synchronized void closeDbInstance() {
		if (mInstance != null) {

			synchronized (mInstance.getCacheDbLock()) {

				mInstance.cacheDb.close();
			}

			mInstance = null;
		}
	}

	private static String getCachePath() {
		return AppProperties.getInstance().getCachePath()
				+ CacheDbExtensions.ARS.dbExtension;
	}

	/**
	 * The id is computed before the try so the SQLException log can report it. The PNG is
	 * compressed outside the lock to keep the locked section short. A URL containing none of ORTO,
	 * VMAP or TOPO is silently not stored. SQLiteDatabase.insert signals a conflict such as an
	 * already-cached id by returning -1 rather than throwing.
	 */
	public void addTileToDB(final String url, final Bitmap bmp) {
		long tileId = getTileId(url);
		try {
			final ContentValues cv = new ContentValues();
			cv.put(ID_COLUMN_NAME, tileId);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				cv.put(IMAGE_COLUMN_NAME, out.toByteArray());
			} finally {
				out.close();
			}

			synchronized (cacheDbLock) {
				if (!cacheDb.isOpen())
					return;

				// VMAP is tested before TOPO, so the substring order decides the table when a URL
				// contains several of these markers.
				if (url.indexOf("ORTO") != -1)
					cacheDb.insert(CACHE_TABLE_ORTO, null, cv);
				else if (url.indexOf("VMAP") != -1)
					cacheDb.insert(CACHE_TABLE_TOPO, null, cv);
				else if (url.indexOf("TOPO") != -1)
					cacheDb.insert(CACHE_TABLE_SKAN, null, cv);
			}

		} catch (IOException ex) {
			throw new IllegalStateException("IOException: " + ex.getMessage(),
					ex);
		} catch (SQLException ex) {
			Log.e(TAG, String.format(
					"SQLException: tileId=%d, url=%s %n%s", tileId, url, ex
							.getMessage()));
			throw ex;
		} 

	}

	/**
	 * Reverses getTileId by integer division. Example: id 1200000350001234 gives zoom
	 * 1200000350001234 / 10^14 = 12, remainder 350001234, tileX 35 and tileY 1234.
	 */
	private UrlParser getTileUrl(long id, String mapServerType) {
		long tempId = id;
		final int zoom = (int) (tempId / 100000000000000L);
		// zoom is an int but is multiplied by a long literal, so the product is computed in long
		// and cannot overflow.
		tempId = tempId - zoom * 100000000000000L;

		final int tileX = (int) (tempId / 10000000L);
		tempId = tempId - tileX * 10000000L;

		final int tileY = (int) (tempId);

		UrlParser parser = new UrlParser(mapServerType, zoom, tileX, tileY);

		return parser;
	}

	/**
	 * Packs the zoom above 10^14, X between 10^7 and 10^14 and Y below 10^7. Ids round-trip
	 * through getTileUrl only while X and Y stay below 10^7.
	 */
	private long getTileId(String url) {
		// Generate tile id from zoom, X and Y coordinate
		UrlParser parser = new UrlParser(url);

		return (parser.getZoom() * 100000000000000L
				+ (parser.getTileX() * 10000000L) + parser.getTileY());
	}

	/**
	 * Check if tile is in database.
	 * 
	 * @param url
	 * @return true - is in database false - not in database
	 */
	public boolean isTileInDB(final String url) {
		// The table is picked from the parsed map type; only constant names are formatted into the
		// SQL, and the id is bound as a parameter. An unknown map type or a closed database yields
		// false.
		final UrlParser parser = new UrlParser(url);

		String query = "SELECT 1 FROM %1$s WHERE %2$s=? LIMIT 1 ;";

		Cursor cur;

		synchronized (cacheDbLock) {
			if (!cacheDb.isOpen())
				return false;

			if (parser.getMapType().equals("ARS_ORTO")) {
				query = String.format(query, CACHE_TABLE_ORTO, ID_COLUMN_NAME);

				cur = cacheDb.rawQuery(query, new String[] { String
						.valueOf(getTileId(url)) });
			} else if (parser.getMapType().equals("ARS_VMAP")) {
				query = String.format(query, CACHE_TABLE_TOPO, ID_COLUMN_NAME);

				cur = cacheDb.rawQuery(query, new String[] { String
						.valueOf(getTileId(url)) });
			} else if (parser.getMapType().equals("ARS_TOPO")) {
				query = String.format(query, CACHE_TABLE_SKAN, ID_COLUMN_NAME);

				cur = cacheDb.rawQuery(query, new String[] { String
						.valueOf(getTileId(url)) });
			} else {
				return false;
			}

			try {
				if (cur.moveToFirst()) {
					return cur.getInt(0) == 1;
				}
			} finally {
				cur.close();
			}
		}
		return false;
	}
	
	/**
	 * Fetches many tiles in one query by listing their ids in an IN clause. Result keys are URLs
	 * rebuilt by getTileUrl from the stored ids, not the caller's strings, and ids not in the
	 * cache are simply absent. The result is null for an empty or null list or an unknown map
	 * type, and an empty map when the database is closed.
	 */
	public TreeMap<String, byte[]> getTilesArray(List<String> list, String mapServerType) {

			Cursor cursor;

			String query = "SELECT %1$s, %2$s FROM '%3$s' WHERE %2$s IN (%4$s)";
			
			TreeMap<String, byte[]> tilesMap = null;
			
			if (list == null || list.size() == 0)
				return tilesMap;
			else 
				tilesMap = new TreeMap<String, byte[]>();
		
			byte[] blob;
			
			String items = "";
			
			// Builds a quoted, comma-separated id list; for example, two URLs give "'id1', 'id2'".
			for (int i =0; i<list.size(); i++) {
				items += "'" + getTileId(list.get(i)) + "'";
				if (i < list.size()-1)
					items += ", ";
			}

			if (mapServerType.equals("ARS_ORTO")) {
				query = String.format(query, IMAGE_COLUMN_NAME, ID_COLUMN_NAME,
						CACHE_TABLE_ORTO, items);

			} else if (mapServerType.equals("ARS_VMAP")) {
				query = String.format(query, IMAGE_COLUMN_NAME, ID_COLUMN_NAME,
						CACHE_TABLE_TOPO, items);
			} else if (mapServerType.equals("ARS_TOPO")) {
				query = String.format(query, IMAGE_COLUMN_NAME, ID_COLUMN_NAME,
						CACHE_TABLE_SKAN, items);
			} else {
				return null;
			}

			synchronized (cacheDbLock) {
				if (!cacheDb.isOpen())
					return tilesMap;

				cursor = cacheDb.rawQuery(query, new String[] {});

				try {
					while(cursor.moveToNext()) {

						blob = cursor.getBlob(cursor.getColumnIndex(IMAGE_COLUMN_NAME));

						tilesMap.put(getTileUrl(cursor.getLong(cursor.getColumnIndex(ID_COLUMN_NAME)), mapServerType).getUrlString(), blob);
					}
				} finally {
					cursor.close();
				}
			}

		return tilesMap;
	}
	
	/**
	 * Returns null when the database is closed, the map type is unknown or no row matches.
	 * BitmapFactory.decodeByteArray can also return null for bytes it cannot decode.
	 */
	public Bitmap getTileFromDB(final String url) {

		final UrlParser parser = new UrlParser(url);
		Cursor cur;
		Bitmap bmp = null;

		String query = "SELECT %1$s FROM %2$s WHERE %3$s=?";

		synchronized (cacheDbLock) {
			if (!cacheDb.isOpen())
				return bmp;

			if (parser.getMapType().equals("ARS_ORTO")) {
				query = String.format(query, IMAGE_COLUMN_NAME, CACHE_TABLE_ORTO,
						ID_COLUMN_NAME);

				cur = cacheDb.rawQuery(query, new String[] { String
						.valueOf(getTileId(url)) });

			} else if (parser.getMapType().equals("ARS_VMAP")) {
				query = String.format(query, IMAGE_COLUMN_NAME, CACHE_TABLE_TOPO,
						ID_COLUMN_NAME);

				cur = cacheDb.rawQuery(query, new String[] { String
						.valueOf(getTileId(url)) });
			} else if (parser.getMapType().equals("ARS_TOPO")) {
				query = String.format(query, IMAGE_COLUMN_NAME, CACHE_TABLE_SKAN,
						ID_COLUMN_NAME);

				cur = cacheDb.rawQuery(query, new String[] { String
						.valueOf(getTileId(url)) });
			} else {
				return bmp;
			}

			try {
				if (cur.moveToFirst()) {
					byte[] blob = cur.getBlob(cur
							.getColumnIndex(IMAGE_COLUMN_NAME));
					bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				}
			} finally {
				cur.close();
			}
		}
		return bmp;
	}

	/**
	 * Closes the instance first so the file is not deleted under an open handle. Returns true if
	 * either the database file or its SQLite rollback journal was deleted.
	 */
	public synchronized static boolean deleteDbFile() {
		closeDbInstance();

		final String cacheDbPath = getCachePath();
		final File cacheDbFile = new File(cacheDbPath);
		final boolean wasAnyFileDeleted = cacheDbFile.delete();
		final File cacheDbJournalFile = new File(cacheDbPath + "-journal");
		return cacheDbJournalFile.delete() || wasAnyFileDeleted;
	}

}
