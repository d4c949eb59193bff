/*
 * Wraps a SQLite connection with SpatiaLite functions (RecoverGeometryColumn, CreateSpatialIndex
 * and others) to import files, copy or merge tables from a second database, and answer schema and
 * geometry questions. Native code does the shapefile and DXF imports. Everything else builds SQL
 * text and runs it through exec or prepare, which come from Database, and each prepared Stmt is
 * closed in a finally block. Table and column names pass through quoteIdentifier and string values
 * through quoteLiteral before being spliced into the SQL. Calls that read the second database
 * expect attach_other_db to have run first, because they address it by a fixed alias, and
 * detach_other_db ends that session.
 */
package dorvoza;

import android.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Database class for making actual database calls.
 */
public class VectorDatabase extends Database {

    private static final String TAG = VectorDatabase.class.getSimpleName();

    /** The name (alias) for the imported SQLite database */
    public static final String ATTACHED_DB_ALIAS = "other";

    /** The geometry column name */
    public static final String DEFAULT_GEOMETRY_COLUMN = "Geometry";

    /** Field name where the unique IDs are stored */
    private static final String UNIQUE_GEOMETRY_IDENTIFIER = "guid";

    /**
     * Imports without forcing multi-geometries and without adding a UUID field. See the
     * six-argument overload for the result codes.
     */
    public boolean importShapefile(File shapefilePath, String targetTableName, int targetCRS, String encoding) throws EncodingException, InvalidShapeException {
        return importShapefile(shapefilePath, targetTableName, targetCRS, encoding, false, false);
    }

    /**
     * The native import returns 0 on success, -3 for an encoding problem and -4 for an invalid
     * shape. Those two codes become exceptions, and any other nonzero code makes this return
     * false. The two flags are passed to native code as 1 or 0.
     */
    public boolean importShapefile(File shpPath, String tableName, int epsg, String encoding, boolean forceMultiGeometries, boolean addUUIDField)
            throws EncodingException, InvalidShapeException {
        // The path is handed over without its extension, so /data/roads.shp becomes /data/roads.
        int importSuccess = _import_shapefile(filePathWithoutExtension(shpPath.getAbsolutePath()), tableName, epsg, encoding,
                forceMultiGeometries ? 1 : 0, addUUIDField ? 1 : 0);
        if (0 == importSuccess) {
            return true;
        } else if (-3 == importSuccess) {
            throw new EncodingException();
        } else if (-4 == importSuccess) {
            throw new InvalidShapeException();
        }
        return false;
    }

    /**
     * Only a native result of 0 counts as success. Every other code gives false with no exception.
     */
    public boolean importDxf(File dxfFile, String targetTablePrefix, int targetCRS) {
        int importSuccess = _import_dxf(dxfFile.getAbsolutePath(), targetTablePrefix, targetCRS);
        return 0 == importSuccess;
    }

    private final static String filePathWithoutExtension(String filePath) {
        // Cuts at the last dot anywhere in the path, so a.b/roads.shp gives a.b/roads. A path with
        // no dot at all comes back unchanged.
        int pos = filePath.lastIndexOf('.');
        return -1 != pos ? filePath.substring(0, pos) : filePath;
    }

    /**
     * Doubles each single quote so the value stays one SQL string literal, e.g. it's becomes
     * 'it''s'.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Doubles each double quote and wraps the name in double quotes, so a name containing spaces
     * or quotes stays one identifier, e.g. my"t becomes "my""t".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Attaches the file at databasePath under ATTACHED_DB_ALIAS. The copy and merge methods, and
     * the attached create-statement lookups, depend on this having run.
     */
    public void attach_other_db(String databasePath) throws Exception {
        StringBuilder attachDatabaseQueryBuilder = new StringBuilder();
        attachDatabaseQueryBuilder.append("ATTACH DATABASE ")
            .append(quoteLiteral(databasePath))
            .append(" AS '")
            .append(ATTACHED_DB_ALIAS)
            .append("';");
        exec(attachDatabaseQueryBuilder.toString(), null);
    }

