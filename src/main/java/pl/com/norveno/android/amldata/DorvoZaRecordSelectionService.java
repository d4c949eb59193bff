/*
 * Stores, reads and deletes record selections in an SQLite file: one head row in mlas_selection
 * plus one mlas_selection_integer_item row per referenced id. Every public method opens its own
 * Database on dbPath, read-write for changes and read-only for queries, and closes it in a finally
 * block, so no connection lives between calls. Timestamps are written and read as text through one
 * shared format, and each dorvoza.Exception is logged and rethrown as IllegalStateException.
 */
package pl.com.norveno.android.amldata;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import dorvoza.Constants;
import dorvoza.Database;
import dorvoza.Stmt;

/**
 * Service for create, read and remove record selection.
 *
 */
public class DorvoZaRecordSelectionService implements RecordSelectionService {

	@SuppressWarnings("unused")
	private static final String TAG = DorvoZaRecordSelectionService.class.getSimpleName();

	/**
	 * SimpleDateFormat is not thread-safe; this shared instance is used by every call of every
	 * service instance, so each use locks on it.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * File path that openDbInstance opens afresh on every call.
	 */
	private final String dbPath;

	/**
	 * Initialize simple service with SQLite database file path <code>dbPath</code>.
	 */
	public DorvoZaRecordSelectionService(String dbPath) {
		this.dbPath = dbPath;
	}

