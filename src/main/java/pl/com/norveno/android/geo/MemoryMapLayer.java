package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Collection;

import pl.com.norveno.android.drawing.AMLDrawGeometryOnCanvas;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.sld.BaseSymbolizer;

/**
 * Represents a map layer which manages with a set of vector geometries stored in a memory.
 *
 * @param <G> Type of geometry used in layer data.
 * @param <T> Type of custom tag placed in row.
 */
public class MemoryMapLayer<G extends Geometry, T> implements TemporalMapLayer, Recyclable {
    /**
     * Cached union of all row extents; null when there are no rows or when the cache is stale and
     * must be rebuilt by calculateLayerExtent.
     */
    private MapExtent layerExtent = null;

    /**
     * When true, layerExtent is not trusted and getExtent recomputes it from every row; adds skip
     * growing the cache while this is set.
     */
    private boolean layerExtentNeedsCalculation = false;
    private TemporalMapLayer.OnChangeListener onChangeListener = null;
    private boolean recycled = false;
    private boolean visible = true;
    private final GeometryType geometryType;
    private final ArrayList<MemoryMapLayerRow<G, T>> rows;
    /**
     * Guards rows and the cached extent; handed out by getRowsLock so callers iterating getRows
     * can block concurrent changes.
     */
    private final Object rowsLock;
    private final ArrayList<AMLDrawGeometryOnCanvas> drawGeometries;
    private final ArrayList<AMLDrawGeometryOnCanvas> selectedDrawGeometries;
    /**
     * Creates in-memory map layer for the specified geometry type.
     *
     * @param geometryType type of geometry to manage.
     * @param style        The style used for visualization of added geometries. If null - no style is registered.
     * @see {@link GeometryType}.
     */
    public MemoryMapLayer(GeometryType geometryType, BaseSymbolizer style) {
        this.geometryType = geometryType;
        this.rows = new ArrayList<MemoryMapLayerRow<G, T>>();
        this.rowsLock = new Object();
        // Styles for unselected rows; draw does nothing when both style lists are empty.
        drawGeometries = new ArrayList<>();
        selectedDrawGeometries = new ArrayList<>();
        if (style != null) {
            addDrawGeometryStyle(style);
        }
    }

