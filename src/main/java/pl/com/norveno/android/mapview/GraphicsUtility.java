package pl.com.norveno.android.mapview;

import android.graphics.Matrix;

/**
 * Graphics helpers of the map view.
 */
public final class GraphicsUtility {

	private GraphicsUtility() {
	}

	/** A new identity matrix. */
	public static Matrix getNeutralMatrix() {
		// Each call gives a new matrix, so a caller may change it freely.
		return new Matrix();
	}
}
