/*
 * Holds a polygon rule's stroke and fill settings and turns them into Android Paint objects when
 * asked. Each getter builds its Paint once and caches it. setStroke and setFill drop the cached
 * Paint, so the next getter call rebuilds it from the new settings. Either getter can return null,
 * meaning that part of the polygon has nothing to draw.
 */
package pl.com.norveno.android.sld;

import android.graphics.BitmapShader;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;

public class PolygonSymbolizer extends BaseSymbolizer {

	private Stroke stroke = null;
	private Fill fill = null;

	private Paint polygonFillPaint = null;
	private Paint polygonStrokePaint = null;

	public PolygonSymbolizer(String sldName, float minScale, float maxScale) {
		super(sldName, minScale, maxScale);
	}

	/**
	 * A null result is not cached, so while the stroke has no colour each call runs the builder
	 * again.
	 */
	public Paint getPolygonStrokePaint() {
		if (this.polygonStrokePaint != null) {
			return this.polygonStrokePaint;
		} else {
			this.polygonStrokePaint = createPolygonStrokePaint();
			return this.polygonStrokePaint;
		}
	}
	
	public void setStroke(final Stroke stroke) {
		this.stroke = stroke;
		this.resetPolygonStrokePaint();
	}
	
	public void setFill(final Fill fill) {
		this.fill = fill;
		this.resetPolygonFillPaint();
	}

	private Paint createPolygonStrokePaint() {
		Paint mPaint = null;
		if (stroke != null && stroke.getStrokeColor() != null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(stroke.getStrokeColor().intValue());
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(stroke.getStrokeWidth());
			// The dash array goes straight to DashPathEffect; Stroke's default of on 1, off 0
			// gives an unbroken line.
			DashPathEffect dpe = new DashPathEffect(stroke.getStrokeDashArray(), 0);
			mPaint.setPathEffect(dpe);
			// Alpha is set after the colour because setColor also replaces the alpha with the
			// colour's own.
			mPaint.setAlpha(stroke.getStrokeOpacity());
		}
		return mPaint;
	}

	private void resetPolygonStrokePaint() {
		this.polygonStrokePaint = null;
	}

	public Paint getPolygonFillPaint() {
		if (this.polygonFillPaint != null) {
			return this.polygonFillPaint;
		} else {
			this.polygonFillPaint = createPolygonFillPaint();
			return this.polygonFillPaint;
		}
	}

	private Paint createPolygonFillPaint() {
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(false);
		if (fill != null) {
			// A fill bitmap wins over a fill colour: it is tiled in both directions through a
			// BitmapShader and the colour is not used.
			if (fill.getGraphicsFillBitmap() == null) {
				if (fill.getFillColor() == null) {
					return null;
				}
				mPaint.setColor(fill.getFillColor().intValue());
				mPaint.setStyle(Paint.Style.FILL);
			} else {
				BitmapShader bs = new BitmapShader(fill.getGraphicsFillBitmap(),
						Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				mPaint.setShader(bs);
			}
			mPaint.setAlpha(fill.getFillOpacity());
		} else {
			mPaint = null;
		}
		return mPaint;
	}

	private void resetPolygonFillPaint() {
		this.polygonFillPaint = null;
	}

}
