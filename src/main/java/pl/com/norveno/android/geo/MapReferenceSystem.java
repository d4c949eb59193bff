/*
 * Contract for a map's tiling setup: spatial reference, a resolution for each scale index, full
 * and map extents, virtual scale levels and tile alignment.
 */
package pl.com.norveno.android.geo;

public interface MapReferenceSystem {
	public abstract int getSRID();

	public abstract SpatialReferenceSystem getSRS();

	public abstract int getMaxScaleIndex();
	
	public abstract int getVirtualLevels();
	
	public abstract double getScaleResolution(int scaleIndex);
	
	public abstract MapExtent getFullExtent();

	public abstract MapExtent getMapExtent();
	
	public abstract boolean isVirtualScale(int scale);
			
	public abstract int getMinScaleDrawing();
	public abstract boolean getVerticalTilesAlignment();
}