	@Override
	public RecordSelectionInfo addSelection(RecordSelectionInfo selection, Collection<Long> referencedIds) {
		try {
			Database db = openDbInstance(Constants.SQLITE_OPEN_READWRITE);
			try {
				// A null timestamp is replaced by the current time, and the returned info carries
				// the value that was actually stored.
				Date selectionTimestamp = selection.selectionTimestamp;
				if (selectionTimestamp == null) {
					selectionTimestamp = Calendar.getInstance().getTime();
				}
				// The head row goes in first because its new rowid becomes the selection_id of
				// every item row.
				Long newSelectionId = insertSelectionHead(db, selection, selectionTimestamp);
				// An empty id collection inserts a head row with no items and prepares no item
				// statement.
				if (referencedIds.size() > 0) {
					insertSelectionItems(db, newSelectionId, referencedIds);
				}
				// The items count is left null here instead of being counted.
				return new RecordSelectionInfo(newSelectionId, selection.referencedTable, selection.referencedColumn, selectionTimestamp, selection.description, null);
			}
			finally {
				db.close();
			}
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}

	@Override
	public RecordSelectionInfo getSelection(long selectionId) {
		try {
			Database db = openDbInstance(Constants.SQLITE_OPEN_READONLY);
			try {
				// The LEFT OUTER JOIN keeps a selection that has no items, and COUNT over the item
				// column skips the NULLs of the unmatched join, so such a selection still yields
				// one row with a count of 0.
				Stmt selectStmt = db.prepare("SELECT head.selection_id, head.referenced_table, head.referenced_column, head.selection_timestamp, head.description, " +
						"COUNT(item.selection_id) AS items_count " +
						"FROM mlas_selection head " +
						"LEFT OUTER JOIN mlas_selection_integer_item item ON item.selection_id = head.selection_id " +
						"WHERE head.selection_id = ? " +
						"GROUP BY head.selection_id, head.referenced_table, head.referenced_column, head.selection_timestamp, head.description ;");
				try {
					selectStmt.bind(1, selectionId);
					if (selectStmt.step()) {
						RecordSelectionInfo result = getRecordSelectionInfoFromStmt(selectStmt, true);
						return result;
					}
					else {
						// No head row has this id.
						return null;
					}
				}
				finally {
					selectStmt.close();
				}
			}
			finally {
				db.close();
			}
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}

	private Database openDbInstance(int sqliteOpenFlags) throws dorvoza.Exception {
		Database db = new Database();
		db.open(dbPath, sqliteOpenFlags);
		return db;
	}

	/**
	 * Column indexes 0 to 4 must follow the SELECT order used by both queries; index 5 is read
	 * only when the query selected the item count.
	 */
	private RecordSelectionInfo getRecordSelectionInfoFromStmt(Stmt selectStmt, boolean includeItemsCount) throws dorvoza.Exception {
		Date selectionTimestamp;
		try {
			String timestampDbDate = selectStmt.column_string(3);
			// The lock is needed because one formatter instance is shared by all threads and all
			// service instances.
			synchronized (DB_DATETIME_FORMAT) {
				selectionTimestamp = DB_DATETIME_FORMAT.parse(timestampDbDate);
			}
		}
		catch (ParseException ex) {
			Log.e(TAG, ex.toString());
			throw new IllegalStateException("ParseException: " + ex.getMessage(), ex);
		}
		RecordSelectionInfo result = new RecordSelectionInfo(selectStmt.column_long(0),
				selectStmt.column_string(1), selectStmt.column_string(2),
				selectionTimestamp, selectStmt.column_string(4), includeItemsCount ? selectStmt.column_int(5) : null);
		return result;
	}

	@Override
	public Collection<RecordSelectionInfo> getSelectionList(int recentRowsLimit) {
		try {
			Database db = openDbInstance(Constants.SQLITE_OPEN_READONLY);
			try {
				// Newest selections first, at most recentRowsLimit rows; this query has no item
				// count, so rows are read with includeItemsCount false.
				Stmt selectStmt = db.prepare("SELECT selection_id, referenced_table, referenced_column, selection_timestamp, description " +
						"FROM mlas_selection " +
						"ORDER BY selection_timestamp DESC LIMIT ?;");
				try {
					selectStmt.bind(1, recentRowsLimit);
					List<RecordSelectionInfo> result = new ArrayList<RecordSelectionInfo>();
					while (selectStmt.step()) {
						RecordSelectionInfo selection = getRecordSelectionInfoFromStmt(selectStmt, false);
						result.add(selection);
					}
					return result;
				}
				finally {
					selectStmt.close();
				}
			}
			finally {
				db.close();
			}
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void removeSelection(long selectionId) {
		try {
			Database db = openDbInstance(Constants.SQLITE_OPEN_READWRITE);
			try {
				// Item rows are deleted before the head row, both with the same id; the step
				// results are not checked.
				Stmt deleteItemsStmt = db.prepare("DELETE FROM mlas_selection_integer_item WHERE selection_id = ?;");
				try {
					deleteItemsStmt.bind(1, selectionId);
					deleteItemsStmt.step();
				}
				finally {
					deleteItemsStmt.close();
				}
				Stmt deleteHeadStmt = db.prepare("DELETE FROM mlas_selection WHERE selection_id = ?;");
				try {
					deleteHeadStmt.bind(1, selectionId);
					deleteHeadStmt.step();
				}
				finally {
					deleteHeadStmt.close();
				}
			}
			finally {
				db.close();
			}
		}
		catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + ex.getMessage(), ex);
		}
	}

	private void insertSelectionItems(Database db, Long newSelectionId, Collection<Long> referencedIds) throws dorvoza.Exception {
		Stmt insertItemStmt = db.prepare("INSERT INTO mlas_selection_integer_item (selection_id, referenced_id) VALUES (?, ?)");
		try {
			boolean firstItem = true;
			// One prepared statement serves all items: from the second item on it is reset and
			// unbound first, so ids 5 and 7 give the rows (selectionId, 5) and (selectionId, 7).
			for (Long referencedId : referencedIds) {
				if (firstItem == false) {
					insertItemStmt.reset();
					insertItemStmt.clear_bindings();
				}
				insertItemStmt.bind(1, newSelectionId.longValue());
				insertItemStmt.bind(2, referencedId.longValue());
				insertItemStmt.step();
				firstItem = false;
			}
		}
		finally {
			insertItemStmt.close();
		}
	}

	/**
	 * Must run on the same open connection as the caller, because last_insert_rowid is tracked per
	 * connection.
	 */
	private Long insertSelectionHead(Database db, RecordSelectionInfo selection, Date selectionTimestamp) throws dorvoza.Exception {
		Stmt insertHeadStmt = db.prepare("INSERT INTO mlas_selection (referenced_table, referenced_column, selection_timestamp, description) VALUES (?, ?, ?, ?);");
		try {
			insertHeadStmt.bind(1, selection.referencedTable);
			insertHeadStmt.bind(2, selection.referencedColumn);
			synchronized (DB_DATETIME_FORMAT) {
				insertHeadStmt.bind(3, DB_DATETIME_FORMAT.format(selectionTimestamp));
			}
			insertHeadStmt.bind(4, selection.description);
			insertHeadStmt.step();
		}
		finally {
			insertHeadStmt.close();
		}

		Long newSelectionId = DorvoZaDatabaseHelper.selectLastInsertRowId(db);
		// A rowid of 0 from last_insert_rowid means this connection has made no successful insert,
		// so both null and 0 count as failure.
		if (newSelectionId == null || newSelectionId.longValue() == 0) {
			throw new IllegalStateException("Illegal value of new selection row id=" + newSelectionId);
		}
		
		return newSelectionId;
	}

}
