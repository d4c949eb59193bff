/*
 * Describes a tiling scheme with a fixed full extent, a fixed default map extent and a table of
 * resolutions that halve at each zoom level, starting from a zero-level value. The top levels,
 * counted by virtualLevels, are reported as virtual. The constructor builds the resolution table
 * once, and getScaleResolution reads from it.
 */
package pl.com.norveno.android.geo;

public final class OSMMap implements MapReferenceSystem{
	private static final double zeroScale = 156543.0339;
    private static final MapExtent FULL_EXTENT = new MapExtent(-20037508.34, -20037508.34, 20037508.34, 20037508.34);
    private static final MapExtent MAP_EXTENT = new MapExtent(1563079, 6274193, 2680894, 7377332);
    private static final int MIN_SCALE_DRAWING = 5;
    private final SpatialReferenceSystem srs;
    private int virtualLevels;
	private final double[] scaleResolutions;
	private int maxZoomLevel;
	
	public OSMMap(SpatialReferenceSystem srs, int maxZoomLevel, int virtualLevels) {
		this.srs = srs;
		this.virtualLevels = virtualLevels;
		// Holds real plus virtual levels, so the table built next has maxZoomLevel + virtualLevels
		// + 1 entries.
		this.maxZoomLevel = maxZoomLevel + virtualLevels; 
		this.scaleResolutions = initResolutions(this.maxZoomLevel);
	}
	
	private double[] initResolutions(int maxZoomLevel) {
        final double[] resolutions = new double[maxZoomLevel + 1];
        for (int i = 0; i <= maxZoomLevel; i++) {
            // Example: index 2 gives zeroScale / 4, about 39135.76.
            resolutions[i] = zeroScale / Math.pow(2d, i);
        }
		return resolutions;
	}

	@Override
    public MapExtent getFullExtent() {
    	return new MapExtent(FULL_EXTENT);
    }

    @Override
    public MapExtent getMapExtent() {
        return new MapExtent(MAP_EXTENT);
    }

    @Override
    public int getMaxScaleIndex() {
    	return maxZoomLevel;
    }

    @Override
    public int getVirtualLevels() {
        return virtualLevels;
    }

    @Override
    public int getMinScaleDrawing() {
    	return MIN_SCALE_DRAWING;
    }

    @Override
    public double getScaleResolution(int scaleIndex) {
        // Valid indexes run from 0 to maxZoomLevel inclusive, which matches the table length.
        if ((scaleIndex < 0) || (scaleIndex > maxZoomLevel)) {
            throw new IndexOutOfBoundsException(String.format("Scale index must be between 0 and %d.", maxZoomLevel));
        }
        return scaleResolutions[scaleIndex];
    }

    @Override
    public int getSRID() {
        return srs.getSRID();
    }
    
    @Override
    public SpatialReferenceSystem getSRS() {
    	return srs;
    }

    @Override
    public boolean getVerticalTilesAlignment() {
    	return false;
    }

    @Override
    public boolean isVirtualScale(int scale) {
        // Example: with 18 real and 2 virtual levels, maxZoomLevel is 20, so scales 19 and 20 are
        // virtual.
        return (maxZoomLevel - virtualLevels < scale);
    }
}
