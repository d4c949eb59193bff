package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;

/**
 * 
 * an interface for classes that are responsible for drawing an overlays above the map 
 *
 */
public interface MapViewDrawing {

	/**
	 * checks whether this drawing should be ready to draw
	 * @return {@code true} if this drawing should be ready to draw; otherwise - {@code false}
	 */
	public boolean isEnabled();
	
	/**
	 * draw the overlay drawn by this drawing
	 * @param canvas a canvas where the drawing will be displayed
	 */
	public void drawOnCanvas(Canvas canvas);
}