    /**
     * Ends the attachment. Calls that address the alias afterwards fail until attach_other_db runs
     * again.
     */
    public void detach_other_db() throws Exception {
        StringBuilder detachDatabaseQueryBuilder = new StringBuilder();
        detachDatabaseQueryBuilder.append("DETACH DATABASE '")
            .append(ATTACHED_DB_ALIAS)
            .append("';");
        exec(detachDatabaseQueryBuilder.toString(), null);
    }

    /**
     * columnType is appended raw, so it must already be valid SQL type text such as TEXT or
     * INTEGER.
     */
    public void add_column_to_table(String tableName, String columnName, String columnType) throws Exception {
        StringBuilder addColumnStatementBuilder = new StringBuilder();
        addColumnStatementBuilder.append("ALTER TABLE ")
            .append(quoteIdentifier(tableName))
            .append(" ADD COLUMN ")
            .append(quoteIdentifier(columnName))
            .append(" ")
            .append(columnType);
        exec(addColumnStatementBuilder.toString(), null);
    }

    /**
     * Copies rows by position with SELECT *, so the table in both databases needs the same column
     * count and order. The target table must already exist in the main database.
     */
    public void copy_table_from_attached_db(String tableName) throws Exception {
        StringBuilder insertStmtBuilder = new StringBuilder();
        insertStmtBuilder.append("INSERT INTO ")
            .append(quoteIdentifier(tableName))
            .append(" SELECT * FROM ")
            .append(ATTACHED_DB_ALIAS)
            .append(".")
            .append(quoteIdentifier(tableName))
            .append(";");
        exec(insertStmtBuilder.toString(), null);
    }

    /**
     * Both column lists are appended raw and must be comma-separated SQL that the caller has
     * already quoted. They pair by position: the first insert column takes the first select
     * expression.
     */
    public void copy_table_from_attached_db(String tableName, String insertTableColumnNames, String selectColumnNames) throws Exception {
        StringBuilder insertStmtBuilder = new StringBuilder();
        insertStmtBuilder.append("INSERT INTO ")
            .append(quoteIdentifier(tableName))
            .append("(")
            .append(insertTableColumnNames)
            .append(") SELECT ")
            .append(selectColumnNames)
            .append(" FROM ")
            .append(ATTACHED_DB_ALIAS)
            .append(".")
            .append(quoteIdentifier(tableName))
            .append(";");
        exec(insertStmtBuilder.toString(), null);
    }

    /**
     * matching is a LIKE pattern, so % and _ act as wildcards, e.g. roads% finds roads and
     * roads_2. SQLite LIKE ignores ASCII case by default. Only ordinary tables of the main
     * database are listed.
     */
    public List<String> get_tables_matching(String matching) throws Exception {
        List<String> result = new ArrayList<>();
        StringBuilder getTableListBuilder = new StringBuilder();
        getTableListBuilder.append("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ")
            .append(quoteLiteral(matching));
        Stmt getTableListStmt = prepare(getTableListBuilder.toString());
        try {
            while (getTableListStmt.step()) {
                result.add(getTableListStmt.column_string(0));
            }
        } finally {
            getTableListStmt.close();
        }
        return result;
    }

    /**
     * Each distinct value is read back through column_string, whatever type it is stored as.
     */
    public List<String> getAllStringAttributeValues(String tableName, String columnName) throws Exception {
        String query = "SELECT DISTINCT(" + quoteIdentifier(columnName) + ") FROM " + quoteIdentifier(tableName);
        Stmt stmt = prepare(query);
        List<String> result = new ArrayList<>();
        try {
            while (stmt.step()) {
                result.add(stmt.column_string(0));
            }
        } finally {
            stmt.close();
        }
        return result;
    }

