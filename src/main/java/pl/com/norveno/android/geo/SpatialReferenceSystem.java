/*
 * Lists the spatial reference systems the map can use, each pairing an EPSG-style SRID with its
 * coordinate unit. SRSTransformation builds its projection definitions from these SRIDs.
 */
package pl.com.norveno.android.geo;

public enum SpatialReferenceSystem {
	PL1992(2180, SpatialUnit.METER),
	OpenStreetMap(3857, SpatialUnit.METER),
	Google(900913, SpatialUnit.METER),
	WGS84(4326, SpatialUnit.DEGREE);

	public final int srid;
	private SpatialUnit unit;
	
	private SpatialReferenceSystem(int srid, SpatialUnit unit) {
		this.srid = srid;
		this.unit = unit;
	}
	
	public int getSRID(){
		return srid;
	}
	
	public SpatialUnit getUnit(){
		return unit;
	}
	
	/**
	 * Linear scan over the constants, for example 4326 gives WGS84; any SRID not listed returns
	 * null.
	 */
	public static SpatialReferenceSystem findBySRID(int srid){
		for(SpatialReferenceSystem system : SpatialReferenceSystem.values()){
			if(system.srid == srid){
				return system;
			}
		}
		return null;
	}
	
	
}
