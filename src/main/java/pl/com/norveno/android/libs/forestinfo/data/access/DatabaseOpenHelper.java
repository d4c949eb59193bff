/*
 * Opens a SQLite database file lazily and hands it to ORMLite as an AndroidConnectionSource, from
 * which DAOs for the model classes are built. The file opens only when getConnectionSource is
 * first called, which getDao and getRuntimeExceptionDao both do. After that the source is cached,
 * so changing the path or open mode later has no effect on it. close shuts the cached source and
 * marks the helper closed; later calls only log a warning and go on.
 */
package pl.com.norveno.android.libs.forestinfo.data.access;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.ConnectionSource;

public class DatabaseOpenHelper {
	protected static Logger logger = LoggerFactory.getLogger( DatabaseOpenHelper.class );
	
	public DatabaseOpenHelper(String dbPath, int openMode) {
		this.dbPath = dbPath;
		this.openMode = openMode;
	}
	
    protected AndroidConnectionSource connectionSource = null;

    /**
     * Starts true before any database is opened; only close sets it to false, and nothing sets it
     * back.
     */
    private volatile boolean isOpen = true;
	private String dbPath = null;
	private int openMode;
	private SQLiteDatabase database;
	
	public String getPath() {
		return dbPath;
	}

	public void setPath(String path) {
		this.dbPath = path;
	}

	public int getOpenMode() {
		return openMode;
	}

	public void setOpenMode(int mode) {
		this.openMode = mode;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return database;
	}
	
    public ConnectionSource getConnectionSource() {
        if (!isOpen) {
            logger.warn(new IllegalStateException(), "Getting connectionSource was called after closed");
        }
        // If openDatabase throws, the error is logged, connectionSource stays null and null is
        // returned, so the next call tries to open the file again.
        if (connectionSource == null) {
        	try {
        		database = SQLiteDatabase.openDatabase(dbPath, null, openMode);
				connectionSource = new AndroidConnectionSource(database);
			} catch (android.database.SQLException e) {
				logger.error(new java.sql.SQLException(), "Getting database " + dbPath + " failed");
			}            	
        }
        return connectionSource;
    }
	
    public void close() {
        if (connectionSource != null) {
            connectionSource.close();
        }
        isOpen = false;
    }
    public boolean isOpen() {
        return isOpen;
    }
	
    @SuppressWarnings("unchecked")
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws java.sql.SQLException {
        Dao<T, ?> dao = DaoManager.createDao(getConnectionSource(), clazz);
        @SuppressWarnings("unchecked")
        D castDao = (D) dao;
        return castDao;
    }
    @SuppressWarnings("unchecked")
    public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz) {
        try {
            Dao<T, ?> dao = getDao(clazz);
            // Wraps the checked-exception DAO so callers get unchecked exceptions; a SQLException
            // while creating it is rethrown as a RuntimeException carrying the class.
            D castDao = (D) new RuntimeExceptionDao<>(dao);
            return castDao;
        } catch (java.sql.SQLException e) {
            throw new RuntimeException("Could not create RuntimeExcepitionDao for class " + clazz, e);
        }
    }
}
