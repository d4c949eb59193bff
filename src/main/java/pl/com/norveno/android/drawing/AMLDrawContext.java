/*
 * Converts map coordinates into canvas pixel positions from the canvas size and the visible map
 * extent given at construction. toCanvasPosition returns a new PointF, while updateCanvasPosition
 * writes into a PointF owned by the caller so that loops can reuse one object.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.geo.MapExtent;

/**
 * Stores current drawing context.
 */
public final class AMLDrawContext {
	
	public final Canvas canvas;
	public final int canvasWidth;
	public final int canvasHeight;
	/**
	 * Current visible map extent.
	 */
	public final MapExtent mapExtent;
	
	/**
	 * Create draw context.
	 */
	public AMLDrawContext(Canvas drawCanvas, int canvasWidth, int canvasHeight, MapExtent mapExtent) {
		this.canvas = drawCanvas;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.mapExtent = new MapExtent(mapExtent);
	}//AMLDrawContext
	
	public PointF toCanvasPosition(Coordinate realPoint) {
		PointF canvasPoint = new PointF();
		updateCanvasPosition(realPoint, canvasPoint);
		return canvasPoint;
	}
	
	public void updateCanvasPosition(Coordinate realPoint, PointF canvasPoint) {
		// Maps linearly and flips Y, since canvas Y grows downward: with minX 0, width 100 and
		// canvasWidth 200, x=25 gives 50; with minY 0, height 100 and canvasHeight 200, y=25 gives
		// 200-50=150. The extent's width and height are divisors.
		canvasPoint.set(
				Math.round(this.canvasWidth * (realPoint.x - this.mapExtent.getMinX()) / this.mapExtent.getWidth()),
				Math.round(this.canvasHeight - this.canvasHeight * (realPoint.y - this.mapExtent.getMinY()) / this.mapExtent.getHeight())
				);
	}
}//class AMLDrawContext
