/*
 * Contract for a temporary layer drawn over the map on a canvas. It exposes its extent and
 * visibility, takes one change listener, and must reproject its own geometry when given an SRS
 * transformation.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.drawing.AMLDrawOnCanvas;

public interface TemporalMapLayer {
	void draw(AMLDrawOnCanvas drawOnCanvas);
	MapExtent getExtent();
	void setOnChangeListener(OnChangeListener listener);
	void setVisible(boolean value);
	boolean isVisible();
	
	void transformGeometry(SRSTransformation t);
	
	enum ChangeType {
		ADDED,
		UPDATED,
		REMOVED,
		SELECTION_CHANGED,
		VISIBLE_CHANGED
	}

	/**
	 * Carries the extent touched by a change together with the kind of change.
	 */
	class OnChangeArgument {
		public final MapExtent geometryExtent;
		public final ChangeType changeType;
		
		public OnChangeArgument(MapExtent geometryExtent, ChangeType changeType){
			this.geometryExtent = geometryExtent;
			this.changeType = changeType;
		}
		
	}

	interface OnChangeListener {
		void onChange(TemporalMapLayer layer, OnChangeArgument args);
	}
}
