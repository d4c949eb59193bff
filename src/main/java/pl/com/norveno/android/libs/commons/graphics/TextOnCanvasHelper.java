package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helper class with for working with text strings on canvas objects.
 * 
 */
public final class TextOnCanvasHelper {

//------------------------------------------------------------------------------------------------/
// PUBLIC METHODS
//------------------------------------------------------------------------------------------------/
	
	/**
	 * Calculates bounding box of single-lined block or multi-lined text.
	 * @param label 	An object with text data.
	 * @param paint 	A set of attributes for text.
	 * @return Dimension of bounding box for about-to-draw multi-lined text.
	 */
	public static Rect calculateBoundsOfLabel(String label, Paint paint) {
		Rect bounds = new Rect();
		String[] lines = label.split("\n");
		Rect bound = new Rect();
		// "lj" covers both an ascender and a descender, so its height serves as the height of one
		// full line.
		paint.getTextBounds("lj", 0, 2, bound);
		float lineSep = bound.height()*0.2f;
		Rect singleBoud = new Rect();
		for (int i = 0; i < lines.length; i++) {
			paint.getTextBounds(lines[i], 0, lines[i].length(), singleBoud);
			bounds.union(singleBoud);
			// Every line after the first grows the box upward by that line's height plus 20%
			// spacing, because drawing stacks lines upward from the baseline.
			if (i != 0) {
				int topOffset = (int) ((float)singleBoud.height() + lineSep);
				bounds = new Rect(bounds.left, bounds.top - topOffset, bounds.right, bounds.bottom);
			}
		}		
		return bounds;
	}
	
	/**
	 * Draw either single-lined block or multi-lined text.
	 * @param canvas	The Canvas object where will be draw a text.
	 * @param labelText An object with text data.
	 * @param x			The X-coordinate of the point where draw a text. 
	 * @param y			The Y-coordinate of the point where draw a text (lower point of text). 
	 * @param centerHorizontally If true draw align center.
	 * @param paint		A set of attributes for text.
	 */
	public static void drawMultilineText(Canvas canvas, String labelText, float x, float y, boolean centerHorizontally, Paint paint) {
		// Split label text into lines, reversed so they are drawn bottom-up
		String[] lines = labelText.split("\n");
		// Arrays.asList writes through to the array, so the reverse already changes lines. Index 0
		// is then the last text line, which is drawn at y.
		if (lines.length != 1){
			List<String> external = Arrays.asList(lines);
			Collections.reverse(external);
			lines = external.toArray(new String[external.size()]);
		}
		// Measure reference line height
		Rect fullbound = new Rect();
		paint.getTextBounds("lj",0,2,fullbound);
		// Prepare temporary data
		float lineSep = fullbound.height()*0.2f;
		float[] linesX = new float[lines.length];
		float[] linesY = new float[lines.length];
		int maxWidth = 0;
		for (int n = 0; n < linesY.length; n++) {
			int actWidth = (int)paint.measureText(lines[n]);
			if (actWidth > maxWidth)
				maxWidth = actWidth;
			// Each line sits one reference line height above the previous one.
			linesY[n] = y - (fullbound.height() * n);
			if (linesY.length > 1)
				linesY[n] -= lineSep;
		}
		if (linesY.length == 1) {
			// A single line has no spacing applied and sits exactly on y.
			linesY[0] = y;
		}
		
		for (int i = 0; i < lines.length; i++) {
			if (centerHorizontally){
				// Centring is measured against the widest line, starting from x, not centred on x.
				linesX[i] = maxWidth/2.0f - paint.measureText(lines[i])/2.0f;
			}
			canvas.drawText(lines[i], x + linesX[i], linesY[i], paint);
			// A separator line is drawn between lines, lineSep below each upper line's baseline.
			if (i > 0)
				canvas.drawLine(x, linesY[i] + lineSep, x + maxWidth, linesY[i] + lineSep, paint);
		}		
	}
}
