/*
 * Holds one map group: its name, ids for itself, its parent and its map, a map server and a list
 * of layers that grows through addMapLayer.
 */
package pl.com.norveno.android.mapschema;

import java.util.ArrayList;
import java.util.List;

public class MapGroup {

	private String name;
	
	private int mapGroupId;
	
	private int parentId;
	
	private int mapId;
	
	private MapServer mapServer;
	
	/**
	 * Created empty in the constructor, so addMapLayer never meets null; getLayers returns this
	 * same list, so callers' changes alter the group.
	 */
	private List<MapLayer> mapLayers;

	public String getName() {
		return name;
	}

	public int getMapGroupId() {
		return mapGroupId;
	}

	public void setMapGroupId(int mapGroupId) {
		this.mapGroupId = mapGroupId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getMapId() {
		return mapId;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public MapServer getMapServer() {
		return mapServer;
	}

	public void setMapServer(MapServer mapServer) {
		this.mapServer = mapServer;
	}

	public List<MapLayer> getLayers() {
		return mapLayers;
	}

	public void addMapLayer(MapLayer mapLayer) {
		this.mapLayers.add(mapLayer);
	}

	public MapGroup(String name) {
		this.name = name;
		this.mapLayers = new ArrayList<MapLayer>();
	}
}
