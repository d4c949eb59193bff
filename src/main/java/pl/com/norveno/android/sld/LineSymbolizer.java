/*
 * Turns a Stroke into a cached Android Paint for drawing lines. The paint is rebuilt lazily after
 * the stroke is replaced.
 */
package pl.com.norveno.android.sld;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

public class LineSymbolizer extends BaseSymbolizer {
	
	private Stroke stroke;
	private Paint lineStrokePaint=null;
	
	public LineSymbolizer(String sldName, float minScale, float maxScale) {
		super(sldName, minScale, maxScale);
	}

	/**
	 * Clearing the cached paint makes the next getLineStrokePaint build from the new stroke. A
	 * paint given earlier through setStrokePaint is dropped too.
	 */
	public void setStroke(Stroke stroke) {
		resetLineStrokePaint();
		this.stroke = stroke;
	}

	public void setStrokePaint(Paint strokePaint) {
		this.lineStrokePaint = strokePaint;
	}
	
	public Paint getLineStrokePaint() {
		if(lineStrokePaint != null) {
			return lineStrokePaint;
		} else {
			lineStrokePaint = createLineStrokePaint();
			return lineStrokePaint;
		}
	}

	/**
	 * Returns null when the stroke has no color. Because the null is cached, creation is tried
	 * again on every call.
	 */
	private Paint createLineStrokePaint() {
		if (stroke.getStrokeColor()==null){
			return null;
		}else{
			Paint strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
	    	strokePaint.setColor(stroke.getStrokeColor());
	    	strokePaint.setStyle(Paint.Style.STROKE);
	    	strokePaint.setStrokeWidth(stroke.getStrokeWidth());
	    	strokePaint.setStrokeCap(stroke.getStrokeCapType());
	    	strokePaint.setStrokeJoin(stroke.getStrokeJoinType());
	    	DashPathEffect dpe = new DashPathEffect(stroke.getStrokeDashArray(), 0.f);
	    	strokePaint.setPathEffect(dpe);
	    	// Alpha is applied after setColor, which would otherwise overwrite it with the color's
	    	// own alpha.
	    	strokePaint.setAlpha(stroke.getStrokeOpacity());

	    	return strokePaint;
		}
		
	}

	private void resetLineStrokePaint() {
		lineStrokePaint = null;
	}
    	
}
