/*
 * Keeps a style's stroke settings, starting from black, width 1, full opacity, a solid dash
 * pattern, butt caps and miter joins. Colour, cap and join arrive as strings and are turned into
 * Android values when set; the getters hand back the stored values.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class Stroke {

	private static final String defaultColor = "#000000";
	private static final float defaultWidth = 1.0f;
	private static final int defaultOpacity = 255;
	/**
	 * On 1, off 0 means a dash with no gap, so the default line is solid; fields take a clone, so
	 * the shared default is not changed through them.
	 */
	private static final float[] defaultStrokeDashArray = new float[] { 1, 0 };
	private static final Paint.Cap defaultStrokeCapType = Paint.Cap.BUTT;
	private static final Paint.Join defaultStrokeJoinType = Paint.Join.MITER;

	private Integer strokeColor;
	private float strokeWidth = defaultWidth;
	private float[] strokeDashArray = defaultStrokeDashArray.clone();
	private int strokeOpacity = defaultOpacity;
	private Paint.Cap strokeCapType = defaultStrokeCapType;
	private Paint.Join strokeJoinType = defaultStrokeJoinType;

	public Stroke()
	{
		this.setStrokeColor(defaultColor); 
	}

	public void setStrokeCapType(final String strokeCapType)  {
		// The name is upper-cased in the English locale before Paint.Cap.valueOf, so "round" maps
		// to ROUND; an unknown name throws IllegalArgumentException and null throws
		// NullPointerException, leaving the old cap.
		switch(Paint.Cap.valueOf(strokeCapType.toUpperCase(Locale.ENGLISH)))
		{
			case BUTT: this.strokeCapType = Paint.Cap.BUTT;break;
			case ROUND: this.strokeCapType = Paint.Cap.ROUND;break;
			case SQUARE: this.strokeCapType = Paint.Cap.SQUARE;break;
			default: break;
		}	
	}

	public Paint.Cap getStrokeCapType()
	{
		return strokeCapType;
	}

	public void setStrokeJoinType(final String strokeJoinType)
	{
		switch(Paint.Join.valueOf(strokeJoinType.toUpperCase(Locale.ENGLISH)))
		{
			case BEVEL: this.strokeJoinType = Paint.Join.BEVEL;break;
			case MITER: this.strokeJoinType = Paint.Join.MITER;break;
			case ROUND: this.strokeJoinType = Paint.Join.ROUND;break;
			default: break;
		}
	}

	public Paint.Join getStrokeJoinType()
	{
		return strokeJoinType;
	}

	public void setStrokeOpacity(final int strokeOpacity) {
		if (this.strokeOpacity != strokeOpacity) {
			this.strokeOpacity = strokeOpacity;
		}
	}
	
	public int getStrokeOpacity() {
		return strokeOpacity;
	}

	/**
	 * A null or empty string sets the colour to null, which makes PolygonSymbolizer build no
	 * stroke paint; otherwise Color.parseColor decides, throwing IllegalArgumentException on text
	 * it cannot read.
	 */
	public void setStrokeColor(final String strokeColorStr) {
		Integer integer = null;
		if (!StringUtils.isNullOrEmpty(strokeColorStr)) {
			integer = Color.parseColor(strokeColorStr);
		}
		if (!NumberUtils.equals(strokeColor, integer)) {
			strokeColor = integer;
		}
	}
	
	public Integer getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeWidth(final float strokeWidth) {
		if (this.strokeWidth != strokeWidth) {
			this.strokeWidth = strokeWidth;
		}
	}
	
	public float getStrokeWidth() {
		return strokeWidth;
	}

	/**
	 * Null restores the default pattern; any other array is copied, so later changes to the
	 * caller's array do not reach the stroke.
	 */
	public void setStrokeDashArray(final float[] strokeDashArray) {
		this.strokeDashArray = strokeDashArray == null ? defaultStrokeDashArray.clone() : strokeDashArray.clone();
	}
	
	public float[] getStrokeDashArray() {
		return strokeDashArray;
	}

}
