/*
 * Holds the geometry for one magnifier frame: the canvas size it was computed for, the enlarged
 * map square, the magnifier square at origin zero, and that square shifted below the action bar.
 * Setters overwrite the reused public objects in place.
 */
package pl.com.norveno.android.mapview.views;

import android.graphics.Point;
import android.graphics.Rect;

public class MagnifierDrawingData {

    public final Point canvasSize = new Point();
    public final Rect mapCanvasRect = new Rect();
    public final Rect magnifierRect = new Rect();
    public final Rect magnifierMapRect = new Rect();

    public void setCanvasSize(int width, int height) {
        canvasSize.set(width, height);
    }

    public void setMapViewRect(int left, int top, int right, int bottom) {
        mapCanvasRect.set(left, top, right, bottom);
    }

    public void setMagnifierRect(int left, int top, int right, int bottom) {
        magnifierRect.set(left, top, right, bottom);
    }

    public void setMagnifierMapRect(int left, int top, int right, int bottom) {
        magnifierMapRect.set(left, top, right, bottom);
    }
}
