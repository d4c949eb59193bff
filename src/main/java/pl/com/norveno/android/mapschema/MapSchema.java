/*
 * Keeps one map's configuration: its servers, its groups of layers, and which layers are shown. It
 * turns that visibility into comma-joined layer and style lists for each server, and into
 * identification lists. Layers arrive through addMapGroup, and visibility is stored on the
 * MapLayer objects themselves. setLayersVisible and the measure setters change that visibility,
 * and the string and list getters read it back. Layers whose type name ends in "measure" are also
 * tracked in measuredLayers and are left untouched by ordinary selection. The first server added
 * fixes the map SRID.
 */
package pl.com.norveno.android.mapschema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import pl.com.norveno.android.amldata.MetaAttribute;
import pl.com.norveno.android.sld.StyleSet;

public class MapSchema {
	/**
	 * Compared against MapLayerType.toString(), so any type whose name ends this way, such as
	 * point_measure, counts as a measure layer here.
	 */
	private static final String MEASURE_LAYER_SUFFIX = "measure";
	/**
	 * Stays null until addServer is called for the first time.
	 */
	private Integer mapSrid = null;
	private int mapID;
	private String description;
	private String mapServers;
	private String type;
	private String url;
	private List<MapGroup> mapGroups = new ArrayList<MapGroup>();
	private List<MapLayer> defaultAMLLayers = new ArrayList<MapLayer>(); // this layers will be visible by default when user choose visibleLayers.
	private boolean defaultAMLVisible;// true = selected AML layers equal defaultAMLLayers
	
	/**
	 * setLayersVisible clears and rebuilds this list, while initializeAMLLayers only appends to
	 * it.
	 */
	private List<MapLayer> visibleAmlVectorGeometries = new ArrayList<MapLayer>(); //this list contains currently visible Layers on Map
	public void addVisibleAmlVectorGeometry(MapLayer Layer) {
		visibleAmlVectorGeometries.add(Layer);
	}

	public List<MapLayer> getVisibleAmlVectorGeometries() {
		return visibleAmlVectorGeometries;
	}

	private List<MapLayer> measuredLayers = new ArrayList<MapLayer>();
	public void addMeasuredLayer(MapLayer Layer) {
		measuredLayers.add(Layer);
	}

	public List<MapLayer> getMeasuredLayers() {
		return measuredLayers;
	}

	public boolean isDefaultAMLVisible() {
		return defaultAMLVisible;
	}

	public void setDefaultAMLVisible(boolean defaultVisible) {
		defaultAMLVisible = defaultVisible;
	}

	public void addDefaultAMLLayers(MapLayer mapLayer) {
		defaultAMLLayers.add(mapLayer);
		
	}
	
	private String licenceText;
	/**
	 * Must be set before getAmlLayersAttributes is called, because that method reads from it
	 * directly.
	 */
	private HashMap<String, ArrayList<MetaAttribute>> amlLayersAttributes;
	public String getLicenceText() {
		return licenceText;
	}

	public void setLicenceText(String licenceText) {
		this.licenceText = licenceText;
	}

	public MapSchema() {
	}

	/**
	 * Returns null for a layer name that has no entry, as HashMap.get does.
	 */
	public ArrayList<MetaAttribute> getAmlLayersAttributes(String layerName) {
		return amlLayersAttributes.get(layerName);
	}

	public void setAmlLayersAttributes(
			HashMap<String, ArrayList<MetaAttribute>> amlLayersAttributes) {
		this.amlLayersAttributes = amlLayersAttributes;
	}

	private List<MapServer> serverList = new ArrayList<MapServer>();

