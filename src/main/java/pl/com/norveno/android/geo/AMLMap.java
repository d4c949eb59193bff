/*
 * Fixed map reference system on the PL1992 spatial reference, with a power-of-two resolution
 * pyramid. The constructor builds one resolution for each scale index from 0 through numLevel +
 * virtualLevels, starting at 1600 and halving at each step. The top virtualLevels indices count as
 * virtual scales. Extents are handed out as fresh copies, so callers can change them without
 * touching the shared static values.
 */
package pl.com.norveno.android.geo;

public final class AMLMap implements MapReferenceSystem {
	
	private static final double zeroScale = 1600.0;
	
	private static final int MIN_SCALE_DRAWING = -1;
	
	private static final MapExtent FULL_EXTENT;
	private static final MapExtent MAP_EXTENT;
	private static final SpatialReferenceSystem SRS;
	
	private final double[] scaleResolutions;
	
	private int virtualLevels = 0;
	private int maxZoomLevel = 0;
	
	public AMLMap( int numLevel, int virtualLevels) {
		this.virtualLevels = virtualLevels;
		maxZoomLevel = numLevel + virtualLevels;
		scaleResolutions = initResolutions( maxZoomLevel);
	}
	
	/**
	 * Example: maxZoomLevel 12 gives 13 entries: 1600 at index 0, 200 at index 3 and 1600/4096 =
	 * 0.390625 at index 12.
	 */
	private double[] initResolutions( int maxZoomLevel) {
		double[] scaleResolutions = new double[maxZoomLevel + 1];
		for( int z = 0; z <= maxZoomLevel; z++) {
			scaleResolutions[z] = zeroScale / Math.pow( 2.0, z);
		}
		return scaleResolutions;
	}
	
	@Override
	public MapExtent getFullExtent() {
		return new MapExtent( FULL_EXTENT);
	}
	
	@Override
	public MapExtent getMapExtent() {
		return new MapExtent( MAP_EXTENT);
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
	public double getScaleResolution( int scaleIndex) {
		// Valid indices run from 0 to maxZoomLevel inclusive, which matches the array length built
		// in initResolutions.
		if( scaleIndex < 0 || scaleIndex > getMaxScaleIndex()) {
			throw new IllegalArgumentException( String.format(
		        "Scale index must be between 0 and %d.",getMaxScaleIndex()));
		}
		return scaleResolutions[ scaleIndex];
	}
	
	@Override
	public int getSRID() {
		return SRS.getSRID();
	}
	
	@Override
	public SpatialReferenceSystem getSRS() {
		
		return SRS;
	}
	
	@Override
	public boolean getVerticalTilesAlignment(){
		return true;
	}
	
	@Override
	public boolean isVirtualScale(int scale) {
		
		// With numLevel 10 and virtualLevels 2, indices 11 and 12 are virtual and index 10 is not.
		return (maxZoomLevel - virtualLevels) < scale;
	}
	
	static {
		FULL_EXTENT = new MapExtent( 0.0, 0.0, 1228800.0, 819200.0);
		MAP_EXTENT  = new MapExtent( 180424, 117044, 903624, 782644);
		SRS = SpatialReferenceSystem.PL1992;
		
	}
	
}