    public List<String> getTableColumns(String attachedDbName, String tableName) throws Exception {
        List<String> result = new ArrayList<>();
        String statement;
        if(null != attachedDbName && attachedDbName.length() > 0) {
            statement = "PRAGMA " + quoteIdentifier(attachedDbName) + ".table_info(" + quoteIdentifier(tableName) + ");";
        } else {
            statement = "PRAGMA table_info(" + quoteIdentifier(tableName) + ");";
        }
        Stmt stmt = null;
        try {
            stmt = prepare(statement);
            while(stmt.step()) {
                result.add(stmt.column_string(1));
            }
        } finally {
            if(null != stmt) {
                stmt.close();
            }
        }
        return result;
    }

    /**
     * These transaction calls are plain SQL. The caller must pair beginTransaction with exactly
     * one commit or rollback, since SQLite rejects a nested BEGIN.
     */
    public void beginTransaction() throws Exception {
        exec("BEGIN", null);
    }

    public void rollbackTransaction() throws Exception {
        exec("ROLLBACK", null);
    }

    public void commitTransaction() throws Exception {
        exec("COMMIT", null);
    }

    /**
     * Brings rows from the attached copy of tableName into the main one in two passes. First, rows
     * whose guid exists in both tables and whose attached modification time is greater are
     * rewritten column by column. Then attached rows whose guid is absent from the main table are
     * inserted whole. Rows that are equal or older in the attached copy are left as they are. Both
     * tables need matching columns for the final SELECT *.
     */
    public void merge_table_from_attached_db(String tableName, String modTimeFieldName, String guidFieldName) throws Exception {
        StringBuilder updateListStmtBuilder = new StringBuilder();
        // The guid is selected twice. Position 0 is the key for each UPDATE's WHERE clause, and
        // positions 1 onward are the full attached row, whose column names become the SET targets.
        updateListStmtBuilder.append("SELECT otbl.")
            .append(quoteIdentifier(guidFieldName))
            .append(", otbl.* FROM ")
            .append(ATTACHED_DB_ALIAS)
            .append(".")
            .append(quoteIdentifier(tableName))
            .append(" otbl, ")
            .append(quoteIdentifier(tableName))
            .append(" orig WHERE otbl.")
            .append(quoteIdentifier(guidFieldName))
            .append(" = orig.")
            .append(quoteIdentifier(guidFieldName))
            .append(" AND orig.")
            .append(quoteIdentifier(modTimeFieldName))
            .append(" < otbl.")
            .append(quoteIdentifier(modTimeFieldName));

        Log.d(TAG, "Update query: " + updateListStmtBuilder.toString());

        Stmt stmt = null;
        try {
            try {
                StringBuilder updateStmtBuilder = new StringBuilder();
                stmt = prepare(updateListStmtBuilder.toString());
                while(stmt.step()) {
                    // The builder is reused for every row, so it is reset before each UPDATE is
                    // written.
                    updateStmtBuilder.setLength(0);
                    updateStmtBuilder.append("UPDATE ")
                        .append(quoteIdentifier(tableName))
                        .append(" SET ");

                    // Starts at 1 to skip the extra guid at position 0. The guid column from
                    // otbl.* is still set, to the same value it already has.
                    for(int i = 1; i < stmt.column_count(); i++) {
                        if(i > 1) {
                            updateStmtBuilder.append(", ");
                        }

                        int colType = stmt.column_type(i);
                        updateStmtBuilder.append(quoteIdentifier(stmt.column_name(i)))
                            .append("=");

                        // SQLite column types: 1 = integer, 2 = float, 3 = text, 4 = blob
                        if(3 == colType) {
                            updateStmtBuilder.append("'")
                                .append(stmt.column_string(i).replace("'", "''"))
                                .append("'");
                        } else if(2 == colType) {
                            // Floats are written as the Java text form of the double, e.g. 2.5
                            // stays 2.5.
                            updateStmtBuilder.append(stmt.column_double(i));
                        } else if(1 == colType) {
                            // Integers are copied as their digits, unquoted, so they stay numeric
                            // in the UPDATE.
                            updateStmtBuilder.append(stmt.column_string(i));
                        } else if(4 == colType){
                            // Blobs are copied with a sub-select from the attached table
                            updateStmtBuilder.append("(SELECT otbl.")
                                .append(quoteIdentifier(stmt.column_name(i)))
                                .append(" FROM ")
                                .append(ATTACHED_DB_ALIAS)
                                .append(".")
                                .append(quoteIdentifier(tableName))
                                .append(" otbl WHERE otbl.")
                                .append(quoteIdentifier(guidFieldName))
                                .append("='")
                                .append(stmt.column_string(0).replace("'", "''"))
                                .append("')");
                        } else {
                            // Any other type code is written as NULL. That includes SQL NULL,
                            // which the list above does not number.
                            updateStmtBuilder.append("NULL");
                        }
                    }
                    // Targets the main-table row with the same guid, quoted and escaped like a
                    // text value, e.g. guid a'b gives WHERE "guid"='a''b'.
                    updateStmtBuilder.append(" WHERE ")
                        .append(quoteIdentifier(guidFieldName))
                        .append("='")
                        .append(stmt.column_string(0).replace("'", "''"))
                        .append("'");
                    Log.d(TAG, "Update: " + updateStmtBuilder.toString());
                    exec(updateStmtBuilder.toString(), null);
                }
            } finally {
                if(null != stmt) {
                    stmt.close();
                }
            }
        } catch (Exception e) {
            // Any failure in the update pass is logged and rethrown as a plain Exception carrying
            // only the message, and the insert pass does not run.
            Log.e(TAG, "Error while retrieving create statement for table: " + e.getMessage());
            throw new Exception(e.getMessage());
        }

        // Now insert those which are not in the current table
        StringBuilder insertStmtBuilder = new StringBuilder();
        // Runs after the update pass. NOT IN the main table's guids picks out only new rows, so
        // rows that were just updated are not inserted again.
        insertStmtBuilder.append("INSERT INTO ")
            .append(quoteIdentifier(tableName))
            .append(" SELECT * FROM ")
            .append(ATTACHED_DB_ALIAS)
            .append(".")
            .append(quoteIdentifier(tableName))
            .append(" otbl WHERE otbl.")
            .append(quoteIdentifier(guidFieldName))
            .append(" NOT IN (SELECT ")
            .append(quoteIdentifier(guidFieldName))
            .append(" FROM ")
            .append(quoteIdentifier(tableName))
            .append(");");
        exec(insertStmtBuilder.toString(), null);


    }

