/*
 * Adds raster layer handling to Database, where each layer name maps to a name_metadata table and
 * a name_rasters table. Loading a file, reading a raster window and reading an extent are native
 * calls made while holding this object's monitor. Loading also runs in an explicit transaction.
 * Dropping and checking tables build SQL in Java and escape the layer name first. When the
 * database is opened with any opentype other than 1, the transaction workaround also sets the
 * journal to TRUNCATE.
 */
package dorvoza;

import android.util.Log;

import java.io.File;

public class RasterDatabase extends Database {
	private static final String TAG = RasterDatabase.class.getSimpleName();
	
	/**
	 * The product 1073741824 fits in an int and is widened to long, so isFileTooBig rejects only
	 * files strictly larger than 1 GiB.
	 */
	public static final long MAX_FILE_SIZE = 1 * 1024 * 1024 * 1024;
	private static final int DEFAULT_QUALITY = 100;
	private static final String RASTERLITE_TABLE_SUFFIX = "_metadata";
	private static final String RASTERLITE_RASTERS_TABLE_SUFFIX = "_rasters";
	
	public static boolean isFileTooBig (File file) {
		return file.length() > MAX_FILE_SIZE;
	}
	
	public static String getJournalFilePath (String dbName) {
		// For example, "tiles.db" gives "tiles.db-journal".
		return dbName + "-journal";
	}
	
	public void load_file (String filePath, String table, TileImageType imageType, int srid) throws Exception {
		// Uses JPEG quality 100 when no quality is given.
		load_file (filePath, table, imageType, srid, DEFAULT_QUALITY);
	}
	
	public void load_file (String filePath, String table, TileImageType imageType, int srid, int jpegQuality) throws Exception {
		synchronized (this) {
			// BEGIN sits outside the try, so if BEGIN itself fails, that exception propagates
			// without a ROLLBACK being attempted.
			exec("BEGIN", null);
			
			try {
				_load_file(filePath, table, imageType.getUnderlayingType(), srid, jpegQuality);
				exec("COMMIT", null);
			} catch (Exception ex) {
				// Undoes the partial load and then rethrows the original exception. If ROLLBACK
				// also throws, that later exception propagates instead.
				exec("ROLLBACK", null);
				Log.e (TAG, "Error loading raster file, performing rollback");
				throw ex;
			}
		}
		
	}
	

	public int get_raster(String table, double minx, double miny, double maxx, double maxy, TileImageType imageType, int width, int height, byte[] buffer) throws Exception {
		synchronized (this) {
			// The enum is passed as its integer code, and the native call fills the caller's
			// buffer for the requested width and height.
			return _get_raster(table, minx, miny, maxx, maxy, imageType.getUnderlayingType(), width, height, buffer);
		}
	}
	
	
	public LayerExtent getRasterExtent (String layerName) throws Exception {
		synchronized(this) {
			return _get_raster_extent(layerName);
		}
	}
	
	
	public static class LayerExtent {
		private double minX;
		private double minY;
		private double maxX;
		private double maxY;
		
		public LayerExtent(double minX, double minY, double maxX, double maxY) {
			super();
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}

		public double getMinX() {
			return minX;
		}
		
		public double getMinY() {
			return minY;
		}
		
		public double getMaxX() {
			return maxX;
		}
		
		public double getMaxY() {
			return maxY;
		}
	}
	
	
	public void drop_table (String tableName) throws Exception {
		// escape quotes for use in string literals and quoted identifiers
		String literalName = String.valueOf(tableName).replace("'", "''");
		String identifierName = String.valueOf(tableName).replace("\"", "\"\"");
		String disableSpatialIndex = "SELECT DisableSpatialIndex('" + literalName + RASTERLITE_TABLE_SUFFIX + "', 'geometry')";
		String discardGeometry = "SELECT DiscardGeometryColumn('" + literalName + RASTERLITE_TABLE_SUFFIX + "', 'geometry')";
		String deleteMetaTable = "DROP TABLE \"" + identifierName + RASTERLITE_TABLE_SUFFIX + "\"";
		String dropRastersTable = "DROP TABLE \"" + identifierName + RASTERLITE_RASTERS_TABLE_SUFFIX + "\"";
		
		// The steps run in this order, and an exception from any exec stops the remaining
		// statements, which leaves the later tables in place.
		exec(disableSpatialIndex, null);
		exec(discardGeometry, null);
		exec(deleteMetaTable, null);
		exec(dropRastersTable, null);
	}
	
	public void vacuum () throws Exception {
		exec ("VACUUM", null);
	}
	
	public boolean table_exists (String tableName)  {
		StringBuilder query = new StringBuilder();
		// Only the _metadata table is looked for, so a leftover _rasters table without its
		// metadata table still gives false.
		query.append("SELECT name FROM sqlite_master WHERE type='table' AND name='").append(String.valueOf(tableName).replace("'", "''")).append(RASTERLITE_TABLE_SUFFIX).append("';");
		
		Stmt prepare_stmt = null;
		
		boolean resultSet = false;
		try {
			try {
				prepare_stmt = prepare(query.toString());
				// step returning true means sqlite_master holds a row with that name, which means
				// the table exists.
				resultSet = prepare_stmt.step();
			} finally {
				if (prepare_stmt != null)
					prepare_stmt.close();
			}
		} catch (Exception ex){
			// Any failure in preparing or stepping is logged and reported as false rather than
			// thrown.
			Log.e(TAG, "Error while checking for table: " + ex.getMessage());
			resultSet = false;
		}
				
		return resultSet;	
	}
	
	//native methods
	private native void _load_file (String filePath, String table, int imageType, int srid, int jpegQuality) throws Exception;
	private native int _get_raster(String table, double minx, double miny, double maxx, double maxy, int imageType, int width, int height, byte[] buffer) throws Exception;
	private native LayerExtent _get_raster_extent (String table) throws Exception;

	@Override
	protected void enableTransactionWorkaround(String dbName, int opentype)
			throws Exception {
		super.enableTransactionWorkaround(dbName, opentype);
		// Opentype 1 keeps the journal mode set by the superclass, and every other value switches
		// it to TRUNCATE.
		if (opentype != 1)
			_exec("PRAGMA journal_mode = TRUNCATE;", null);
	}
	
}
