/*
 * Extends TableResult with a per-column array of java.sql.Types codes. Every column starts as
 * VARCHAR. The copy constructor takes over the source's arrays and counts, then maps any declared
 * column types through JDBCDatabaseMetaData.mapSqlType. sql_types swaps in a caller's array as it
 * stands.
 */
package dorvoza.JDBC2z;

import java.sql.Types;

import dorvoza.TableResult;

public class TableResultX extends TableResult {
    public int[] sql_type;

    public TableResultX() {
        super();
        sql_type = new int[ncolumns];

        for (int i = 0; i < ncolumns; ++i) {
            sql_type[i] = Types.VARCHAR;
        }
    }

    public TableResultX(final int maxrows) {
        super(maxrows);
        sql_type = new int[ncolumns];

        for (int i = 0; i < ncolumns; ++i) {
            sql_type[i] = Types.VARCHAR;
        }
    }

    /**
     * The fields are assigned by reference, so this object and tr share the same column, row and
     * type arrays. A change made through either one shows up in both.
     */
    public TableResultX(final TableResult tr) {
        column = tr.column;
        rows = tr.rows;
        ncolumns = tr.ncolumns;
        nrows = tr.nrows;
        types = tr.types;
        maxrows = tr.maxrows;
        sql_type = new int[tr.ncolumns];

        int i;

        for (i = 0; i < ncolumns; ++i) {
            sql_type[i] = Types.VARCHAR;
        }

        // VARCHAR stays as the default when tr carries no type names. Otherwise each entry listed
        // in tr.types overwrites the default for its column.
        if (tr.types != null) {
            for (i = 0; i < tr.types.length; ++i) {
                sql_type[i] = JDBCDatabaseMetaData.mapSqlType(tr.types[i]);
            }
        }
    }

    void sql_types(final int[] types) {
        sql_type = types;
    }
}
