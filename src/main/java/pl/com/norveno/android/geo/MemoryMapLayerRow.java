package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Represents a MemoryLayerRow with geometry, tag and selection status. 
 * 
 *
 * @param <G> Type of geometry used in row data.
 * @param <T> Type of tag used in row data.
 */
public class MemoryMapLayerRow<G extends Geometry, T> 
{
	/**
	 * Final and non-null; replacing the geometry means creating a new row.
	 */
	public final G geometry;
    boolean selected;
    public final T tag;

    /**
     * Initializes a new instance of the class. Row is not selected and does not contain custom tag object.
     * @param geometry The geometry of the map layer row.
     */
    public MemoryMapLayerRow(G geometry)
    {
        // Rows start unselected with a null tag.
        this(geometry, null, false);
    }
    
    /**
     * Initializes a new instance of the class. Row is not selected and is filled by custom tag object.
     * @param geometry The geometry of the map layer row.
     * @param tag The tag which represents a custom information associated with the row.
     */
    public MemoryMapLayerRow(G geometry, T tag){
        this(geometry, tag, false);
    }

    /**
     * Initializes a new instance of the class based on another instance.
     * @param orig The instance for tag and selection status of row.
     * @param newGeometry The new geometry instance.
     */
    MemoryMapLayerRow(MemoryMapLayerRow<G,T> orig, G newGeometry)
    {
        // Copies tag and selection status so a transformed row keeps both.
        this(newGeometry, orig.tag, orig.selected);
    }
    
    /**
     * Initializes a new instance of the class.
     * @param geometry The geometry of the map layer row.
     * @param tag The tag which represents a custom information associated with the row.
     * @param selected The selection status of the row.
     */
    MemoryMapLayerRow(G geometry, T tag, boolean selected)
    {
        // Every constructor funnels here, so no row can hold a null geometry.
        if (geometry == null)
        {
            throw new IllegalArgumentException("Geometry cannot be a null value.");
        }
        
        this.geometry = geometry;
        this.selected = selected;
        this.tag = tag;
    }
    /**
     * Gets a value indicating whether the instance is selected.
     * @return true - instance is selected; false otherwise.
     */
    public boolean isSelected()
    {
        return this.selected;
    }
    
    /**
     * Sets a value indicating whether the instance is selected.
     * @param selected true - instance is selected; false otherwise.
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