	/**
	 * Collects each distinct server whose group has at least one visible or measure layer; the
	 * TreeMap orders the result by ascending server ID, so groups on servers 5 and 2 give [server
	 * 2, server 5].
	 */
	public List<MapServer> getServerList(){
		List<MapServer> serv = new ArrayList<MapServer>();	
		TreeMap<Integer, MapServer > servers = new TreeMap<Integer, MapServer > ();	
		for (int i = 0; i < mapGroups.size(); i++)
		{
			for (int j =0; j < mapGroups.get(i).getLayers().size(); j++)
			{
				if (mapGroups.get(i).getLayers().get(j).isVisible() || mapGroups.get(i).getLayers().get(j).getType().toString().endsWith(MEASURE_LAYER_SUFFIX) )
					if (!servers.containsKey(mapGroups.get(i).getMapServer().getMapServerID()))
					{
						servers.put(mapGroups.get(i).getMapServer().getMapServerID(),mapGroups.get(i).getMapServer());
						// Once the group's server is stored, its remaining layers need not be
						// checked; if the server was already present, the loop keeps going but
						// adds nothing.
						break;
					}
			}
		}
		Integer keys[] = new Integer[servers.size()];
		servers.keySet().toArray(keys);

		for (int i = 0; i < keys.length; i++)
		{
			serv.add(servers.get(keys[i]));

		}
		return serv;
	}
	/**
	 * Only the first server sets mapSrid; later servers with another CRS do not change it.
	 */
	public void addServer(MapServer mapServer){
		boolean first = serverList.size() == 0;
		serverList.add(mapServer);
		if (first)
			mapSrid = mapServer.getCrs();
	}
	/**
	 * Linear search by server ID; returns null when no server matches.
	 */
	public String getServerUrl(int serverID)
	{
		for (int i = 0; i < serverList.size(); i++)
		{
			if (serverList.get(i).getMapServerID() == serverID)
			{
				return serverList.get(i).getURL();
			}
		}
		return null;

	}
	/**
	 * Returns 0 when no server has this ID.
	 */
	public int getServerSrid(int serverID)
	{
		for (int i = 0; i < serverList.size(); i++)
		{
			if (serverList.get(i).getMapServerID() == serverID)
			{
				return serverList.get(i).getCrs();
			}
		}
		return 0;

	}
	/**
	 * Joins the names of visible layers in this server's groups, in group then layer order;
	 * visible "roads" and "rivers" give "roads,rivers", and no visible layer gives "".
	 */
	public String getWMSLayersString(int serverID)
	{
		String Layers = "";
		for (int i = 0; i < mapGroups.size(); i++)
		{
			for (int j =0; j < mapGroups.get(i).getLayers().size(); j++)
			{
				if (mapGroups.get(i).getLayers().get(j).isVisible() && mapGroups.get(i).getMapServer().getMapServerID() == serverID)
				{
					Layers += mapGroups.get(i).getLayers().get(j).getName() +  ",";	
				}
			}
		}
		// Drops the trailing comma added after the last name.
		if (Layers.length() != 0)
			Layers = Layers.substring(0, Layers.length() - 1);
		return Layers;
	}
	/**
	 * Emits one entry per visible layer, empty for a null style, so positions line up with
	 * getWMSLayersString; styles null and "blue" give ",blue".
	 */
	public String getWMSStylesString(int serverID)
	{
		String Styles = "";
		for (int i = 0; i < mapGroups.size(); i++)
		{
			MapGroup mapGrp = mapGroups.get(i);
			if (mapGrp.getMapServer().getMapServerID() == serverID)
			{
				for (int j =0; j < mapGrp.getLayers().size(); j++)
				{
					MapLayer mapLayer = mapGrp.getLayers().get(j);
					if (mapLayer.isVisible())
						if (mapLayer.getStyle() == null)
							Styles += ",";
						else 
							Styles += mapLayer.getStyle() +  ",";	
				}
			}
		}
		// With a single visible layer whose style is null, "," becomes "", which still stands for
		// one empty entry.
		if (Styles.length() != 0)
			Styles = Styles.substring(0, Styles.length() - 1);
		return Styles;
	}
	/**
	 * Follows the order of visibleAmlVectorGeometries, in which point-styled layers come after the
	 * others.
	 */
	public String getAMLLayersString()
	{
		String Layers = "";
		for (int i = 0; i < visibleAmlVectorGeometries.size(); i++)
			Layers += visibleAmlVectorGeometries.get(i).getName() +  ",";
		if (Layers.length() != 0)
			Layers = Layers.substring(0, Layers.length() - 1);
		return Layers;
	}
	/**
	 * Entries follow the same order as getAMLLayersString, so each style matches its layer by
	 * position.
	 */
	public String getAMLStylesString()
	{
		String Styles = "";
		for (int i = 0; i < visibleAmlVectorGeometries.size(); i++)
			Styles += visibleAmlVectorGeometries.get(i).getStyle() +  ",";	
		if (Styles.length() != 0)
			Styles = Styles.substring(0, Styles.length() - 1);
		return Styles;
	}

