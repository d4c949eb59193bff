/*
 * Keeps a singleton SQLite cache of map tile images stored as PNG blobs. getMapMeta gives each
 * combination of map id, CRS, layers and styles a numeric id and creates a table named by that id;
 * tiles in that table are keyed by a long packed from the zoom, x and y parsed from the tile URL.
 * Callers get a meta id first and pass it to the tile methods. Inserts, existence checks, meta
 * lookups and batch reads all synchronize on one lock object. closeDbInstance closes the database
 * and drops the singleton, and deleteDbFile also removes the file and its journal.
 */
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

public class AMLDatabaseCache {
	 static final boolean DEBUG = false;
	 
	 private static final String KEY_ID = "id";
	 private static final String KEY_MAP_META_ID = "mapmeta_id";
	 private static final String KEY_MAP_ID = "map_id";
	 private static final String KEY_MAP_CRS = "map_crs";
	 private static final String KEY_LAYER_NAME = "layer_name";
	 private static final String KEY_LAYER_STYLE = "layer_style";
	 private static final String KEY_IMG = "image";
	 private static final String CACHE_META_TABLE = "tiles_meta";
	 /**
	  * The autoincrement id of each row also names the tile table created for it.
	  */
	 private static final String CREATE_CACHE_META_TABLE = "CREATE TABLE " + CACHE_META_TABLE + " (" +
				KEY_MAP_META_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_MAP_ID + " INTEGER NOT NULL, " +
				KEY_MAP_CRS + " TEXT NOT NULL, " +
				KEY_LAYER_NAME + " INTEGER NOT NULL, " +
				KEY_LAYER_STYLE + " INTEGER NOT NULL" +
				");";
	 private final SQLiteDatabase cacheDb;
	 private final String dbFilePath;
	 final static String TAG = AMLDatabaseCache.class.getSimpleName();
	 /**
	  * AMLDatabaseCache is singleton 
	  */
	 private static AMLDatabaseCache mInstance = null;
	 /**
	  * Guards cacheDb use; getCacheDbLock exposes it so closeDbInstance can wait until a locked
	  * query has finished.
	  */
	 private final Object cacheDbLock = new Object();

	 /**
	  * The meta table is created only together with a new file, so an existing file is expected to
	  * already contain it.
	  */
	 private AMLDatabaseCache(){
		 dbFilePath = getCacheDbPath();
		 final File dbFile = new File(dbFilePath);
		 final boolean dbFileExists = dbFile.exists();
		 
		 if(dbFileExists) {
			 cacheDb = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READWRITE);
		 } else {
			cacheDb = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			cacheDb.execSQL(CREATE_CACHE_META_TABLE);
		 }				
	}
	 