    /**
     * Adds the geometry object to the layer rows.
     *
     * @param geometry The geometry to be added to the layer.
     * @return index of added geometry within layer rows.
     * @throws IllegalArgumentException if the geometry is null reference.
     */
    public int addGeometry(G geometry) {
        if (geometry == null) {
            throw new IllegalArgumentException("Geometry cannot be a null reference.");
        }
        MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geometry);
        return addLayerRow(row);
    }

    /**
     * Adds the geometry object to the layer rows at specified position.
     *
     * @param geometry The geometry to be added to the layer.
     * @param index    position within layer rows where new geometry should be add.
     * @throws IllegalArgumentException if the geometry is null reference.
     */
    public void addGeometryAtIndex(int index, G geometry) {
        if (geometry == null) {
            throw new IllegalArgumentException("Geometry cannot be a null reference.");
        }
        MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geometry);
        addLayerRowAtIndex(index, row);
    }

    /**
     * Adds the collection of geometries to layer rows.
     *
     * @param geometries The geometries to add to layer.
     */
    public void addAllGeometries(Collection<G> geometries) {
        for (G geom : geometries) {
            MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geom);
            addLayerRow(row);
        }
    }

    /**
     * Adds a new row to the layer.
     * @param row The new row to add to the layer.
     * @return index of added geometry within layer rows.
     * @throws IllegalArgumentException if the row is null.
     */
    public int addLayerRow(MemoryMapLayerRow<G, T> row) {
        if (row == null) {
            throw new IllegalArgumentException("Row cannot be a null reference.");
        }

        // Computed outside the lock so the extent work does not hold up other threads touching
        // rows.
        MapExtent geometryExtent = JtsGeometryHelper.getMapExtent(row.geometry);

        int newIndex;
        synchronized (this.rowsLock) {
            this.rows.add(row);
            // Growing a stale cache would be pointless, since it is rebuilt from all rows on the
            // next read.
            if (this.layerExtentNeedsCalculation == false) {
                this.layerExtent = MapExtent.incrementOrReturn(this.layerExtent, geometryExtent);
            }

            // Read inside the lock so a concurrent add cannot shift the returned index.
            newIndex = this.rows.size() - 1;
        }

        // Listener is called outside the lock, so a listener that calls back into the layer does
        // not run while the lock is held.
        raiseOnChangeEvent(new TemporalMapLayer.OnChangeArgument(geometryExtent, TemporalMapLayer.ChangeType.ADDED));
        return newIndex;
    }

    /**
     * Adds a new row to the layer at specified position.
     * @param index position within layer rows where new row should be add.
     * @param row The new row to add to the layer.
     * @throws IllegalArgumentException if the row is null.
     */
    public void addLayerRowAtIndex(int index, MemoryMapLayerRow<G, T> row) {
        if (row == null) {
            throw new IllegalArgumentException("Row cannot be a null reference.");
        }

        MapExtent geometryExtent = JtsGeometryHelper.getMapExtent(row.geometry);

        synchronized (this.rowsLock) {
            // Inserting shifts later rows up by one, so indexes held by callers for those rows
            // become stale.
            this.rows.add(index, row);
            if (this.layerExtentNeedsCalculation == false) {
                this.layerExtent = MapExtent.incrementOrReturn(this.layerExtent, geometryExtent);
            }
        }
        raiseOnChangeEvent(new TemporalMapLayer.OnChangeArgument(geometryExtent, TemporalMapLayer.ChangeType.ADDED));
    }

    /**
     * Calculates the extent of the layer rows.
     *
     * @return Extent of the map layer.
     */
    private MapExtent calculateLayerExtent() {
        MapExtent extent = null;

        synchronized (this.rowsLock) {
            if (this.rows.size() == 0) {
                this.layerExtent = null;
                this.layerExtentNeedsCalculation = false;
            }
            else {
                // Starts from the first row's extent and grows it in place; an empty layer leaves
                // the result null.
                extent = JtsGeometryHelper.getMapExtent(this.rows.get(0).geometry);
                for (int i = 1; i < this.rows.size(); i++) {
                    extent.incrementBy(JtsGeometryHelper.getMapExtent(this.rows.get(i).geometry));
                }

                this.layerExtent = extent;
                this.layerExtentNeedsCalculation = false;
                // Returns a copy so callers cannot mutate the cached extent.
                extent = new MapExtent(this.layerExtent);
            }
        }
        return extent;
    }

    /**
     * Removes the rows collection from a map layer.
     */
    public void clear() {
        MapExtent oldExtent = null;

        synchronized (this.rowsLock) {
            if (this.rows.size() > 0) {
                // Taken before clearing so the REMOVED event reports the area the rows covered.
                oldExtent = getExtent();
                this.rows.clear();
                this.layerExtent = null;
                this.layerExtentNeedsCalculation = false;
            }
        }

        if (oldExtent != null) {
            raiseOnChangeEvent(new TemporalMapLayer.OnChangeArgument(oldExtent, TemporalMapLayer.ChangeType.REMOVED));
        }
    }

    /**
     * Draws the map layer on a canvas using the specified draw geometry object.
     *
     * @param drawOnCanvas The draw geometry object.
     */
    @Override
    public void draw(AMLDrawOnCanvas drawOnCanvas) {
        // Skips searching when no style is registered or the view does not overlap the layer.
        if ((drawGeometries.size() != 0 || selectedDrawGeometries.size() != 0) && MapExtent.intersects(drawOnCanvas.drawContext.mapExtent, this.getExtent())) {
            Collection<MemoryMapLayerRow<G, T>> rowsInExtent = this.searchWithinExtent(drawOnCanvas.drawContext.mapExtent, null);
            drawLayerRows(drawOnCanvas, rowsInExtent);
        }
    }

    private void drawLayerRows(AMLDrawOnCanvas drawOnCanvas, Collection<MemoryMapLayerRow<G, T>> rowsInExtent) {
        // Without selection styles every row, selected or not, is drawn with the normal styles.
        if (selectedDrawGeometries.size() == 0) {
            for (AMLDrawGeometryOnCanvas drawGeometry : drawGeometries) {
                for (MemoryMapLayerRow<G, T> row : rowsInExtent) {
                    drawGeometry.draw(drawOnCanvas, row.geometry);
                }
            }
        } else {
            // Selected rows are drawn after the others, so they appear on top.
            for (AMLDrawGeometryOnCanvas drawGeometry : this.drawGeometries) {
                for (MemoryMapLayerRow<G, T> row : rowsInExtent) {
                    if (!row.selected) {
                        drawGeometry.draw(drawOnCanvas, row.geometry);
                    }
                }
            }
            for (AMLDrawGeometryOnCanvas drawGeometry : selectedDrawGeometries) {
                for (MemoryMapLayerRow<G, T> row : rowsInExtent) {
                    if (row.selected) {
                        drawGeometry.draw(drawOnCanvas, row.geometry);
                    }
                }
            }
        }
    }

    /**
     * Finds the nearest geometry to the specified x-y coordinates (within specified search range).
     *
     * @param x           The x coordinate (X axis) to find the nearest geometry.
     * @param y           The y coordinate (Y axis) to find the nearest geometry.
     * @param searchRange The range of the search within which the geometries are taken into account.
     * @return Null if no geometry is found within a specified range; otherwise the index of nearest geometry within layer rows.
     */
    public Integer findNearestGeometryIndexInRange(double x, double y, double searchRange) {
        return findNearestGeometryIndexInRange(x, y, searchRange, null);
    }

    /**
     * Finds the nearest geometry to the specified x-y coordinates (within specified search range).
     *
     * @param x           The x coordinate (X axis) to find the nearest geometry.
     * @param y           The y coordinate (Y axis) to find the nearest geometry.
     * @param searchRange The range of the search within which the geometries are taken into account.
     * @param filter      The condition to include only specified geometries.
     * @return Null if no geometry is found within a specified range; otherwise the index of the nearest geometry within layer rows.
     */
    public Integer findNearestGeometryIndexInRange(double x, double y, double searchRange, RowFilter<G, T> filter) {
        Integer resultIndex = null;
        Point point = JtsGeometryHelper.createPoint(x, y);
        Double minDistance = null;

        synchronized (this.rowsLock) {
            for (int i = 0; i < this.rows.size(); i++) {
                MemoryMapLayerRow<G, T> row = this.rows.get(i);
                if (filter == null || filter.accept(row)) {
                    double distance = this.rows.get(i).geometry.distance(point);
                    // Strict less-than keeps the lowest index among rows at equal distance.
                    if (distance <= searchRange && (minDistance == null || distance < minDistance)) {
                        resultIndex = i;
                        // Zero is the smallest possible distance, so the search can stop here.
                        if (distance == 0) {
                            break; // we will not find closest geometry
                        }
                        minDistance = distance;
                    }
                }
            }
        }
        return resultIndex;
    }

    /**
     * Gets geographical extent of the layer.
     *
     * @return Geographical extent of the layer.
     */
    @Override
    public MapExtent getExtent() {
        // Returns a copy of the cache, or recomputes it when stale; null for an empty layer.
        return this.layerExtentNeedsCalculation == true ? calculateLayerExtent() : this.layerExtent != null ? new MapExtent(this.layerExtent) : null;
    }

    /**
     * Gets a geometry at the specified index within layer rows.
     *
     * @param index The index of a geometry to get.
     * @return The geometry at specified index.
     */
    public G getGeometry(int index) {
        // Unlike getLastRow, this read is not done under rowsLock.
        MemoryMapLayerRow<G, T> row = this.rows.get(index);
        return row.geometry;
    }

    /**
     * Gets the last geometry from the layer rows.
     *
     * @return The last geometry in the layer or null for empty layer.
     */
    public G getLastGeometry() {
        MemoryMapLayerRow<G, T> lastRow = getLastRow();
        return lastRow == null ? null : lastRow.geometry;
    }

    /**
     * Gets the last row from the layer.
     *
     * @return The last row in the layer or null for empty layer.
     */
    public MemoryMapLayerRow<G, T> getLastRow() {
        synchronized (this.rowsLock) {
            int size = this.rows.size();
            return size == 0 ? null : this.rows.get(size - 1);
        }
    }

    /**
     * Gets a row at the specified index within layer rows.
     *
     * @param index The index within layer rows of a row to get.
     * @return Layer row at specified index.
     */
    public MemoryMapLayerRow<G, T> getRow(int index) {
        return this.rows.get(index);
    }

    /**
     * Gets rows of the layer.
     *
     * @return The collection of rows.
     */
    public Collection<MemoryMapLayerRow<G, T>> getRows() {
        // Returns the live list, not a copy; hold getRowsLock while iterating.
        return rows;
    }

    /**
     * Gets the number of rows in the layer.
     *
     * @return The number of rows.
     */
    public int getRowsCount() {
        return this.rows.size();
    }

    /**
     * Gets the lock object to synchronize layer rows between main and background threads.
     * <p/>
     * The lock can be used to prevent additional operations on layer during operations performed on layer rows obtained by
     * {@link #getRows()} method.
     *
     * @return The lock object to synchronize layer rows between main and background threads.
     */
    public Object getRowsLock() {
        return this.rowsLock;
    }

    /**
     * Gets a value indicating whether layer was recycled.
     *
     * @return true - the layer was recycled; false otherwise.
     * @see {@link Recyclable}.
     */
    @Override
    public boolean isRecycled() {
        return this.recycled;
    }

    /**
     * Gets a value indicating whether row of layer is selected.
     *
     * @param rowIndex The index within layer rows of row to check if it is selected.
     * @return true - row is selected; false otherwise.
     */
    public boolean isRowSelected(int rowIndex) {
        // An index past the end reports false instead of throwing; a negative index still throws.
        return rowIndex >= this.rows.size() ? false : this.rows.get(rowIndex).isSelected();
    }

    /**
     * Gets a value indicating whether layer is visible on map.
     *
     * @return true - layer is visible; false otherwise.
     */
    @Override
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Raises {@link #onChangeListener}.
     *
     * @param arg The {@link pl.com.norveno.android.geo.TemporalMapLayer.OnChangeArgument} argument to pass to event.
     */
    private void raiseOnChangeEvent(TemporalMapLayer.OnChangeArgument arg) {
        // Read into a local so a listener swapped concurrently cannot become null between the
        // check and the call.
        TemporalMapLayer.OnChangeListener listener = this.onChangeListener;
        if (listener != null) {
            listener.onChange(this, arg);
        }
    }

    /**
     * Marks the layer as recycled and removes its rows.
     *
     * @see Recyclable#recycle()
     */
    @Override
    public void recycle() {
        // Flag is set before clearing, so listeners reacting to the REMOVED event already see the
        // layer as recycled.
        this.recycled = true;
        this.clear();
    }

    /**
     * Removes geometry at specified index within layer rows.
     *
     * @param rowIndex The index within layer rows of a geometry to remove.
     */
    public void remove(int rowIndex) {
        MapExtent geometryExtent;
        synchronized (this.rowsLock) {
            MemoryMapLayerRow<G, T> removedRow = rows.remove(rowIndex);
            geometryExtent = JtsGeometryHelper.getMapExtent(removedRow.geometry);
            // A cache that is already stale, or null, stays marked for a full rebuild.
            if (this.layerExtentNeedsCalculation == true || this.layerExtent == null) {
                this.layerExtentNeedsCalculation = true;
            }
            else {
                // Only a geometry touching the layer boundary can shrink the union, so inner removals
                // keep the cache.
                if (MapExtent.touches(this.layerExtent, geometryExtent)) {
                    this.layerExtentNeedsCalculation = true;
                }
            }
        }
        raiseOnChangeEvent(new TemporalMapLayer.OnChangeArgument(geometryExtent, TemporalMapLayer.ChangeType.REMOVED));
    }

    /**
     * Searches the rows within the specified exent.
     *
     * @param extent Bounding rectangle to search within.
     * @return The collection of rows within the bounding rectangle.
     */
    public Collection<MemoryMapLayerRow<G, T>> searchWithinExtent(MapExtent extent, RowFilter<G, T> rowFilter) {
        // The rectangle is turned into a polygon so the same intersection test serves both
        // searches.
        Polygon polygon = JtsGeometryHelper.createPolygonFromExtent(extent);
        return searchByIntersection(polygon, rowFilter);
    }

    /**
     * Search the rows which intersects with {@code searchGeometry} and which accepts specified {@code rowFilter}.
     *
     * @param searchGeometry to compute relationship.
     * @param rowFilter      The condition to include specified rows.
     * @return All rows of the layer which intersects with the specified searchGeometry and accepts the filter.
     */
    public Collection<MemoryMapLayerRow<G, T>> searchByIntersection(Geometry searchGeometry, RowFilter<G, T> rowFilter) {
        if (searchGeometry == null) {
            throw new IllegalArgumentException("Search geometry cannot be a null reference.");
        }

        // Results are collected in a new list, so callers may iterate it without holding the lock.
        ArrayList<MemoryMapLayerRow<G, T>> searchResult = new ArrayList<MemoryMapLayerRow<G, T>>();

        synchronized (this.rowsLock) {
            for (MemoryMapLayerRow<G, T> row : rows) {
                if ((rowFilter == null || rowFilter.accept(row)) && row.geometry.intersects(searchGeometry)) {
                    searchResult.add(row);
                }
            }
        }

        return searchResult;
    }

    /**
     * Replaces geometry within layer on the geometry object passed via {@code geometry}.
     *
     * @param index    The index within layer rows which points to the geometry to replace.
     * @param geometry The replacement geometry.
     * @return The new row in layer.
     */
    public MemoryMapLayerRow<G, T> setGeometry(int index, G geometry) {
        MemoryMapLayerRow<G, T> oldRow = getRow(index);
        // Keeps the old tag; setRow then carries over the selection flag.
        MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geometry, oldRow.tag);
        setRow(index, row);
        return row;
    }

    /**
     * Sets listener which will receive notifications about layer changes.
     *
     * @param listener The listener which will receive notifications about layer changes.
     */
    @Override
    public void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    /**
     * Replaces row within layer on the row object passed via {@code row}.
     *
     * @param index The index within layer rows which points to the row to replace.
     * @param row   The replacement row.
     */
    public void setRow(int index, MemoryMapLayerRow<G, T> row) {
        if (row == null) {
            throw new IllegalArgumentException("Map layer row cannot be a null reference.");
        }

        synchronized (this.rowsLock) {
            MemoryMapLayerRow<G, T> oldRow = rows.get(index);
            row.setSelected(oldRow.isSelected()); //keep selection status of row
            rows.set(index, row);
            // Replacing a geometry may shrink the union, so the cache is marked for a full
            // rebuild.
            this.layerExtentNeedsCalculation = true;
        }

        raiseOnChangeEvent(new TemporalMapLayer.OnChangeArgument(JtsGeometryHelper.getMapExtent(row.geometry), TemporalMapLayer.ChangeType.UPDATED));
    }

    /**
     * Changes the specified row selection.
     *
     * @param rowIndex The index within layer rows of row to change selection.
     * @param selected The new selection status.
     */
    public void setRowSelected(int rowIndex, boolean selected) {
        MemoryMapLayerRow<G, T> row = rows.get(rowIndex);
        // Fires SELECTION_CHANGED only when the flag actually changes.
        if (row.isSelected() != selected) {
            row.setSelected(selected);
            raiseOnChangeEvent(new TemporalMapLayer.OnChangeArgument(JtsGeometryHelper.getMapExtent(row.geometry), TemporalMapLayer.ChangeType.SELECTION_CHANGED));
        }
    }

    public void addSelectionStyle(BaseSymbolizer selectionStyle){
        addDrawGeometrySelectionStyle(selectionStyle);
    }
    public void addStyle(BaseSymbolizer style){
        addDrawGeometryStyle(style);
    }

    /**
     * Sets a value indicating whether layer is visible on map.
     *
     * @param visible The value indicating whether layer is visible on map.
     */
    @Override
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            raiseOnChangeEvent(new TemporalMapLayer.OnChangeArgument(getExtent(), TemporalMapLayer.ChangeType.VISIBLE_CHANGED));
        }
    }

    /**
     * Transforms geometry layer to the coordinate system specified by transformation argument.
     *
     * @param transformation The object which describes the spatial referencing system to which layer transforms.
     */
    @Override
    public void transformGeometry(SRSTransformation transformation) {
        synchronized (this.rowsLock) {
            if (this.rows.size() == 0) {
                return; // Nothing to transform
            }

            // The cache is rebuilt from null while rows are transformed; each setRowGeometry grows
            // it.
            this.layerExtent = null;
            this.layerExtentNeedsCalculation = true;

            switch (this.geometryType) {
                case POLYGON:
                    transformPolygonGeometry(transformation);
                    break;
                case MULTIPOLYGON:
                    transformMultiPolygonGeometry(transformation);
                    break;

                case LINESTRING:
                    transformLineStringGeometry(transformation);
                    break;

                case MULTILINESTRING:
                    transformMultiLineStringGeometry(transformation);
                    break;

                case POINT:
                    transformPointGeometry(transformation);
                    break;
                default:
                    throw new IllegalStateException("Unsupported geometryType: " + this.geometryType);
            }

            // After every row has been transformed, the grown extent is complete, so the rebuild
            // flag is cleared.
            this.layerExtentNeedsCalculation = false;
            raiseOnChangeEvent(new TemporalMapLayer.OnChangeArgument(this.layerExtent, TemporalMapLayer.ChangeType.UPDATED));
        }
    }

    public void triggerOnChangeEvent(OnChangeArgument arg) {
        raiseOnChangeEvent(arg);
    }

    private void transformLineStringGeometry(SRSTransformation transformation) {
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            MemoryMapLayerRow<G, T> row = rows.get(rowIndex);
            // The cast fails if a row's geometry does not match the layer's geometryType.
            @SuppressWarnings("unchecked") G rowGeometry = (G) transformation.getTransformation().transform((LineString) row.geometry);
            setRowGeometry(rowIndex, row, rowGeometry);
        }
    }

    private void transformMultiLineStringGeometry(SRSTransformation transformation) {
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            MemoryMapLayerRow<G, T> row = rows.get(rowIndex);
            @SuppressWarnings("unchecked") G rowGeometry = (G) transformation.getTransformation().transform((MultiLineString) row.geometry);
            setRowGeometry(rowIndex, row, rowGeometry);
        }
    }

    private void transformMultiPolygonGeometry(SRSTransformation transformation) {
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            MemoryMapLayerRow<G, T> row = rows.get(rowIndex);
            @SuppressWarnings("unchecked") G rowGeometry = (G) transformation.getTransformation().transform((MultiPolygon) row.geometry);
            setRowGeometry(rowIndex, row, rowGeometry);
        }
    }

    private void transformPointGeometry(SRSTransformation transformation) {
        this.layerExtent = null;

        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            MemoryMapLayerRow<G, T> row = rows.get(rowIndex);
            @SuppressWarnings("unchecked") G rowGeometry = (G) transformation.getTransformation().transform((Point) row.geometry);
            setRowGeometry(rowIndex, row, rowGeometry);
        }
    }

    private void transformPolygonGeometry(SRSTransformation transformation) {
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            MemoryMapLayerRow<G, T> row = rows.get(rowIndex);
            @SuppressWarnings("unchecked") G rowGeometry = (G) transformation.getTransformation().transform((Polygon) row.geometry);
            setRowGeometry(rowIndex, row, rowGeometry);
        }
    }

    private void setRowGeometry(int rowIndex, MemoryMapLayerRow<G, T> origRow, G rowGeometry) {
        // The copy keeps the tag and selection state of the original row.
        rows.set(rowIndex, new MemoryMapLayerRow<G, T>(origRow, rowGeometry));
        MapExtent geometryExtent = JtsGeometryHelper.getMapExtent(rowGeometry);
        this.layerExtent = MapExtent.incrementOrReturn(this.layerExtent, geometryExtent);
    }

    private void addDrawGeometryStyle(BaseSymbolizer style) {
        // Each style gets its own drawer, so each added style draws every matching row once more.
        AMLDrawGeometryOnCanvas drawGeometry = new AMLDrawGeometryOnCanvas();
        drawGeometry.registerDrawStyle(this.geometryType, style);
        drawGeometries.add(drawGeometry);
    }

    private void addDrawGeometrySelectionStyle(BaseSymbolizer selectionStyle) {
        AMLDrawGeometryOnCanvas drawGeometry = new AMLDrawGeometryOnCanvas();
        drawGeometry.registerDrawStyle(this.geometryType, selectionStyle);
        selectedDrawGeometries.add(drawGeometry);
    }


    /**
     * Provides the set of conditions which allows to limit list of geometries receved from layer e.g. in:
     * <ul>
     * <li>{@link #findNearestGeometryIndexInRange(double, double, double, RowFilter)}.</li>
     * <li>{@link #searchWithinExtent(MapExtent, RowFilter)}.</li>
     * </ul>
     *
     * @param <G> Type of geometry used in layer data.
     */
    public interface RowFilter<G extends Geometry, T> {

        /**
         * Gets a value indicating whether specified row does satisfy the filter conditions.
         *
         * @param row The candidate row to check whether it matches to filter.
         * @return true - row does satisfy the conditions and can be included; false otherwise.
         */
        boolean accept(MemoryMapLayerRow<G, T> row);
    }
}
