/*
 * An ArrayList of rows that also owns the column names. Its add, set, remove and clear overrides
 * keep each row's rowList pointing at this list, so rows can resolve column names through it.
 * Column names are indexed by their lowercase form, giving case-insensitive lookups.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

public class GeometryWithDataRowList extends ArrayList<GeometryWithDataRow> {
    private static final long serialVersionUID = 8612298159914447312L;

    private ArrayList<String> columnNames;
    /**
     * Duplicate names that differ only in case both stay in columnNames. Their map entry, however,
     * points to the later one's index.
     */
    private HashMap<String, Integer> columnNameLcToIndex;

    public GeometryWithDataRowList() {
        initialize();
    }

    public GeometryWithDataRowList(Collection<String> columnNames) {
        // this() has to run first so the collections exist before setColumnNames fills them.
        this();
        setColumnNames(columnNames);
    }

    private void initialize() {
        this.columnNames = new ArrayList<String>();
        this.columnNameLcToIndex = new HashMap<String, Integer>();
    }

    public boolean add(Geometry geom, Collection<String> columnValues) {
        // The row constructor already sets rowList to this list, so nothing more is needed after
        // adding.
        return super.add(new GeometryWithDataRow(this, geom, columnValues));
    }

    public boolean add(Geometry geom, String[] columnValues) {
        return super.add(new GeometryWithDataRow(this, geom, columnValues));
    }

    @Override
    public boolean add(GeometryWithDataRow row) {
        // rowList is set only after the add succeeds. Null elements are accepted and simply
        // skipped.
        if (super.add(row)) {
            if(row != null)
                row.rowList = this;
            return true;
        }
        return false;
    }

    @Override
    public void add(int index, GeometryWithDataRow row) {
        super.add(index, row);
        if(row != null)
            row.rowList = this;
    }

    @Override
    public boolean addAll(Collection<? extends GeometryWithDataRow> collection) {
        if (super.addAll(collection)) {
            setRowListToRowsCollection(collection, this);
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(int index, Collection<? extends GeometryWithDataRow> collection) {
        if (super.addAll(index, collection)) {
            setRowListToRowsCollection(collection, this);
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // Rows are detached before the clear, because afterwards they can no longer be reached
        // through the list.
        setRowListToRowsCollection(this, null);
        super.clear();
    }

    @Override
    public GeometryWithDataRow remove(int index) {
        // The removed row is detached so it no longer resolves columns through this list.
        GeometryWithDataRow removed = super.remove(index);
        if (removed != null)
            removed.rowList = null;
        return removed;
    }

    @Override
    public boolean remove(Object object) {
        if (super.remove(object)) {
            if (object instanceof GeometryWithDataRow)
                ((GeometryWithDataRow) object).rowList = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        if (super.removeAll(collection)) {
            // Clears the back-reference of each row in the given collection, and ignores any
            // element that is not a row.
            setRowListToAnyCollection(collection, null);
            return true;
        }
        return false;
    }

    @Override
    public GeometryWithDataRow set(int index, GeometryWithDataRow row) {
        // Attaches the incoming row before storing it.
        row.rowList = this;
        return super.set(index, row);
    }

    /**
     * The index is the name's position in columnNames. Adding "Name" and then "Type" maps "name"
     * to 0 and "type" to 1.
     */
    public void addColumnName(String columnName) {
        // Locking keeps the list and the map in step when names are added from several threads.
        synchronized (this) {
            columnNames.add(columnName);
            int index = columnNames.size() - 1;
            columnNameLcToIndex.put(columnName.toLowerCase(Locale.ENGLISH), index);
        }
    }

    /**
     * Replaces all names. Existing rows keep their value arrays, so values must already be in the
     * new column order.
     */
    public void setColumnNames(Collection<String> columns) {
        synchronized (this) {
            this.columnNames.clear();
            this.columnNameLcToIndex.clear();

            for (String column : columns) {
                addColumnName(column);
            }
        }
    }

    public int getColumnsCount() {
        return columnNames.size();
    }

    public String getColumnName(int index) {
        return columnNames.get(index);
    }

    /**
     * Case-insensitive, and returns null for an unknown name. A null name throws
     * NullPointerException.
     */
    public Integer getColumnIndex(String columnName) {
        return columnNameLcToIndex.get(columnName.toLowerCase(Locale.ENGLISH));
    }

    // ---- HELPERS ----

    private static void setRowListToRowsCollection(Collection<? extends GeometryWithDataRow> collection, GeometryWithDataRowList rowList) {
        for (GeometryWithDataRow row : collection) {
            if (row != null)
                row.rowList = rowList;
        }
    }


    private static void setRowListToAnyCollection(Collection<?> collection, GeometryWithDataRowList rowList) {
        for (Object object : collection) {
            if (object instanceof GeometryWithDataRow) {
                GeometryWithDataRow row = (GeometryWithDataRow) object;
                row.rowList = rowList;
            }
        }
    }
}