	/**
	 * Requires at least one server, because index 0 is read without a check.
	 */
	public String getFirstLayerType()
	{
		return serverList.get(0).getMapServerType();
	}
	public int getMapID() {
		return mapID;
	}
	public void setMapID(int mapID) {
		this.mapID = mapID;
	}

	public Integer getMapSrid() {
		return mapSrid;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getMapServers() {
		return mapServers;
	}
	public void setMapServers(String mapServers) {
		this.mapServers = mapServers;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getURL() {
		return url;
	}
	public void setURL(String url) {
		this.url = url;
	}
	public void addMapGroup(MapGroup mapGroup) {
		mapGroups.add(mapGroup);
	}
	/**
	 * value is a position in mapGroups, not a group ID.
	 */
	public int getIdOfGroup(int value)
	{
		return mapGroups.get(value).getMapGroupId();
	}
	public int getNumberOfGroups()
	{
		return mapGroups.size();
	}

	/**
	 * Only groups whose server type is exactly "RWS" count; from these, the visible layers are
	 * returned in group then layer order.
	 */
	private List<MapLayer> getVisibleAMLLayers() {
		List<MapLayer> listOfLayers= new ArrayList<MapLayer>();	
		for (int g = 0;g < mapGroups.size();g++)
		{
			MapGroup mapGrp = mapGroups.get(g);
			if (mapGrp.getMapServer().getMapServerType().equals("RWS"))
				for (int l = 0; l < mapGrp.getLayers().size(); l++)
					if (mapGrp.getLayers().get(l).isVisible() )
					{
						listOfLayers.add(mapGroups.get(g).getLayers().get(l));			
					}
		}
		return listOfLayers;	
	}

	/**
	 * Takes point_measure or point_layer depending on isMeasure, and text_layer in both cases,
	 * then reverses the list so layers later in group order come first.
	 */
	public List<MapLayer> getPointLayersForIdentification(boolean isMeasure) {
		List<MapLayer> mapLayers;
		if(isMeasure) {
		    mapLayers = getVisibleMeasureLayers();
		} else {
		    mapLayers = getVisibleAMLLayers();
		}
		List<MapLayer> pointLayers = new ArrayList<MapLayer>();	
		for (int i = 0; i < mapLayers.size(); i++) {
			MapLayer layer = mapLayers.get(i); 
			if (layer.getType().equals(isMeasure ? MapLayerType.point_measure : MapLayerType.point_layer) || layer.getType().equals(MapLayerType.text_layer)) {
				pointLayers.add(layer);
			}
		}
		Collections.reverse(pointLayers);
		return pointLayers;
	}	
	/**
	 * Same selection and reversal as the point lookup, but keeps only poly_measure or poly_layer.
	 */
	public List<MapLayer> getPoligonLayersForIdentification(boolean isMeasure) {
		List<MapLayer> mapLayers;
		if(isMeasure) {
		    mapLayers = getVisibleMeasureLayers();
		} else {
		    mapLayers = getVisibleAMLLayers();
		}
		List<MapLayer> polygonLayers = new ArrayList<MapLayer>();	
		for (int i = 0; i < mapLayers.size(); i++) {
			MapLayer layer = mapLayers.get(i); 
			if (layer.getType().equals(isMeasure ? MapLayerType.poly_measure : MapLayerType.poly_layer)) {
				polygonLayers.add(layer);
			}
		}	
		Collections.reverse(polygonLayers);
		return polygonLayers;
	}
	/**
	 * Same selection and reversal as the point lookup, but keeps only line_measure or line_layer.
	 */
	public List<MapLayer> getLineLayersForIdentification(boolean isMeasure) {
		List<MapLayer> mapLayers;
		if(isMeasure) {
		    mapLayers = getVisibleMeasureLayers();
		} else {
		    mapLayers = getVisibleAMLLayers();
		}
		List<MapLayer> lineLayers = new ArrayList<MapLayer>();	
		for (int i = 0; i < mapLayers.size(); i++) {
			MapLayer layer = mapLayers.get(i); 
			if (layer.getType().equals(isMeasure ? MapLayerType.line_measure : MapLayerType.line_layer)) {
				lineLayers.add(layer);
			}
		}	
		Collections.reverse(lineLayers);
		return lineLayers;
	}
	public List<MapLayer> getVisibleLayers() {
		List<MapLayer> listOfLayers = new ArrayList<MapLayer>();		
		for (int i = 0; i < mapGroups.size(); i++) {
			MapGroup mapGrp = mapGroups.get(i);
			for (int j = 0; j < mapGrp.getLayers().size(); j++) {
				if (mapGrp.getLayers().get(j).isVisible()) {
					listOfLayers.add(mapGrp.getLayers().get(j));
				}
			}
		}
		return listOfLayers;
	}	
	/**
	 * Applies a full selection: it first records whether the selection matches the defaults, then
	 * sets each non-measure layer's visibility from the list and rebuilds
	 * visibleAmlVectorGeometries.
	 */
	public void setLayersVisible(List<MapLayer> selectedLayers) {
		List<MapLayer> selectedAmlLayers = new ArrayList<MapLayer>();
		for (MapLayer layer : selectedLayers) {
			if(layer.getType().equals(MapLayerType.line_layer) || layer.getType().equals(MapLayerType.poly_layer) || layer.getType().equals(MapLayerType.point_layer)|| layer.getType().equals(MapLayerType.text_layer))
				selectedAmlLayers.add(layer);
		}
		
		// Compares the two lists as sets, so order and duplicates are ignored; only the line,
		// poly, point and text types take part.
		if(selectedAmlLayers.containsAll(defaultAMLLayers) && defaultAMLLayers.containsAll(selectedAmlLayers))
			setDefaultAMLVisible(true);
		else
			setDefaultAMLVisible(false);
		List<MapLayer> temp = new ArrayList<MapLayer>();
		visibleAmlVectorGeometries.clear();
		for (int i = 0; i < mapGroups.size(); i++) 
		{
			MapGroup mapGrp = mapGroups.get(i);

			for (int j = 0; j < mapGrp.getLayers().size(); j++) 
			{
				MapLayer mapLayer = mapGrp.getLayers().get(j);			
				// Measure layers keep their current visibility; they are controlled through the
				// measure setters instead.
				if (mapLayer.getType().toString().endsWith(MEASURE_LAYER_SUFFIX))
					continue;
				// Membership uses indexOf, so it depends on MapLayer equality.
				if (selectedLayers.indexOf(mapLayer) == -1)
					mapLayer.setVisible(false);
				else 
				{
					mapLayer.setVisible(true);		
					// Layers whose style is in the StyleSet AML point list are held back and
					// appended at the end, so points follow lines and polygons. A visible layer
					// with a null style that is not in that list is left out of the vector list.
					if (StyleSet.getInstance().getAMLPoints().indexOf(mapLayer.getStyle()) != -1)
						temp.add(mapLayer);
					else if (mapLayer.getStyle() != null)
						addVisibleAmlVectorGeometry(mapLayer);	
				}
			}
		}
		visibleAmlVectorGeometries.addAll(temp);
	}

	/**
	 * Fills visibleAmlVectorGeometries from defaultAMLLayers using the same point-last ordering as
	 * setLayersVisible, but changes no visibility flag and does not clear the list first.
	 */
	public void initializeAMLLayers() {
		ArrayList<MapLayer> defLayers = new ArrayList<MapLayer>(defaultAMLLayers);
		List<MapLayer> temp = new ArrayList<MapLayer>();
		for (int i = 0; i < mapGroups.size(); i++) 
		{
			MapGroup mapGrp = mapGroups.get(i);

			for (int j = 0; j < mapGrp.getLayers().size(); j++) 
			{
				MapLayer mapLayer = mapGrp.getLayers().get(j);			
				if (mapLayer.getType().toString().endsWith(MEASURE_LAYER_SUFFIX))
					continue;
				if (defLayers.indexOf(mapLayer) == -1)
					continue;
				else 
				{
					if (StyleSet.getInstance().getAMLPoints().indexOf(mapLayer.getStyle()) != -1)
						temp.add(mapLayer);
					else if (mapLayer.getStyle() != null)
						addVisibleAmlVectorGeometry(mapLayer);	
				}
			}
		}
		visibleAmlVectorGeometries.addAll(temp);
	}

	/**
	 * Matches by name against every measured layer, whether visible or not.
	 */
	public boolean isMeasureLayer(String layerName) {
		for (MapLayer layer : getMeasuredLayers()) {
			if(layer.getName().equals(layerName))
				return true;
		}
		return false;
	}

	public List<MapLayer> getVisibleMeasureLayers() {
		List<MapLayer> measureList = new ArrayList<MapLayer>();
		for (int i = 0; i < measuredLayers.size(); i++) {
			if (measuredLayers.get(i).isVisible()) {
				measureList.add(measuredLayers.get(i));
			}
		}
		return measureList;
	}

	/**
	 * Returns false only when the named layer was already visible; it returns true both when the
	 * layer is newly shown and when no layer has that name.
	 */
	public boolean setMeasuredLayerVisible(String layerName) {
		boolean result = true;

		for (MapLayer layer : measuredLayers) {
			if (layer.getName().equals(layerName)) {
				if (layer.isVisible()) {
					result = false;
				} else {
					layer.setVisible(true);
				}
				break;
			}
		}
		return result;
	}

	/**
	 * A null or empty list hides every measure layer. Otherwise each measured layer ends up
	 * visible only if some entry in the list has the same name.
	 */
	public void setMeasureLayersVisible(List<MapLayer> visibleLayers) {
		if (visibleLayers == null || visibleLayers.size() == 0) {
			for (MapLayer layer : measuredLayers) {
				layer.setVisible(false);
			}
		} else {
			for (int i = 0; i < measuredLayers.size(); i++) {
				for (MapLayer layer : visibleLayers) {
					// A non-matching entry sets the layer hidden until a match sets it visible and
					// stops the scan; for list [a, b] and layer b, it is hidden first and then
					// shown.
					if (layer.getName().equals(measuredLayers.get(i).getName())) {
						measuredLayers.get(i).setVisible(true);
						break;
					} else {
						measuredLayers.get(i).setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * With withMeasure true, every layer of every group is returned in group order; otherwise only
	 * the first layer of each group is checked, so a mixed group is kept or dropped whole.
	 */
	public List<MapLayer> getAllLayers(boolean withMeasure) {
		List<MapLayer> layerList = new ArrayList<MapLayer>();
		for (int i = 0; i < mapGroups.size(); i++) {
			List<MapLayer> layers;
			// groups whose first layer is a measure layer are skipped unless measure layers are requested
			if(withMeasure || (layers = mapGroups.get(i).getLayers()) == null || layers.size() <= 0
					|| !layers.get(0).getType().toString().endsWith(MEASURE_LAYER_SUFFIX)) {
				layerList.addAll(mapGroups.get(i).getLayers());
			}
		}
		return layerList;
	}
	
	/**
	 * Keeps only line, point and poly layers, so text layers are dropped as well.
	 */
	public List<MapLayer> getAllVectorLayers() {
		List<MapLayer> layers = getAllLayers(false);
		// Walks backwards so that removing an item does not shift the positions still to be
		// visited; the list is a fresh copy, so the groups themselves are not changed.
		for (int index=layers.size()-1;index>=0;index--)
		{
			switch (layers.get(index).getType())
			{
			case line_layer:
			case point_layer:
			case poly_layer:
				break;
			default:
				layers.remove(index);
				break;
			}
		}
		return layers;
	}
}