    public String get_create_statement(String tableName) throws Exception {
        // Reads the main database's schema.
        return get_create_statement(tableName, false);
    }

    /**
     * Retrieves the "create" statement of a table which resides in the attached database
     *
     * @param tableName
     * @return
     * @throws Exception
     */
    public String get_create_statement(String tableName, String otherDbAlias) throws Exception {
        // Same as the boolean overload with checkAttached true, but with an alias the caller
        // chooses, for when the second database is attached under another name.
        return get_create_statement(tableName, true, otherDbAlias);
    }

    /**
     * Measures, in the units of dstSrid, a horizontal line at miny running from minx to maxx, with
     * the coordinates given in srcSrid. Example: minx 0, maxx 10, miny 0, with source and target
     * both a metre-based system, gives 10.0. Any error, or no row, yields 0.0 instead of an
     * exception.
     */
    public double get_meta_tile_width(double minx, double maxx, double miny, int srcSrid, int dstSrid) {
        try {
            StringBuilder metaTileSizeQueryBuilder = new StringBuilder();
            metaTileSizeQueryBuilder.append("SELECT ST_LENGTH(Transform(MakeLine(MakePoint(")
                    .append(minx)
                    .append(", ")
                    .append(miny)
                    .append(", ")
                    .append(srcSrid)
                    .append("), MakePoint(")
                    .append(maxx)
                    .append(", ")
                    .append(miny)
                    .append(", ")
                    .append(srcSrid)
                    .append("))," + dstSrid + "))");
            Stmt metaTileSizeQueryStmt = prepare(metaTileSizeQueryBuilder.toString());
            try {
                if(metaTileSizeQueryStmt.step()) {
                    return metaTileSizeQueryStmt.column_double(0);
                }
            } finally {
                metaTileSizeQueryStmt.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return 0.0;
    }

    /**
     * Retrieves the "create" statement of a table
     *
     * @param tableName
     * @param checkAttached A flag denoting whether to check at the attached database
     * @return
     * @throws Exception
     */
    public String get_create_statement(String tableName, boolean checkAttached) throws Exception {
        // Uses the default alias when checkAttached is true. When it is false, the alias is
        // ignored.
        return get_create_statement(tableName, checkAttached, ATTACHED_DB_ALIAS);
    }

    /**
     * Looks up the sql column of sqlite_master by exact name, prefixing the alias schema when
     * checkAttached is set. Returns null when no entry has that name. Errors are logged and
     * rethrown as a plain Exception carrying only the message.
     */
    public String get_create_statement(String tableName, boolean checkAttached, String otherDbAlias) throws Exception {
        StringBuilder getCreateStmtQueryBuilder = new StringBuilder();
        getCreateStmtQueryBuilder.append("SELECT sql FROM ");
        if(checkAttached) {
            getCreateStmtQueryBuilder.append(quoteIdentifier(otherDbAlias))
                .append(".");
        }
        getCreateStmtQueryBuilder.append("sqlite_master WHERE name = ")
            .append(quoteLiteral(tableName))
            .append(";");

        Stmt stmt = null;
        try {
            try {
                stmt = prepare(getCreateStmtQueryBuilder.toString());
                String result;
                if(stmt.step()) {
                    result = stmt.column_string(0);
                } else {
                    result = null;
                }
                return result;
            } finally {
                if(null != stmt) {
                    stmt.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while retrieving create statement for table: " + e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

    public String get_geometry_type(String tableName) throws Exception {
        return get_geometry_type(tableName, null);
    }

    /**
     * A null alias reads the main database, and any other alias reads the database attached under
     * that name. A missing table and a create statement with no recognizable geometry column both
     * end in an exception, so a returned value is always the type text.
     */
    public String get_geometry_type(String tableName, String otherDbAlias) throws Exception {
        // 1. Query a string containing the geometry type from the original sqlite_master table
        String createStatement;
        if(null == otherDbAlias) {
            createStatement = get_create_statement(tableName, false);
        } else {
            createStatement = get_create_statement(tableName, otherDbAlias);
        }

        if(null == createStatement) {
            throw new Exception("Cannot retrieve create table statement from attached db");
        }

        // 2. retrieve geometry type
        String geometryType = retrieveGeometryType(createStatement);
        if(null == geometryType) {
            throw new Exception("Cannot retrieve geometry type");
        }
        return geometryType;
    }


    /**
     * Order matters. The CREATE is taken from the attached database and replayed in the main one,
     * which lets RecoverGeometryColumn register the geometry column because the table now exists.
     * The rows are then copied, and the spatial index is built last over the filled table.
     * attach_other_db must have run first, and a failure partway leaves the earlier steps in
     * place.
     */
    public void copy_table_structure_from_attached_db(String tableName, String geometryColumnName, int crs) throws Exception {
        // 1. Query a string containing the geometry type from the original sqlite_master table
        String createStatement = get_create_statement(tableName, true);

        if(null == createStatement) {
            throw new Exception("Cannot retrieve create table statement from attached db");
        }

        // 2. retrieve geometry type
        String geometryType = retrieveGeometryType(createStatement);
        if(null == geometryType) {
            throw new Exception("Cannot retrieve geometry type");
        }

        // 3. create the table on the current db
        exec(createStatement, null);

        // 4. register the geometry column of the table
        StringBuilder addGeometryStmtBuilder = new StringBuilder();
        // Registers the column with dimension XY, so the geometries are treated as
        // two-dimensional.
        addGeometryStmtBuilder.append("SELECT RecoverGeometryColumn(")
            .append(quoteLiteral(tableName))
            .append(", ")
            .append(quoteLiteral(geometryColumnName))
            .append(", ")
            .append(crs)
            .append(", ")
            .append(quoteLiteral(geometryType))
            .append(", 'XY')");
        Log.d(TAG, addGeometryStmtBuilder.toString());
        exec(addGeometryStmtBuilder.toString(), null);

        // 5. copy data to the current db
        copy_table_from_attached_db(tableName);

        // 6. create spatial index
        exec("SELECT CreateSpatialIndex(" + quoteLiteral(tableName) + ", " + quoteLiteral(geometryColumnName) + ")", null);

    }

    /**
     * Finds the first occurrence of geometry or Geometry, optionally quoted, and returns the text
     * after it up to the next comma or closing parenthesis. Example: CREATE TABLE t (id INTEGER,
     * "Geometry" MULTIPOLYGON) gives MULTIPOLYGON. Returns null when nothing matches.
     */
    private static String retrieveGeometryType(String createTableStatement) {
        String result = null;
        Pattern createTablePattern = Pattern.compile("('|\")?(g|G)eometry\\s*('|\")?\\s*([^,\\)]+)");
        Matcher m = createTablePattern.matcher(createTableStatement);
        // The pattern has four capturing groups, and group 4 holds the type text.
        if(m.find() && m.groupCount() == 4) {
            result = m.group(4);
        }
        return result;
    }

    /**
     * Undoes the spatial registration before dropping anything. The spatial index is disabled and
     * the geometry column discarded while the table still exists, then the table and its index
     * table are dropped. The index table name is idx_, the table name, an underscore and the
     * column name, e.g. roads with Geometry gives idx_roads_Geometry. The statements run one by
     * one, so a failure stops the later ones.
     */
    public void drop_table(String tableName, String geometryColumnName) throws Exception {
        StringBuilder disableSpatialIndexQueryBuilder = new StringBuilder();
        disableSpatialIndexQueryBuilder.append("SELECT DisableSpatialIndex(")
            .append(quoteLiteral(tableName))
            .append(", ")
            .append(quoteLiteral(geometryColumnName))
            .append(");");
        StringBuilder discardGeomColQueryBuilder = new StringBuilder();
        discardGeomColQueryBuilder.append("SELECT DiscardGeometryColumn(")
            .append(quoteLiteral(tableName))
            .append(", ")
            .append(quoteLiteral(geometryColumnName))
            .append(");");
        StringBuilder dropTableQueryBuilder = new StringBuilder();
        dropTableQueryBuilder.append("DROP TABLE ")
            .append(quoteIdentifier(tableName))
            .append(";");
        StringBuilder dropIdxQueryBuilder = new StringBuilder();
        dropIdxQueryBuilder.append("DROP TABLE ")
            .append(quoteIdentifier("idx_" + tableName + "_" + geometryColumnName))
            .append(";");

        exec(disableSpatialIndexQueryBuilder.toString(), null);
        exec(discardGeomColQueryBuilder.toString(), null);
        exec(dropTableQueryBuilder.toString(), null);
        exec(dropIdxQueryBuilder.toString(), null);
    }

    public void vacuum() throws Exception {
        // Rebuilds the database file to reclaim space. SQLite refuses VACUUM inside an open
        // transaction.
        exec("VACUUM", null);
    }

    /**
     * Checks only ordinary tables of the main database. Only the first row is read, and the result
     * is true only when the returned name equals tableName exactly, including case. Any error is
     * logged and rethrown as SQLException.
     */
    public boolean table_exists(String tableName) throws SQLException {
        StringBuilder tableExistsQueryBuilder = new StringBuilder();
        tableExistsQueryBuilder.append("SELECT name FROM sqlite_master WHERE type='table' AND name=")
            .append(quoteLiteral(tableName))
            .append(";");
        Stmt tableExistsStmt = null;
        try {
            try {
                tableExistsStmt = prepare(tableExistsQueryBuilder.toString());
                boolean result;
                if(tableExistsStmt.step()) {
                    result = tableName.equals(tableExistsStmt.column_string(0));
                } else {
                    result = false;
                }
                return result;
            } finally {
                if(null != tableExistsStmt) {
                    tableExistsStmt.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while checking for table: " + e.getMessage());
            throw new SQLException(e);
        }
    }

    /**
     * Checks whether a column with the given name (case-insensitive) exists in the table.
     *
     * @param tableName
     * @return
     * @throws Exception
     */
    public boolean column_exists_in_table(String tableName, String columnName) throws Exception {
        // Searches the main database.
        return column_exists_in_table(null, tableName, columnName);
    }

    public boolean column_exists_in_table(String otherDbName, String tableName, String fieldName) throws Exception {
        String statement;
        if(null != otherDbName && otherDbName.length() > 0) {
            statement = "PRAGMA " + quoteIdentifier(otherDbName) + ".table_info(" + quoteIdentifier(tableName) + ");";
        } else {
            statement = "PRAGMA table_info(" + quoteIdentifier(tableName) + ");";
        }
        Stmt stmt = null;
        try {
            stmt = prepare(statement);
            while(stmt.step()) {
                String iterationColumnName = stmt.column_string(1);
                if(fieldName.equalsIgnoreCase(iterationColumnName)) {
                    return true;
                }
            }
            return false;
        } finally {
            if(null != stmt) {
                stmt.close();
            }
        }
    }

    /**
     * Looks up the proj4 text for an SRID in spatial_ref_sys. Returns null when the SRID has no
     * row or the query fails, and failures are only logged.
     */
    public String getProj4StringFor(int crs) {
        String proj4string = null;
        StringBuilder proj4InfoQueryBuilder = new StringBuilder();
        proj4InfoQueryBuilder.append("SELECT proj4text FROM spatial_ref_sys WHERE srid = ")
                .append(crs);

        try {
            Stmt stmt = prepare(proj4InfoQueryBuilder.toString());
            try {
                if(stmt.step()) {
                    proj4string = stmt.column_string(0);
                }
            } finally {
                stmt.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot retrieve proj4 string for " + crs);
        }

        return proj4string;
    }

    /**
     * Averages the point count of the default geometry column over the table. Falls back to 1.0
     * when no row comes back or the query fails, so the caller gets a number rather than an
     * exception.
     */
    public double getAvgGeomPointNum(String layerTable) {
        try {
            StringBuilder avgGeomPointNumBuilder = new StringBuilder();
            avgGeomPointNumBuilder.append("SELECT AVG(ST_NPoints(")
                    .append(DEFAULT_GEOMETRY_COLUMN)
                    .append(")) FROM ")
                    .append(quoteLiteral(layerTable));
            Stmt avgGeomPointNumStmt = prepare(avgGeomPointNumBuilder.toString());
            try {
                if(avgGeomPointNumStmt.step()) {
                    return avgGeomPointNumStmt.column_double(0);
                }
            } finally {
                avgGeomPointNumStmt.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get avg geom point num: " + e.getMessage());
        }
        return 1.0;
    }

    /**
     * Averages the envelope area of each geometry, in the units of its own SRID. Unlike the point
     * average, the fallback here is 0.0.
     */
    public double getAvgGeomSize(String layerTable) {
        try {
            StringBuilder avgGeomSizeBuilder = new StringBuilder();
            avgGeomSizeBuilder.append("SELECT AVG(Area(Envelope(")
                    .append(DEFAULT_GEOMETRY_COLUMN)
                    .append("))) FROM ")
                    .append(quoteLiteral(layerTable));
            Stmt avgGeomSizeStmt = prepare(avgGeomSizeBuilder.toString());
            try {
                if(avgGeomSizeStmt.step()) {
                    return avgGeomSizeStmt.column_double(0);
                }
            } finally {
                avgGeomSizeStmt.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get avg geom size: " + e.getMessage());
        }
        return 0.0;
    }

    /**
     * Native DXF import that returns 0 on success.
     */
    private native int _import_dxf(String dxfPath, String targetTablePrefix, int targetCRS);

    /**
     * Native shapefile import. Its flags arrive as 1 or 0, and importShapefile interprets its
     * return codes.
     */
    private native int _import_shapefile(String shpPath, String targetTableName,
            int targetCRS, String encoding, int forceMultiGeometries, int newField);
}
