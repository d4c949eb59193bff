/*
 * Shows a record selection on the map as a highlighted temporary layer. A selection id is resolved
 * through the record selection service to a table and column, the matching geometries are loaded
 * in the map's SRID, and they are put on a memory layer in the map component's temporal layers,
 * styled with one fixed colour. Adding geometries, or removing a layer that exists, notifies the
 * optional listener.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class SelectionLayerManager {
	
	/**
	 * Shared by the polygon fill and the outline in createPolygonSymbolizer.
	 */
	private static final String SELECTION_COLOR = "#FFB020";
	private static final int SELECTION_FILL_OPACITY = 32;
	private static final float SELECTION_LINE_WIDTH = 2;
	
	private final MapComponent mapComponent;
	/**
	 * Null while nothing is shown on the map.
	 */
	private MemoryMapLayer<Geometry, Object> selectionLayer = null;
	private GeometryType selectionLayerGeoType = null;
	/**
	 * Can stay set while no layer exists, when the selection resolved to zero geometries.
	 */
	private Long selectionId = null;
	private OnSelectionChangeListener onSelectionChangeListener = null;
	
	public SelectionLayerManager(MapComponent mapComponent){
		this.mapComponent = mapComponent;
	}
	
	/**
	 * Returns a layer ready for new geometries: when the stored geo type matches it clears and
	 * reuses the current layer, otherwise it detaches the old layer from the temporal layers and
	 * creates a new one. Only POLYGON and MULTIPOLYGON get a layer; any other type throws
	 * IllegalArgumentException.
	 */
	private MemoryMapLayer<Geometry, Object> getEmptySelectionLayer(Class<? extends Geometry> clazz, GeometryType geoType) {
		if (selectionLayerGeoType == geoType) {
			this.selectionLayer.clear();
			return this.selectionLayer;
		} else {			
			if (this.selectionLayer != null) {
				this.selectionLayer.clear();
				mapComponent.getTemporalLayers().removeLayer(this.selectionLayer);
			}
			
			switch (geoType) {
			case POLYGON:
			case MULTIPOLYGON:
				this.selectionLayer = mapComponent.getTemporalLayers().addMemoryLayer(geoType, createPolygonSymbolizer());
				break;
			default:
				throw new IllegalArgumentException("Unsupported geo type value: " + geoType);
			}
			return this.selectionLayer;
		}
	}

	/**
	 * Unlike clearSelectionInternal, this also forgets the selection id.
	 */
	public void clearSelection() {
		clearSelectionInternal();
		selectionId = null;
	}

	/**
	 * Keeps selectionId, so an id whose selection has no geometries is still returned by
	 * getSelectionId. The listener is called only when a layer was actually removed.
	 */
	private void clearSelectionInternal() {
		if (selectionLayer != null) {
			selectionLayer.clear();
			mapComponent.getTemporalLayers().removeLayer(selectionLayer);
			selectionLayer = null;
			selectionLayerGeoType = null;
			raiseOnSelectionChange();
		}
	}

	/**
	 * Null when no layer exists.
	 */
	public MapExtent getSelectionExtent(){
		return selectionLayer == null ? null : selectionLayer.getExtent();
	}

	public Long getSelectionId() {
		return selectionId;
	}
	
	public OnSelectionChangeListener getOnSelectionChangeListener(){
		return onSelectionChangeListener;
	}
	
	/**
	 * True both when no layer exists and when the layer holds no rows.
	 */
	public boolean isSelectionEmpty() {
		return selectionLayer == null || selectionLayer.getRowsCount() == 0;
	}
	
	public void setOnSelectionChangeListener(
			OnSelectionChangeListener listener) {
		this.onSelectionChangeListener = listener;
	}

	/**
	 * Looks up which table and column the selection id refers to. A missing selection throws
	 * IllegalStateException instead of passing null on.
	 */
	public void setRecordSelection(long selectionId) {
		RecordSelectionService selectionService = RecordSelectionServiceFactory.getInstance().getService();
		RecordSelectionInfo selectionInfo = selectionService.getSelection(selectionId);
		if(selectionInfo == null){
			throw new IllegalStateException(String.format("Unexpected null result on selection id=%d.", selectionId));
		}
		setGeometryRecordSelection(selectionId, selectionInfo.referencedTable, selectionInfo.referencedColumn);
	}

	public void setGeometryRecordSelection(long selectionId,
			String referencedTable, String referencedColumn) {
		// Geometries are requested in the current map SRID, so they line up with the map without
		// any further transformation.
		List<Geometry> selectedGeometries = AMLDatabase.getInstance().getGeometriesFromRecordSelection(referencedTable, referencedColumn, selectionId, mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID());
		this.selectionId = selectionId;
		// An empty result removes any earlier highlight instead of leaving a stale one on the map.
		if(selectedGeometries.size() == 0){
			clearSelectionInternal();
		} else {
			setGeometryOnSelectionLayer(selectedGeometries);
		}
	}

	private PolygonSymbolizer createPolygonSymbolizer(){
		PolygonSymbolizer polySymbolizer = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		
		Fill polyFill = new Fill();
		polyFill.setFillColor(SELECTION_COLOR);
		polyFill.setFillOpacity(SELECTION_FILL_OPACITY);
		polySymbolizer.setFill(polyFill);
		
		Stroke lineStroke = new Stroke();
		lineStroke.setStrokeWidth(SELECTION_LINE_WIDTH);
		lineStroke.setStrokeColor(SELECTION_COLOR);
		polySymbolizer.setStroke(lineStroke);
		
		return polySymbolizer;
	}
	
	private void raiseOnSelectionChange() {
		if (onSelectionChangeListener != null) {
			onSelectionChangeListener.onSelectionChange(this);
		}
	}

	/**
	 * The first geometry's JTS type name decides the layer type for the whole list; the other
	 * geometries are added without their own type being checked here.
	 */
	private void setGeometryOnSelectionLayer(List<Geometry> selectedGeometries) {
		GeometryType geoType = GeometryType.valueOfIgnoreCase(selectedGeometries.get(0).getGeometryType());
		MemoryMapLayer<Geometry, Object> geoLayer = getEmptySelectionLayer(selectedGeometries.get(0).getClass(), geoType);
		geoLayer.addAllGeometries(selectedGeometries);
		raiseOnSelectionChange();
	}
	
	public interface OnSelectionChangeListener {
		
		void onSelectionChange(SelectionLayerManager selectionLayerManager);
		
	}
}
