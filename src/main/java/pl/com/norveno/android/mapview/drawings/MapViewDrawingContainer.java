/*
 * Keeps overlay drawings in a list and paints the enabled ones, front of the list first.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;

import java.util.ArrayList;

public class MapViewDrawingContainer {

	private ArrayList<MapViewDrawing> drawings = new ArrayList<MapViewDrawing>(); 
	
	public void addOnTopDrawing(MapViewDrawing drawing) { 
		// Inserting at index 0 paints the newest drawing first, so drawings added earlier end up
		// over it.
		drawings.add(0, drawing);
	}
	
	public boolean removeOnTopDrawing(MapViewDrawing d) { 
		return drawings.remove(d);
	}
	
	public void drawOnTop(Canvas canvas) { 
		for (MapViewDrawing drawing : drawings) {
			if (drawing.isEnabled()) { 
				drawing.drawOnCanvas(canvas);
			}
		}
	}
	
	public MapViewDrawing getDrawing(Class<?> drawingClass) {
		for (MapViewDrawing d : drawings) {
			// Exact class comparison, so instances of subclasses of drawingClass are not matched.
			if (d.getClass() == drawingClass) {
				return d;
			}
		}
		return null;
	}
	
}
