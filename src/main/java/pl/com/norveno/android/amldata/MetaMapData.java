/*
 * Holds one row of the map table as read by MetaDatabase.getMaps: id, name, description and
 * attribution text.
 */
package pl.com.norveno.android.amldata;

public class MetaMapData {
	public final int mapId;
	public final String name;
	public final String description;
	public final String attribution;
	
	public MetaMapData(int mapId, String name, String description, String attribution) {
		this.mapId = mapId;
		this.name = name;
		this.description = description;
		this.attribution = attribution;
	}
}
