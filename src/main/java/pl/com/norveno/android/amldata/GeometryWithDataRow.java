/*
 * One geometry plus string values laid out in the column order of the owning list. getColumnValue
 * resolves a name to a position through that list.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Collection;

public class GeometryWithDataRow {

    public final Geometry geometry;
    public final String[] dataValues;

    /**
     * Set and cleared by GeometryWithDataRowList as rows are added and removed. It is null while
     * the row belongs to no list.
     */
    GeometryWithDataRowList rowList;

    /*package*/GeometryWithDataRow(GeometryWithDataRowList rowList, Geometry geom, String[] columnValues) {
        this.rowList = rowList;
        this.geometry = geom;
        this.dataValues = new String[columnValues.length];
        // Copies the array, so later changes to the caller's array do not affect this row.
        System.arraycopy(columnValues, 0, dataValues, 0, columnValues.length);
    }

    /*package*/GeometryWithDataRow(GeometryWithDataRowList rowList, Geometry geom, Collection<String> columnValues) {
        this.rowList = rowList;
        this.geometry = geom;
        this.dataValues = columnValues.toArray(new String[columnValues.size()]);
    }

    /**
     * Name matching is case-insensitive, and an unknown name throws IllegalArgumentException. This
     * needs rowList to be set, and it needs dataValues to be at least as long as the resolved
     * index.
     */
    public String getColumnValue(String columnName) {
        Integer columnIndex = rowList.getColumnIndex(columnName);
        if (columnIndex == null)
            throw new IllegalArgumentException(String.format("Column \"%s\" does not exist.", columnName));

        return dataValues[columnIndex];
    }
}
