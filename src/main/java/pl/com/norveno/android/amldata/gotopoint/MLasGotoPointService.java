/*
 * Reads and writes goto points in mlas_goto_point, and the selected point id in mlas_goto_config,
 * through the shared AMLDatabase instance. Geometry is stored in SRID 2180. Writes from another
 * SRID wrap the WKB in Transform(..., 2180), and reads for another SRID transform it back. Every
 * read row becomes an MLasGotoPoint through readPointFromStatement. Each write switches a database
 * in open mode 1 to mode 2 and puts mode 1 back in finally, and database errors surface as
 * IllegalStateException.
 */
package pl.com.norveno.android.amldata.gotopoint;

import android.util.Log;

import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;

public class MLasGotoPointService {

	private final static String TAG = MLasGotoPointService.class.getSimpleName();
	private final static boolean DEBUG = false;

	/**
	 * Shared by insertPoint, which writes create_timestamp as text in this pattern, and
	 * readPointFromStatement, which parses it back; a stored value in any other layout makes reads
	 * throw.
	 */
	private final static SimpleDateFormat DB_DATETIME_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

	private static MLasGotoPointService instance = null;

	private MLasGotoPointService(){

	}

	/**
	 * Lazily creates the single instance; synchronized so two concurrent first calls cannot create
	 * two instances.
	 */
	public synchronized static MLasGotoPointService getInstance(){
		if(instance == null){
			instance = new MLasGotoPointService();
		}
		return instance;
	}

	public void deleteAllPoints(){
		// gdy baza otwarta do odczytu to zamykamy i otwieramy do zapisu
		AMLDatabase amlDb = AMLDatabase.getInstance();
		// Open mode 1 is swapped for mode 2 around the write; the finally block below restores
		// mode 1 even when the DELETE throws, so callers find the database in the mode they left
		// it.
		boolean wasDbReadOnly = amlDb.getOpenMode() == 1;
		if(wasDbReadOnly){
			amlDb.closeDb();
			amlDb.reopenDb(2);
		}
		try{
			// Clears the selected id through the private overload so it runs within this same mode
			// switch instead of reopening the database a second time.
			setSelectedPointId(amlDb, null);

			String sql = "DELETE FROM mlas_goto_point; ";
			amlDb.exec(sql, null);
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("deleteAllPoints - DorvoZaException: " + ex.getMessage(), ex);
		}finally{
			// w razie niepowodzenia przywracamy i tak otwieramy do odczytu
			if(wasDbReadOnly){
				amlDb.closeDb();
				amlDb.reopenDb(1);
			}
		}
	}


