package pl.com.norveno.android.mapschema;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.amldata.MetaAttribute;
import pl.com.norveno.android.amldata.MetaDatabase;

/**
 * Class for loading MapSchema from meta db
 *
 */
public class MapSchemaLoader {
	
	static final String TAG = MapSchemaLoader.class.getSimpleName();
	private MapSchema mapSchema;
	private MetaDatabase mDB;

	public MapSchemaLoader(MapSchema mapSchema){
		this.mapSchema = mapSchema;
    }
	
	/**
	 * Selects maps and layers from meta database according to specified map Id 
	 * @param mapID
	 * @param version
	 * @return true if loading success, false otherwise (also when the map does not exist)
	 */
	public boolean loadSchema(int mapID, int version){
		boolean success = false;
		
		try {
			mDB = MetaDatabase.getInstance();
			mDB.setAppVersion(version);
			//Select map
			String select = "SELECT description, attribution FROM map WHERE map_id = ?;";
			Stmt stmt = mDB.prepare(select);
			try {
				stmt.bind(1, mapID);
				// No matching map row means nothing is set on the schema and the method returns
				// false before any group is read.
				if(!stmt.step()){
					return success;
				}
				mapSchema.setMapID(mapID);
				mapSchema.setDescription(stmt.column_string(0));
				mapSchema.setLicenceText(stmt.column_string(1));
				// The visible layers of RWS groups are collected as default AML layers in
				// loadMapLayers, so the default AML visibility flag is switched on for every
				// loaded map.
				mapSchema.setDefaultAMLVisible(true);
			} finally {
				stmt.close();
			}

			//Select map group
			select = "SELECT * FROM mapgroup WHERE map_id=? order by mapserver_id, mapgroup_id desc;";
			stmt = mDB.prepare(select);
			try {
				stmt.bind(1, mapID);
				// Groups come back ordered by server, and within one server by descending group
				// id, and are added to the schema in that order.
				while(stmt.step()){
					MapGroup mapGroup = new MapGroup(stmt.column_string(1));
					mapGroup.setMapId(stmt.column_int(3));
					mapGroup.setMapGroupId(stmt.column_int(0));
					mapGroup.setParentId(stmt.column_int(2));
					int groupServerId = stmt.column_int(4);
					// A new MapServer is built for every group, so two groups that use the same
					// server id each hand their own object to addServer.
					MapServer mapServer = getMapServer(mapGroup, groupServerId);
					mapGroup.setMapServer(mapServer);
					mapSchema.addServer(mapServer);
					
					//Load all map layers for specific group
					loadMapLayers(mapID, mapGroup, mapServer);
					
					//Load all measured layers for specific group
					loadMeasuredLayers(mapID, mapGroup, mapServer);
					
					mapSchema.addMapGroup(mapGroup);
				}
			} finally {
				stmt.close();
			}
			
			// load all attributes from AML layers
			mapSchema.setAmlLayersAttributes(getAttributes(mDB));
			success = true;
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		
		return success;	
	}

	/**
	 * Loads all measured layers for specific group
	 * @param mapID
	 * @param mapGroup
	 * @param mapServer
	 * @throws dorvoza.Exception
	 */
	private void loadMeasuredLayers(int mapID, MapGroup mapGroup,
			MapServer mapServer) throws dorvoza.Exception {
		String select;
		Stmt stmt;
		select = "SELECT maplayer_id, maplayer_type_cd, name, description, style, visible, scale FROM maplayer WHERE maplayer_type_cd LIKE ? AND mapgroup_id = ? AND mapserver_id = ? AND map_id = ? ORDER BY maplayer_id DESC;";
		stmt = mDB.prepare(select);
		// The pattern "%_measure" treats "_" as a one-character wildcard, so it matches any type
		// code of at least one character followed by "measure", for example "RWS_MEASURE" under
		// SQLite's case-insensitive LIKE.
		stmt.bind(1, "%_measure");
		stmt.bind(2, mapGroup.getMapGroupId());
		stmt.bind(3, mapServer.getMapServerID());
		stmt.bind(4, mapID);
		try {
			while(stmt.step()){
				MapLayer mapLayer = new MapLayer();
				mapLayer.setMapLayerId(stmt.column_int(0));
				mapLayer.setType(stmt.column_string(1));
				mapLayer.setName(stmt.column_string(2));
				mapLayer.setDescription(stmt.column_string(3));
				mapLayer.setStyle(stmt.column_string(4));
				mapLayer.setVisible(Boolean.valueOf(stmt.column_string(5)));
				mapLayer.setScale(stmt.column_int(6));
				mapGroup.addMapLayer(mapLayer);
				mapSchema.addMeasuredLayer(mapLayer);
			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * Loads all map layers for specific group
	 * @param mapID
	 * @param mapGroup
	 * @param mapServer
	 * @throws dorvoza.Exception 
	 */
	private void loadMapLayers(int mapID, MapGroup mapGroup,
			MapServer mapServer) throws dorvoza.Exception {
		// This query uses the same pattern with NOT LIKE, so every layer of the group goes to
		// exactly one of loadMapLayers and loadMeasuredLayers.
		String select = "SELECT maplayer_id, maplayer_type_cd, name, description, style, visible, scale FROM maplayer WHERE maplayer_type_cd NOT LIKE ? AND mapgroup_id = ? AND mapserver_id = ? AND map_id=? ORDER BY maplayer_id DESC;";
		Stmt stmt = mDB.prepare(select);
		stmt.bind(1, "%_measure");
		stmt.bind(2, mapGroup.getMapGroupId());
		stmt.bind(3, mapServer.getMapServerID());
		stmt.bind(4, mapID);
		
		try {
			while(stmt.step()){
				MapLayer mapLayer = new MapLayer();
				mapLayer.setMapLayerId(stmt.column_int(0));
				mapLayer.setType(stmt.column_string(1));
				mapLayer.setName(stmt.column_string(2));
				mapLayer.setDescription(stmt.column_string(3));
				mapLayer.setStyle(stmt.column_string(4));
				// Boolean.valueOf gives true only for the text "true" in any letter case; any
				// other text or null gives false.
				mapLayer.setVisible(Boolean.valueOf(stmt.column_string(5)));
				mapLayer.setScale(stmt.column_int(6));
				
				mapGroup.addMapLayer(mapLayer);
				
				// Only visible layers of groups whose server type is exactly "RWS" become default
				// AML layers, and measured layers are never added.
				if (mapLayer.isVisible() && mapGroup.getMapServer().getMapServerType().equals(MapServerType.RWS)) {
					mapSchema.addDefaultAMLLayers(mapLayer);
				}
			}
		} finally {
			stmt.close();
		}		
	}
	

	/**
	 * Creates and returns map server defined in mapgroup.<br>
	 * The new mapserver is filled with data from mapserver table.
	 * @param mapGroup Map group where the mapserver used.
	 * @param mapserverId Identifier of mapserver.
	 * @return Correct filled map server object.
	 * @throws dorvoza.Exception 
	 */
	private MapServer getMapServer(MapGroup mapGroup, int mapserverId) throws dorvoza.Exception {
		Stmt stmt = null;
		MapServer mapServer = null;
		String select = "SELECT * FROM mapserver WHERE mapserver_id=? AND map_id=?;";
		stmt = mDB.prepare(select);
		try {
			stmt.bind(1, mapserverId);
			stmt.bind(2, mapGroup.getMapId());
			// The step result is ignored, so the columns below are read whether or not a mapserver
			// row matched.
			stmt.step();
			mapServer = new MapServer();
			mapServer.setMapServerID(stmt.column_int(0));
			mapServer.setURL(stmt.column_string(2));
			mapServer.setDescription(stmt.column_string(3));
			// The CRS is stored as text with a five-character prefix, and the number after it is
			// parsed, so "EPSG:2180" gives 2180; a shorter text or a non-numeric tail throws an
			// unchecked exception.
			mapServer.setCrs(Integer.valueOf(stmt.column_string(4).substring(5)));
			mapServer.setMapId(stmt.column_int(5));
			mapServer.setMapServerType(stmt.column_string(1));
		} finally {
			stmt.close();
		}
		
		return mapServer;
	}
	
	/**
	 * @param mDB
	 * @return map of layer name to the list of its visible attributes,
	 * starting with PK_UID and without the Geometry column
	 */
	private HashMap<String, ArrayList<MetaAttribute>> getAttributes(MetaDatabase mDB){
		HashMap<String, ArrayList<MetaAttribute>> attrs = new HashMap<String, ArrayList<MetaAttribute>>();
		Stmt stmt = null;
		Stmt stmtAttr = null;
		String cmd = "SELECT layer_name from layer";
		// The layer name is put into the SQL by String.format instead of being bound; a name
		// containing a quote breaks the statement.
		String cmdAttr = "SELECT attr_name, description, attr_type, nillable, visible FROM attribute WHERE layer_name='%1$s' AND visible='true' ORDER BY attr_nr";
		try {
			stmt = mDB.prepare(cmd);
			while(stmt.step()){
				String layerCmdAttr = String.format(cmdAttr, stmt.column_string(0));
				// Each layer prepares a new attribute statement after closing the previous one,
				// and the last one is closed in the finally block.
				if(stmtAttr!=null)
					stmtAttr.close();
				stmtAttr = mDB.prepare(layerCmdAttr);
				ArrayList<MetaAttribute> value = new ArrayList<MetaAttribute>();
				// PK_UID is always the first entry, even for a layer without any visible
				// attributes.
				value.add(new MetaAttribute("PK_UID", "PK_UID", AttributeTypes.INTEGER, "false", null, false));
				while(stmtAttr.step()){
					// The geometry column is dropped whatever its letter case.
					if(!stmtAttr.column_string(0).equalsIgnoreCase("Geometry")){
						value.add(new MetaAttribute(stmtAttr.column_string(0), stmtAttr.column_string(1), AttributeTypes.getAttr(stmtAttr.column_string(2)), stmtAttr.column_string(3), null, true));
					}
				}
				// A layer name that repeats replaces the earlier list of attributes.
				attrs.put(stmt.column_string(0), value);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} finally {
			try {
				if(stmt!=null)
					stmt.close();
				if(stmtAttr!=null)
					stmtAttr.close();
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		}
		return attrs;
	}
}
