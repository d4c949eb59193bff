package pl.com.norveno.android.drawing;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Draw geometry using {@link AMLDrawOnCanvas} methods.
 */
public interface AMLDrawGeometry {
	/**
	 * Draw geo object.
	 */
	void draw(AMLDrawOnCanvas amlDraw, Geometry geom);
}