	public void deletePoint(int pointId) {
		String sql = "DELETE FROM mlas_goto_point WHERE goto_point_id = ?; ";
		// gdy baza otwarta do odczytu to zamykamy i otwieramy do zapisu
		AMLDatabase amlDb = AMLDatabase.getInstance();
		boolean wasDbReadOnly = amlDb.getOpenMode() == 1;
		if(wasDbReadOnly){
			amlDb.closeDb();
			amlDb.reopenDb(2);
		}
		try{
			// The statement is closed in the inner finally before the outer finally may close and
			// reopen the database.
			Stmt deleteStmt = amlDb.prepare(sql);
			try{
				deleteStmt.bind(1, pointId);
				deleteStmt.step();
			}finally{
				deleteStmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("deletePoint - DorvoZaException: " + ex.getMessage(), ex);
		}finally{
			// w razie niepowodzenia przywracamy i tak otwieramy do odczytu
			if(wasDbReadOnly){
				amlDb.closeDb();
				amlDb.reopenDb(1);
			}
		}

	}

	public MLasGotoPoint findPointById(int pointId, int srid){
		try{
			String sql;
			// Rows are read as stored for srid 2180; for any other srid, e.g. 4326, the format
			// yields AsBinary(Transform(Geometry, 4326)) so the point comes back in the caller's
			// coordinates.
			if(srid == 2180){
				sql = "SELECT goto_point_id, description, create_timestamp, AsBinary(Geometry), " +
						"visible, point_number FROM mlas_goto_point WHERE goto_point_id=?; ";
			}else{
				sql = String.format(Locale.ENGLISH, "SELECT goto_point_id, description, create_timestamp, " +
						"AsBinary(Transform(Geometry, %d)), visible, point_number FROM mlas_goto_point " +
						"WHERE goto_point_id=?; ", srid);
			}
			Stmt selectStmt = AMLDatabase.getInstance().prepare(sql);
			try{
				selectStmt.bind(1, pointId);
				if(selectStmt.step()){
					final WKBReader wkbReader = new WKBReader();
					MLasGotoPoint gotoPoint = readPointFromStatement(selectStmt, wkbReader);
					return gotoPoint;
				}
				// No row with this id gives null rather than an exception.
				return null;
			}finally{
				selectStmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("selectPointById() - DorvoZaException", ex);
		}
	}

	public int getMaxPointNumber(){
		try{
			final String sql = "SELECT MAX(point_number) FROM mlas_goto_point ";
			Stmt selectStmt = AMLDatabase.getInstance().prepare(sql);
			try{
				int maxPointNumber = 0;
				if(selectStmt.step()){
					// MAX over an empty table returns one row holding NULL, so this check keeps
					// the result at 0; with point numbers 1, 3 and 7 the result is 7.
					if(selectStmt.column(0) != null){
						maxPointNumber = selectStmt.column_int(0);
					}
				}
				return maxPointNumber;
			}finally{
				selectStmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("getMaxPointNumber() - DorvoZaException", ex);
		}
	}


	public MLasGotoPoint insertPoint(Point mapPoint, int sourceSrid,
			String description, Date createDate, boolean visible,
			Integer pointNumber) {
		String sql;
		// Input in SRID 2180 is stored directly; otherwise GeomFromWKB tags the WKB with
		// sourceSrid and Transform converts it to 2180, the SRID every stored geometry uses.
		if(sourceSrid == 2180){
			sql = "INSERT INTO mlas_goto_point ( Geometry, description, create_timestamp, visible, " +
					"point_number) VALUES( GeomFromWKB(?, ?), ?, ?, ?, ?); SELECT last_insert_rowid(); ";
		}else{
			sql = String.format(Locale.ENGLISH, "INSERT INTO mlas_goto_point ( Geometry, description, " +
					"create_timestamp, visible,point_number) VALUES( Transform( GeomFromWKB(?, ?), " +
					"%1$d), ?, ?, ?, ?); SELECT last_insert_rowid(); ", 2180);
		}
		// gdy baza otwarta do odczytu to zamykamy i otwieramy do zapisu
		AMLDatabase amlDb = AMLDatabase.getInstance();
		boolean wasDbReadOnly = amlDb.getOpenMode() == 1;
		if(wasDbReadOnly){
			amlDb.closeDb();
			amlDb.reopenDb(2);
		}
		try{
			Stmt insertStmt = amlDb.prepare(sql);
			try{
				// Output dimension 2 writes only X and Y, so any Z value of mapPoint is not
				// stored.
				WKBWriter wkbWriter = new WKBWriter(2);
				insertStmt.bind(1, wkbWriter.write(mapPoint));
				insertStmt.bind(2, sourceSrid);
				insertStmt.bind(3, description);
				// The timestamp goes in as text in DB_DATETIME_FORMAT so readPointFromStatement
				// can parse it back to the same millisecond.
				insertStmt.bind(4, DB_DATETIME_FORMAT.format(createDate));
				insertStmt.bind(5, visible ? 1 : 0);
				if(pointNumber != null){
					insertStmt.bind(6, pointNumber);
				}else{
					// bind with no value stores NULL, which readPointFromStatement turns back into
					// a null pointNumber.
					insertStmt.bind(6);
				}
				/* dorvoza.Stmt.step()
				 * This returns true if a row is ready, false when stepping is complete. */
				Integer gotoPointId = null;
				// The id comes from whichever step yields a row, and a row from the following
				// SELECT last_insert_rowid() step overrides this one; if neither step yields a row
				// the returned point has a null id.
				if(insertStmt.step()){
					gotoPointId = insertStmt.column_int(0);
				}
				// przejscie do drugiego polecenia: SELECT last_insert_rowid()
				insertStmt.prepare();
				if(insertStmt.step()){
					gotoPointId = insertStmt.column_int(0);
				}
				// The returned object carries the caller's mapPoint in sourceSrid, not the
				// transformed geometry written to the table.
				MLasGotoPoint gotoPoint = new MLasGotoPoint(gotoPointId, description,
						createDate, mapPoint, visible, pointNumber);
				return gotoPoint;
			}finally{
				insertStmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("insertPoint - DorvoZaException: " + ex.getMessage(), ex);
		}finally{
			// w razie niepowodzenia przywracamy i tak otwieramy do odczytu
			if(wasDbReadOnly){
				amlDb.closeDb();
				amlDb.reopenDb(1);
			}
		}
	}

	public ArrayList<MLasGotoPoint> selectAllPoints(int srid, int maxPointsLimit){

		try{
			String sql;
			// Same column layout as findPointById, which readPointFromStatement depends on; with
			// no ORDER BY, the row order and which rows the LIMIT keeps are left to the database.
			if(srid == 2180){
				sql = "SELECT goto_point_id, description, create_timestamp, AsBinary(Geometry), " +
						"visible, point_number FROM mlas_goto_point LIMIT ?; ";
			}else{
				sql = String.format(Locale.ENGLISH, "SELECT goto_point_id, description, create_timestamp, " +
						"AsBinary(Transform(Geometry, %d)), visible, point_number FROM mlas_goto_point " +
						"LIMIT ?; ", srid);
			}
			Stmt selectStmt = AMLDatabase.getInstance().prepare(sql);
			try{
				// maxPointsLimit caps the list size; a limit of 50 over 80 stored rows returns 50
				// points.
				selectStmt.bind(1, maxPointsLimit);
				final WKBReader wkbReader = new WKBReader();
				ArrayList<MLasGotoPoint> gotoPointList = new ArrayList<MLasGotoPoint>();
				while(selectStmt.step()){
					MLasGotoPoint gotoPoint = readPointFromStatement(selectStmt, wkbReader);
					gotoPointList.add(gotoPoint);
				}
				return gotoPointList;
			}finally{
				selectStmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("selectAllPoints() - DorvoZaException", ex);
		}
	}

	private MLasGotoPoint readPointFromStatement(Stmt selectStmt, final WKBReader wkbReader)
			throws dorvoza.Exception{
		// Column positions are fixed by the SELECTs in findPointById and selectAllPoints: 0 id, 1
		// description, 2 timestamp, 3 WKB, 4 visible, 5 point_number. A NULL geometry column fails
		// the whole read, while a null result from the reader only logs a warning.
		final byte[] geometryBytes = selectStmt.column_bytes(3);
		if(geometryBytes == null){
			throw new IllegalStateException("readPointFromStatement() - geometryBytes == null");
		}
		final Point gotoGeometry;
		try{
			// A stored geometry of any type other than Point makes this cast throw
			// ClassCastException, which is not wrapped.
			gotoGeometry = (Point)wkbReader.read(geometryBytes);
		}catch(ParseException ex){
			throw new IllegalStateException("readPointFromStatement() - WKB ParseException:" + ex.getMessage(), ex);
		}
		final int gotoPointId = selectStmt.column_int(0);
		if(gotoGeometry == null){
			Log.w(TAG, TAG + ".readPointFromStatement() - gotoGeometry==null, where id=" + gotoPointId);
		}
		final String description = selectStmt.column_string(1);
		final String createTimestamp = selectStmt.column_string(2);
		final Date createDate;
		try{
			createDate = DB_DATETIME_FORMAT.parse(createTimestamp);
		}catch(java.text.ParseException ex){
			throw new IllegalStateException("readPointFromStatement() - Date ParseException:" + ex.getMessage(), ex);
		}
		// Any nonzero stored value counts as visible; the writers here store only 1 or 0.
		final boolean visible = selectStmt.column_int(4) != 0;
		// A NULL point_number stays null instead of reading as 0, matching how insertPoint binds a
		// missing number.
		final Integer pointNumber = selectStmt.column(5) != null ?  selectStmt.column_int(5) : null;

		final MLasGotoPoint gotoPoint = new MLasGotoPoint(gotoPointId, description, createDate, gotoGeometry, visible, pointNumber);
		return gotoPoint;
	}

	public void updateAllPointsVisible(boolean visible){
		// No WHERE clause, so every point row gets the same flag.
		final String sql = "UPDATE mlas_goto_point SET visible = ? ";
		// gdy baza otwarta do odczytu to zamykamy i otwieramy do zapisu
		AMLDatabase amlDb = AMLDatabase.getInstance();
		boolean wasDbReadOnly = amlDb.getOpenMode() == 1;
		if(wasDbReadOnly){
			amlDb.closeDb();
			amlDb.reopenDb(2);
		}
		try{
			final Stmt updateStmt = amlDb.prepare(sql);
			try{
				final int visibleInt = visible ? 1 : 0;
				updateStmt.bind(1, visibleInt);
				updateStmt.step();
			}finally{
				updateStmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("updatePointVisible - DorvoZaException: " + ex.getMessage(), ex);
		}finally{
			// w razie niepowodzenia przywracamy i tak otwieramy do odczytu
			if(wasDbReadOnly){
				amlDb.closeDb();
				amlDb.reopenDb(1);
			}
		}
	}

	public void updatePointDescription(int pointId, String description){
		// Null is rejected before the database mode is touched, so a bad call leaves the open mode
		// unchanged.
		if(description == null){
			throw new IllegalArgumentException("Description cannot be a null reference");
		}
		final String sql = "UPDATE mlas_goto_point SET description = ? WHERE goto_point_id = ?; ";
		// gdy baza otwarta do odczytu to zamykamy i otwieramy do zapisu
		AMLDatabase amlDb = AMLDatabase.getInstance();
		boolean wasDbReadOnly = amlDb.getOpenMode() == 1;
		if(wasDbReadOnly){
			amlDb.closeDb();
			amlDb.reopenDb(2);
		}
		try{
			final Stmt updateStmt = amlDb.prepare(sql);
			try{
				updateStmt.bind(1, description);
				updateStmt.bind(2, pointId);
				updateStmt.step();
			}finally{
				updateStmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("updatePointDescription - DorvoZaException: " + ex.getMessage(), ex);
		}finally{
			// w razie niepowodzenia przywracamy i tak otwieramy do odczytu
			if(wasDbReadOnly){
				amlDb.closeDb();
				amlDb.reopenDb(1);
			}
		}
	}

	public void updatePointGeometry(int pointId, Point mapMovePoint, int sourceSrid){
		if(mapMovePoint == null){
			throw new IllegalArgumentException("Map move point cannot be a null reference.");
		}
		String sql;
		// The new geometry follows the same SRID rule as insertPoint, so the stored point ends up
		// in SRID 2180 either way.
		if(sourceSrid == 2180){
			sql = "UPDATE mlas_goto_point SET Geometry = GeomFromWKB(?, ?) " +
					"WHERE goto_point_id = ?; ";
		}else{
			sql = String.format(Locale.ENGLISH, "UPDATE mlas_goto_point SET Geometry = " +
					"Transform(GeomFromWKB(?, ?), %1$d) WHERE goto_point_id = ?; ", 2180);
		}
		// gdy baza otwarta do odczytu to zamykamy i otwieramy do zapisu
		AMLDatabase amlDb = AMLDatabase.getInstance();
		boolean wasDbReadOnly = amlDb.getOpenMode() == 1;
		if(wasDbReadOnly){
			amlDb.closeDb();
			amlDb.reopenDb(2);
		}
		try{
			final Stmt updateStmt = amlDb.prepare(sql);
			try{
				WKBWriter wkbWriter = new WKBWriter(2);
				updateStmt.bind(1, wkbWriter.write(mapMovePoint));
				updateStmt.bind(2, sourceSrid);
				updateStmt.bind(3, pointId);
				updateStmt.step();
			}finally{
				updateStmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("updatePointGeometry - DorvoZaException: " + ex.getMessage(), ex);
		}finally{
			// w razie niepowodzenia przywracamy i tak otwieramy do odczytu
			if(wasDbReadOnly){
				amlDb.closeDb();
				amlDb.reopenDb(1);
			}
		}
	}

	public void updatePointVisible(int pointId, boolean visible){
		final String sql = "UPDATE mlas_goto_point SET visible = ? WHERE goto_point_id = ?; ";
		// gdy baza otwarta do odczytu to zamykamy i otwieramy do zapisu
		AMLDatabase amlDb = AMLDatabase.getInstance();
		boolean wasDbReadOnly = amlDb.getOpenMode() == 1;
		if(wasDbReadOnly){
			amlDb.closeDb();
			amlDb.reopenDb(2);
		}
		try{
			final Stmt updateStmt = amlDb.prepare(sql);
			try{
				final int visibleInt = visible ? 1 : 0;
				updateStmt.bind(1, visibleInt);
				updateStmt.bind(2, pointId);
				updateStmt.step();
			}finally{
				updateStmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("updatePointVisible - DorvoZaException: " + ex.getMessage(), ex);
		}finally{
			// w razie niepowodzenia przywracamy i tak otwieramy do odczytu
			if(wasDbReadOnly){
				amlDb.closeDb();
				amlDb.reopenDb(1);
			}
		}
	}

	public Integer getSelectedPointId() {
		try{
			String sql = "SELECT selected_goto_point_id FROM mlas_goto_config ";
			Stmt selectStmt = AMLDatabase.getInstance().prepare(sql);
			try{
				// Only the first row of mlas_goto_config is read; null means either no row or a
				// NULL selected id, and the two cases are not told apart.
				if(selectStmt.step()){
					if(selectStmt.column(0) != null){
						int selectedGotoPointId = selectStmt.column_int(0);
						return selectedGotoPointId;
					}
				}
				return null;
			}finally{
				selectStmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("getSelectedPointId() - DorvoZaException", ex);
		}
	}

	public void setSelectedPointId(Integer pointId){
		// gdy baza otwarta do odczytu to zamykamy i otwieramy do zapisu
		AMLDatabase amlDb = AMLDatabase.getInstance();
		boolean wasDbReadOnly = amlDb.getOpenMode() == 1;
		if(wasDbReadOnly){
			amlDb.closeDb();
			amlDb.reopenDb(2);
		}
		// No catch here, because the private overload already wraps database errors in
		// IllegalStateException; the finally still restores open mode 1.
		try{
			setSelectedPointId(amlDb, pointId);
		}finally{
			// w razie niepowodzenia przywracamy i tak otwieramy do odczytu
			if(wasDbReadOnly){
				amlDb.closeDb();
				amlDb.reopenDb(1);
			}
		}
	}

	private void setSelectedPointId(AMLDatabase amlDb, Integer pointId) {
		try{
			// No WHERE clause, so every row of mlas_goto_config gets the new value; with no rows
			// the update changes nothing and raises nothing.
			final String sql = "UPDATE mlas_goto_config SET selected_goto_point_id = ? ";
			final Stmt stmt = amlDb.prepare(sql);
			try{
				if(pointId != null){
					stmt.bind(1, pointId);
				}else{
					// bind with no value stores NULL, which getSelectedPointId reports as no
					// selection.
					stmt.bind(1);
				}

				stmt.step();
			}finally{
				stmt.close();
			}
		}catch(dorvoza.Exception ex){
			throw new IllegalStateException("setSelectedPoint - DorvoZaException: " + ex.getMessage(), ex);
		}
	}

}
