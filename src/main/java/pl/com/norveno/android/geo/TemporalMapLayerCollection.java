/*
 * Keeps the ordered list of temporary layers drawn over the map and ties them to the map
 * component. Every added layer gets a shared change listener that marks the map buffer for refresh
 * when the change's extent intersects the current map extent; removing a layer also marks the
 * buffer. The collection listens for map schema changes too: when the schema's SRID differs from
 * the recorded one, each layer's geometry is reprojected from the old SRID to the new one.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;

import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;

/**
 * Represents list of TemporalMapLayer instances displayed on the map.
 * @see TemporalMapLayer
 */
public class TemporalMapLayerCollection {
	
	private final MapComponent mapComponent;
	private final LayerOnChangeListener layerOnChangeListener;
	private final ArrayList<TemporalMapLayer> layers;
	private boolean recycled = false;
	/**
	 * Ignores null schemas and schemas whose SRID equals the recorded one, so a repeated schema
	 * does not reproject the layers.
	 */
	private final MapComponent.OnMapSchemaChangeListener mapSchemaChangeListener = new MapComponent.OnMapSchemaChangeListener() {
		
		@Override
		public void onMapSchemaChange(MapSchema schema) {
			if(schema != null){
				if(!NumberUtils.equals(mapSrid, schema.getMapSrid())){
					setMapSrid(schema.getMapSrid());
				}
			}
			
		}
	};
	/**
	 * Null until a schema SRID is known; setMapSrid uses the previous value as the source of the
	 * transformation.
	 */
	private Integer mapSrid;
	
	public TemporalMapLayerCollection(MapComponent mapComponent) {
		if(mapComponent == null){
			throw new IllegalArgumentException("Map component cannot be a null reference.");
		}
		this.layerOnChangeListener = new LayerOnChangeListener();
		this.layers = new ArrayList<TemporalMapLayer>();
		this.mapComponent = mapComponent;
		// Recording the current schema's SRID here lets the first later schema change be
		// reprojected from it.
		this.mapSrid = (mapComponent.getMapSchema() != null) ? mapComponent.getMapSchema().getMapSrid() : null;
		
		mapComponent.registerOnMapSchemaChangeListener(mapSchemaChangeListener);
	}
	
	public <G extends Geometry, T> MemoryMapLayer<G, T> addMemoryLayer(GeometryType geometryType, BaseSymbolizer style) {
		MemoryMapLayer<G, T> memLayer = new MemoryMapLayer<G, T>(geometryType, style);
		addLayer(memLayer);
		return memLayer;
	}
	
	/**
	 * Returns the new layer's position, always the last index because layers are appended; indices
	 * shift when an earlier layer is removed.
	 */
	public int addLayer(TemporalMapLayer layer){
		this.layers.add(layer);
		int newIndex = this.layers.size() - 1;
		layer.setOnChangeListener(this.layerOnChangeListener);
		return newIndex;
	}
	
	private void clear(){
		if (this.layers.size() > 0) {
			this.layers.clear();
			mapComponent.setMapBufferNeedsRefresh(true);
		}
	}
	
	/**
	 * Layers are drawn in list order, so layers added later paint over earlier ones; hidden layers
	 * are skipped.
	 */
	public void draw(AMLDrawOnCanvas drawOnCanvas){
		for(TemporalMapLayer layer : layers){
			if (layer.isVisible()) {
				layer.draw(drawOnCanvas);
			}
		}
	}
	
	public TemporalMapLayer getLayer(int index){
		return this.layers.get(index);
	}
	
	public int indexOf(TemporalMapLayer layer){
		return this.layers.indexOf(layer);
	}
	
	public boolean isRecycled(){
		return recycled;
	}
	
	/**
	 * The listener is detached even when the layer is not in this list, and the buffer is
	 * refreshed only if something was removed.
	 */
	public boolean removeLayer(TemporalMapLayer layer){
		// Remove any event listeners at first:
		layer.setOnChangeListener(null);
		
		boolean wasRemoved = this.layers.remove(layer);
		if (wasRemoved) {
			// Set whole map buffer to be refreshed:
			mapComponent.setMapBufferNeedsRefresh(true);
		}
		return wasRemoved;
	}
	
	public int size(){
		return this.layers.size();
	}
	
	/**
	 * The first SRID is only recorded. A later one builds a transformation from the old SRID to
	 * the new one, for example 2180 to 3857, and applies it to every layer. A null SRID throws
	 * IllegalArgumentException.
	 */
	private void setMapSrid(Integer srid){
		if(srid == null){
			throw new IllegalArgumentException("Unexpected null value for schema SRID.");
		}
		Integer oldSrid = mapSrid;
		mapSrid = srid;
		if (oldSrid != null) {
			SRSTransformation srsTransform = new SRSTransformation(oldSrid, srid);
			transformLayersGeometry(srsTransform);
		}
	}

	private void transformLayersGeometry(SRSTransformation transformation) {
		for(TemporalMapLayer layer : layers){
			layer.transformGeometry(transformation);
		}
	}
	
	private class LayerOnChangeListener implements TemporalMapLayer.OnChangeListener {

		/**
		 * The buffer is refreshed only when the change's extent intersects the visible map extent;
		 * with no view settings, nothing is refreshed.
		 */
		@Override
		public void onChange(TemporalMapLayer layer,TemporalMapLayer.OnChangeArgument args) {
			final MapViewSettings viewSettings = mapComponent.getMapViewSettings();
			if(viewSettings != null){
				final MapExtent mapExtent = viewSettings.getMapExtent();
				if(MapExtent.intersects(args.geometryExtent, mapExtent)){
					mapComponent.setMapBufferNeedsRefresh(true);
				}
			}
		}
		
	}
}
