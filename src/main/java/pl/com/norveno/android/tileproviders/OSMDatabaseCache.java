/*
 * Process-wide SQLite store for downloaded tiles, kept in one file under the application cache
 * path. A meta table maps each (map id, CRS) pair to a generated id, and each such id gets its own
 * table of PNG blobs keyed by a numeric tile id packed from zoom, x and y. getMapMeta has to run
 * for a map before its tiles are added or read, since it creates that map's table. getMapMeta,
 * addTileToDB and getTilesArray synchronize on dbLock, which closeDbInstance also holds while
 * closing.
 */
package pl.com.norveno.android.tileproviders;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.TreeMap;

import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public class OSMDatabaseCache {
	
	private final static String KEY_ID = "id";
	private final static String KEY_IMG = "image";

	private final static String KEY_MAP_META_ID = "mapmeta_id";
	private final static String KEY_MAP_ID = "map_id";
	private final static String KEY_MAP_CRS = "map_crs";

	private final static String CACHE_META_TABLE = "tiles_meta";
	private final static String CREATE_CACHE_META_TABLE = "CREATE TABLE "
							+ CACHE_META_TABLE + " "
							+ "(" + KEY_MAP_META_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
							+ KEY_MAP_ID + " INTEGER NOT NULL, " 
							+ KEY_MAP_CRS + " TEXT NOT NULL" 
							+ ");";

	private static OSMDatabaseCache mInstance = null;
	private final Object dbLock = new Object();
	private SQLiteDatabase mDB;

	private OSMDatabaseCache() {
        String cachePath = getCachePath();
		File sqliteFile = new File(cachePath);
		// An existing file is expected to contain the meta table already; only a newly created
		// file gets it here.
		if (sqliteFile.exists()) {
			mDB = SQLiteDatabase.openOrCreateDatabase(cachePath, null);
			
		} else {
			mDB = SQLiteDatabase.openOrCreateDatabase(cachePath, null);
			mDB.execSQL(CREATE_CACHE_META_TABLE);
		}
	}
	
	public static synchronized OSMDatabaseCache getInstance() {
        if(mInstance == null) {
        	mInstance = new OSMDatabaseCache();	
        }
        return mInstance;
    }
	
	public Object getDbLock() {
		return dbLock;
	}
	
	/**
	 * Clearing mInstance makes the next getInstance call reopen the file with a new connection.
	 */
	public static synchronized void closeDbInstance() {
		if(mInstance != null) {
			synchronized(mInstance.dbLock) {
				mInstance.mDB.close();
			}
			
			mInstance = null;
		}
	}
	
	/*
	 * Mapmeta_id identifies the pair map_id + map_crs
	 */
	public int getMapMeta(int mapID, int crs) {
		synchronized(dbLock) {
		    String query = "SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s=?";
		    query = String.format(query, KEY_MAP_META_ID, CACHE_META_TABLE, KEY_MAP_ID, KEY_MAP_CRS);
	
		    Cursor cur = mDB.rawQuery(query,
		    		new String[] { String.valueOf(mapID), String.valueOf(crs) });
		    
		    try {
			    if (cur.moveToFirst()) {
			    	return cur.getInt(cur.getColumnIndex(KEY_MAP_META_ID));
			    }
		    } finally  {
		    	cur.close();
		    }
		    
		    // No row for this pair yet: insert one, query again to read the autoincremented id,
		    // then create that id's tile table.
		    ContentValues cv = new ContentValues();
		    cv.put(KEY_MAP_ID, mapID);
		    cv.put(KEY_MAP_CRS, crs);
		    
		    mDB.insert(CACHE_META_TABLE, null, cv);
		    
		    // Create our OSM table for map
		    cur = mDB.rawQuery(query,new String[] { String.valueOf(mapID), String.valueOf(crs) });
		    
		    try {
		    	cur.moveToFirst();
		    	int id = cur.getInt(cur.getColumnIndex(KEY_MAP_META_ID));
		    	createTableForMap(id);
		    	return id;
		    } finally {
		    	cur.close();
		    }
		}
	}

	private void createTableForMap(int metaID) {
		// The table name is the meta id in quotes, e.g. meta id 4 gives table '4'; every tile
		// query below quotes the name the same way.
		String CREATE_CACHE_TABLE = "CREATE TABLE '%1$s' " + "(%2$s INTEGER PRIMARY KEY, "
				+ "%3$s BLOB NOT NULL)";
		
		CREATE_CACHE_TABLE = String.format(CREATE_CACHE_TABLE, String.valueOf(metaID), KEY_ID, KEY_IMG);
		mDB.execSQL(CREATE_CACHE_TABLE);
	}
	
	public void addTileToDB(String url, int metaID, Bitmap bmp) {

	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

	    ContentValues cv = new ContentValues();
	    // The PNG is compressed before the lock is taken, so only the insert runs under it; if the
	    // database is closed the tile is dropped without an error.
	    cv.put(KEY_ID, getTileId(url));
	    cv.put(KEY_IMG, out.toByteArray());
	    
	    synchronized (getDbLock()) {
		    if(!mDB.isOpen())
		    	return;
		    mDB.insert("'" + String.valueOf(metaID) + "'", null, cv);
		}
	}
	
	public boolean isTileInDB(String url, int metaID) {
		long tileID = getTileId(url);
		
		String query = "SELECT EXISTS(SELECT 1 FROM '%1$s' WHERE %2$s=? LIMIT 1);";
	    query = String.format(query, String.valueOf(metaID), KEY_ID);
        Cursor cur = mDB.rawQuery(query, new String[] { String.valueOf(tileID) });

		try {
		    if (cur.moveToFirst()) {
				if(cur.getInt(0) == 1) {
					cur.close();
					return true;
				}    	
			    cur.close();
		    }
		} finally {
			if(cur != null)
		    	cur.close();
		}
		return false;
	}
	
	private UrlParser getTileUrl(long id) {
		
		long tempId = id;
		// Inverse of getTileId: id 300000050000002 gives z = 3, leaving 50000002, then x = 5 and y
		// = 2. The rebuilt URL always has map type MAP.
		int z = (int) (tempId / 100000000000000L);
		tempId -= z * 100000000000000L;
	    
	    int x = (int) (tempId / 10000000L);
	    int y = (int) (tempId - x*10000000L);
	    
	    UrlParser parser = new UrlParser("MAP", z, x, y);
		return parser;
	}
	
	private long getTileId(String url) {
		UrlParser parser = new UrlParser(url);
		
		// Packs zoom above 10^14 and x above 10^7, e.g. z=3, x=5, y=2 gives 300000050000002; x and
		// y each need to stay below 10^7 for getTileUrl to split them back out.
		return (long) parser.getZoom() * 100000000000000L + 
							parser.getTileX() * 10000000L +
							parser.getTileY();
	}

	public TreeMap<String, byte[]> getTilesArray(List<String> list, int metaID) {
		// Null or empty input yields null, while a closed database yields an empty map.
		if(list == null || list.size() == 0) {
			return null;
		}
		TreeMap<String, byte[]> tilesMap = new TreeMap<String, byte[]>();
		
		String query = "SELECT %1$s, %2$s FROM '%3$s' WHERE %2$s IN (%4$s)"; 

		String items = "";

		for(int i=0 ; i<list.size() ; i++) {
			// Each requested URL becomes a quoted tile id in the IN list; the result map is keyed
			// by URLs rebuilt from the stored ids with map type MAP, not by the input strings.
			items += "'" + getTileId(list.get(i)) + "'";
			
			if(i<list.size()-1) {
				items += ", ";
			}
		}
		
		query = String.format(query, KEY_IMG, KEY_ID, String.valueOf(metaID), items);

		synchronized (getDbLock()) {
			if(!mDB.isOpen())
				return tilesMap;
	        Cursor cur = mDB.rawQuery(query, new String[] { });
        
	        try {
		        while (cur.moveToNext()) {
		            byte[] blob = cur.getBlob(cur.getColumnIndex(KEY_IMG));
		            tilesMap.put(getTileUrl(cur.getLong(cur.getColumnIndex(KEY_ID))).getUrlString(), blob);
		        }
	        } finally {
	        	cur.close();
	        }
		}

		return tilesMap;
	}
	
	public Bitmap getTileFromDB(String url, int metaID) {
		Bitmap bmp = null;
		
		long tileID = getTileId(url);

		// Returns null when the database is closed, when no row matches, or when the blob does not
		// decode.
		if(mDB.isOpen()) {
			String query = "SELECT %1$s FROM '%2$s' WHERE %3$s=?";
		    query = String.format(query, KEY_IMG, String.valueOf(metaID), KEY_ID);
	
	        Cursor cur = mDB.rawQuery(query, new String[] { String.valueOf(tileID) });
	    
		    try {
			    if (cur.moveToFirst()) {

			            byte[] blob = cur.getBlob(cur.getColumnIndex(KEY_IMG));
			            bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			            cur.close();
		    	}
			} finally {
				if(cur != null)
			    cur.close();
		    }
		}
		
		return bmp;
	}
	
	private static String getCachePath() {
		return AppProperties.getInstance().getCachePath() + CacheDbExtensions.OSM.dbExtension;
	}
	
	/**
	 * Closes the db instance and deletes the cache db file and its journal file
	 * @return true if any of the files was deleted
	 */
	public static synchronized boolean deleteDbFile() {
		closeDbInstance();
		
		String cacheDbPath = getCachePath();
		File cacheDbFile = new File(cacheDbPath);
		boolean wasAnyFileDeleted = cacheDbFile.delete();
		
		// SQLite keeps its rollback journal at the database path plus -journal, so both files are
		// removed; either deletion counts as success.
		File cacheDbJournalFile = new File(cacheDbPath + "-journal");
		return cacheDbJournalFile.delete() || wasAnyFileDeleted;
	}
}