/**
 * @return AMLDatabaseCache single instance 
 */
	 public synchronized static AMLDatabaseCache getInstance() {
		// The class monitor makes concurrent first calls build one instance, and that instance
		// opens the database.
		if (mInstance == null) {
			mInstance = new AMLDatabaseCache();
		}
		return mInstance;
	}
	
	 public Object getCacheDbLock() {
		return cacheDbLock;
	}
		 
	private static String getCacheDbPath() {
		return AppProperties.getInstance().getCachePath();
	}
	
	/**
	 * close database
	 */
	public static void closeDbInstance() {
		// Closing under the lock waits for any locked query to finish. A caller still holding the
		// old instance then sees isOpen false in the methods that check it, and the next
		// getInstance opens a fresh one.
		AMLDatabaseCache instance = mInstance;
		if(instance!=null){
			synchronized (instance.getCacheDbLock()) {
			    instance.cacheDb.close();
			}
			mInstance = null;
		}
	}
	
	 public int getMapMeta(int mapID, int crs, String layers, String styles){
		 // This is a lookup-or-create step. It returns an existing id, or it inserts a row,
		 // queries again to read the generated id, and creates that id's tile table. Holding the
		 // lock for the whole sequence keeps two callers from inserting the same combination
		 // twice.
		 synchronized (cacheDbLock) {
			 String query = "SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s=? AND %5$s=? AND %6$s=?";
			 query = String.format(query,
					 KEY_MAP_META_ID,
					 CACHE_META_TABLE,
					 KEY_MAP_ID,
					 KEY_MAP_CRS,
					 KEY_LAYER_NAME,
					 KEY_LAYER_STYLE);
			 Cursor cur = cacheDb.rawQuery(query, new String[] {String.valueOf(mapID),
							 String.valueOf(crs), layers, styles});
			 int metaID = -1;
			 try{
				 if(cur.moveToFirst()){
					 metaID = cur.getInt(cur.getColumnIndex(KEY_MAP_META_ID));
				 } else{
					 // The cursor is nulled so the finally block cannot close it a second time if
					 // the insert throws.
					 cur.close();
					 cur = null;
					 ContentValues cv = new ContentValues();
					 cv.put(KEY_MAP_ID, mapID);
					 cv.put(KEY_MAP_CRS, crs);
					 cv.put(KEY_LAYER_NAME, layers);
					 cv.put(KEY_LAYER_STYLE, styles);
					 cacheDb.insert(CACHE_META_TABLE, null, cv);
					 cur = cacheDb.rawQuery(query, new String[] {String.valueOf(mapID),
							 String.valueOf(crs), layers, styles});
					 cur.moveToFirst();
					 metaID = cur.getInt(cur.getColumnIndex(KEY_MAP_META_ID));
					 createTableForMap(metaID);
				 }
			 } finally {
				 if(cur != null)
					 cur.close();
			 }
			 return metaID;
		}
	 }
	 
	 private void createTableForMap(int metaID){
		 // Meta id 7 gives a table named '7' with an INTEGER PRIMARY KEY id. A second insert of
		 // the same tile id makes SQLiteDatabase.insert return -1 and does not throw.
		 String CREATE_CACHE_TABLE = "CREATE TABLE '%1$s' (%2$s INTEGER PRIMARY KEY, %3$s BLOB NOT NULL)"; 
		 CREATE_CACHE_TABLE = String.format(CREATE_CACHE_TABLE,
				 metaID,
				 KEY_ID,
				 KEY_IMG);
		 cacheDb.execSQL(CREATE_CACHE_TABLE);
	 }
	 
	 public void addTileToDB(String url, int metaID, Bitmap bmp){
		// The PNG encoding runs before the lock is taken, so it does not block other cache users;
		// PNG ignores the quality value.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentValues cv = new ContentValues();
		cv.put(KEY_ID, getTileId(url));
		cv.put(KEY_IMG, out.toByteArray());
		synchronized (cacheDbLock) {
			// After closeDbInstance the tile is dropped silently.
			if(!cacheDb.isOpen())
				return;
			cacheDb.insert("'"+String.valueOf(metaID)+"'", null, cv);
		}
	 }
	 
	 private UrlParser getTileUrl(long id){
		 // Reverses getTileId: for 1200003450000067, z = 12, the remainder 3450000067 gives x =
		 // 345 and y = 67.
		 int z = (int)(id/100000000000000L);
		 id -= z*100000000000000L;
		 int x = (int)(id/10000000L);
		 int y = (int)(id - x*10000000L);
		 UrlParser parser = new UrlParser("MAP", z, x, y);
		 return parser;
	 }
	 
	 private long getTileId(String url){
		 UrlParser parser = new UrlParser(url);
		 // Zoom 12, x 345 and y 67 give 12*10^14 + 345*10^7 + 67 = 1200003450000067; the packing
		 // is reversible only while x and y stay below 10^7.
		 return parser.getZoom()*100000000000000L + parser.getTileX()*10000000L + parser.getTileY();
	 }
	 
	 /**
	  * Runs under the cache lock, like inserts and meta lookups. A closed database counts as a
	  * missing tile.
	  */
	 public boolean isTileInDB(String url, int metaID){
		 long tileID = getTileId(url);
		 boolean exists = true;
		 Cursor cur = null;
		 
		 synchronized (cacheDbLock) {
			 if(!cacheDb.isOpen())
				 return false;
			 try{
				 String query = "SELECT EXISTS(SELECT 1 FROM '%1$s' WHERE %2$s=? LIMIT 1);";
				 query = String.format(query, 
						 String.valueOf(metaID),
						 KEY_ID);
				 cur = cacheDb.rawQuery(query, new String[] {String.valueOf(tileID)});
				 // EXISTS always returns one row holding 1 or 0, so this branch guards only an
				 // empty cursor.
				 if(!cur.moveToFirst()){
					 return false;
				 }
				 if(cur.getInt(0) == 1){
					 return exists;
				 }
				 cur.close();
			     return !exists;
			 } finally{
				 if(cur != null)
					 cur.close();
			 }
		 }
	 }
	 
	 /**
	  * Returns null for a null or empty list and an empty map if the database is closed; otherwise
	  * it maps each found tile to its blob. The map keys are rebuilt from the stored ids, not
	  * copied from the caller's strings, and uncached URLs are simply absent.
	  */
	 public TreeMap<String, byte[]> getTilesArray(List<String> list, int metaID){
		 TreeMap<String, byte[]> tilesMap = null;
		 if(list == null || list.size() == 0){
			return tilesMap;
		 }

		 tilesMap = new TreeMap<String, byte[]>();
		 // The query is built before the lock is taken so the string work does not hold it.
		 String query = "SELECT %1$s, %2$s FROM '%3$s' WHERE %2$s IN (%4$s)";
		 String items = "";
		 // The ids are numeric, so they are embedded as quoted literals: two URLs give "'id1',
		 // 'id2'".
		 for(int i = 0; i < list.size(); ++i){
			 items += "'" + getTileId(list.get(i)) + "'";
			 if(i < list.size() - 1)
				 items += ", ";
		 }
		 
		 query = String.format(query,
				 KEY_IMG,
				 KEY_ID,
				 String.valueOf(metaID),
				 items);
		 synchronized (cacheDbLock) {
			 if(!cacheDb.isOpen())
				 return tilesMap;
			 final Cursor cur = cacheDb.rawQuery(query, new String[] {});
			 try{
				while(cur.moveToNext()) {
					byte[] blob = cur.getBlob(cur.getColumnIndex(KEY_IMG));
					tilesMap.put(getTileUrl(cur.getLong(cur.getColumnIndex(KEY_ID))).getUrlString(), blob);
				} 			 
			 } finally{
				 cur.close();
			 }
		 }
		 return tilesMap;
	 }

	 /**
	  * Decodes the stored PNG blob into a Bitmap; it returns null when no row matches or the blob
	  * is empty.
	  */
	 public Bitmap getTileFromDB(String url, int metaID){
		 Bitmap bitmap = null;
		 long tileID = getTileId(url);
		 String query = "SELECT %1$s FROM '%2$s' WHERE %3$s=?";
		 query = String.format(query,
				 KEY_IMG,
				 String.valueOf(metaID),
				 KEY_ID);
		 final Cursor cur = cacheDb.rawQuery(query, new String[] {String.valueOf(tileID)});
		 try{
			 if(cur.isClosed())
				 return bitmap;
			 if(cur.moveToFirst()) {
				 byte[] blob = cur.getBlob( cur.getColumnIndex(KEY_IMG) );
				 if (blob != null && blob.length != 0) {
					 bitmap = BitmapFactory.decodeByteArray( blob, 0, blob.length);
				 } else {
					 Log.w(TAG, "Blob was empty: " + blob);
				 } 
			 }	
		 }
		 finally{
			 cur.close();
		 }
		 return bitmap;
	 }
	 
	 /**
	  * Closes the singleton first so the file is not held open, then deletes the database file and
	  * its "-journal" companion. It returns true if either one was deleted. It uses the same class
	  * monitor as getInstance, so no new instance is opened part way through.
	  */
	 public static synchronized boolean deleteDbFile(){
		 closeDbInstance();
		 final String cacheDbPath = getCacheDbPath();
		 final File cacheDbFile = new File(cacheDbPath);
		 final boolean wasAnyFileDeleted = cacheDbFile.delete();
		 final File cacheDbJournalFile = new File(cacheDbPath + "-journal"); 
		 return cacheDbJournalFile.delete() || wasAnyFileDeleted;
	 }
}
