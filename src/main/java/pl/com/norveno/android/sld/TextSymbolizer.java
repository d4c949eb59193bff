/*
 * Holds a text rule's label settings and builds two cached Android Paints from them: one for the
 * label text and one for its halo. Setters that change colour, opacity, halo radius or the
 * typeface drop the affected cached Paint, so the next getter call rebuilds it. Font style and
 * weight are combined into one Typeface before any Paint uses it. The label paint is always built,
 * while the halo paint exists only when the halo radius is above zero.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class TextSymbolizer extends BaseSymbolizer {

	/**
	 * Defaults: a space-around of -1, black text and halo at full opacity, no halo, and an anchor
	 * point of 0, 0.
	 */
	private static final int defaultLabelSpaceAround = -1;
	private static final int defaultLabelColor = Color.BLACK;
	private static final int defaultLabelOpacity = 255;
	private static final float defaultLabelHaloRadius = 0f;
	private static final float defaultLabelStrokeWidth = 1;
	private static final float defaultLabelAnchorPoint = 0f;

	private boolean LabelGrouping = false;
	private String LabelFontStyle;
	private float LabelAnchorPointX = defaultLabelAnchorPoint;
	private float LabelAnchorPointY = defaultLabelAnchorPoint;
	private float LabelHaloRadius = defaultLabelHaloRadius;
	private int LabelHaloColor = Color.BLACK;
	private int LabelHaloFillOpacity = defaultLabelOpacity;
	private int LabelColor = defaultLabelColor;
	
	private Typeface LabelFontTypeface = Typeface.DEFAULT;
	
	private float labelFontSize;
	
	private String LabelFontWeight;
	
	private LabelContent labelContent;
	
	private float labelSpaceAround = defaultLabelSpaceAround;

	private Paint labelPaint = null;
	private Paint labelHaloPaint = null;

	public TextSymbolizer(String sldName, float minScale, float maxScale) {
		super(sldName, minScale, maxScale);
	}

	public boolean isLabelGrouping() {
		return LabelGrouping;
	}
	
	public LabelContent getLabelContent() {
    	return labelContent;
    }
	
	public float getLabelHaloRadius() {
	    return LabelHaloRadius;
    }


	public void setLabelContent(LabelContent labelContent) {
    	this.labelContent = labelContent;
    }

	public void setLabelGrouping(boolean labelGrouping) {
		LabelGrouping = labelGrouping;
	}

	public void setLabelFontStyle(String labelFontStyle) {
		LabelFontStyle = labelFontStyle;
		updateLabelFontTypeface();
	}
	
	public void setLabelFontSize(float labelFontSize)
	{
		if(this.labelFontSize!=labelFontSize)
		{
			this.labelFontSize = labelFontSize;
			updateLabelFontTypeface();
		}
	}
	
	public float getLabelSpaceAround() {
	    return labelSpaceAround;
    }

	public void setLabelSpaceAround(float labelSpaceAround) {
    	this.labelSpaceAround = labelSpaceAround;
    }

	public void setLabelFontWeight(String labelFontWeight) {
		if (!StringUtils.equals(LabelFontWeight, labelFontWeight)) {
			LabelFontWeight = labelFontWeight;
			updateLabelFontTypeface();
		}
	}

	public void setLabelAnchorPointX(String labelAnchorPointX) {
		// Float.valueOf throws NumberFormatException for text that is not a number and
		// NullPointerException for null.
		LabelAnchorPointX = Float.valueOf(labelAnchorPointX);
	}

	public void setLabelAnchorPointY(String labelAnchorPointY) {
		LabelAnchorPointY = Float.valueOf(labelAnchorPointY);
	}
	
	public float getLabelAnchorPointX() {
	    return LabelAnchorPointX;
    }

	public float getLabelAnchorPointY() {
	    return LabelAnchorPointY;
    }

	public void setLabelHaloRadius(float labelHaloRadius) {
		float newRadius = labelHaloRadius;
		// Only a changed radius drops the cached halo paint; a radius of 0 or less later makes
		// getLabelHaloPaint return null.
		if (!NumberUtils.equals(Float.valueOf(LabelHaloRadius), Float.valueOf(newRadius))) {
			LabelHaloRadius = newRadius;
			resetLabelHaloPaint();
		}
	}

	public void setLabelHaloFill(String labelHaloFill) {
		// A null or empty colour falls back to black; otherwise Color.parseColor reads it.
		int i = StringUtils.isNullOrEmpty(labelHaloFill) ? Color.BLACK : Color.parseColor(labelHaloFill);
		if (LabelHaloColor != i) {
			LabelHaloColor = i;
			resetLabelHaloPaint();
		}
	}

	public void setLabelHaloFillOpacity(float labelHaloFillOpacity) {
		// Opacity comes in the 0 to 1 range and is scaled to Paint's 0 to 255 alpha; for example,
		// 0.5 becomes round(127.5) = 128.
		int i = Math.round(255.0f * labelHaloFillOpacity);
		if (LabelHaloFillOpacity != i) {
			LabelHaloFillOpacity = i;
			resetLabelHaloPaint();
		}
	}

	public void setLabelFillColor(String labelFillColor) {
		int i = StringUtils.isNullOrEmpty(labelFillColor) ? defaultLabelColor : Color.parseColor(labelFillColor);
		if (LabelColor != i) {
			LabelColor = i;
			resetLabelPaint();
		}
	}
	
	private void updateLabelFontTypeface() {
    		// Style and weight match only the exact lower-case words "italic" and "bold". Both
    		// together give BOLD_ITALIC, either alone gives ITALIC or BOLD, and anything else
    		// keeps the default typeface.
    		Typeface signFont = Typeface.DEFAULT;

             if (LabelFontStyle != null && LabelFontStyle.equals("italic")
                            && LabelFontWeight != null && LabelFontWeight.equals("bold")) {
                    signFont = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
             } else if (LabelFontStyle != null && LabelFontStyle.equals("italic")) {
                    signFont = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
             } else if (LabelFontWeight != null && LabelFontWeight.equals("bold")) {
                    signFont = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
             }
             // Both cached paints carry the typeface, so both are dropped when it changes.
             if (!LabelFontTypeface.equals(signFont)) {
                    LabelFontTypeface = signFont;
                    resetLabelHaloPaint();
                    resetLabelPaint();
             }
	}

	/**
	 * While the halo radius is 0 or less the result is null and is rebuilt on every call, as the
	 * cache treats null as not built.
	 */
	public Paint getLabelHaloPaint() {
		if (this.labelHaloPaint != null) {
			return this.labelHaloPaint;
		} else {
			this.labelHaloPaint = createLabelHaloPaint();
			return this.labelHaloPaint;
		}
	}

	private Paint createLabelHaloPaint() {
		Paint mPaint;
		if (LabelHaloRadius <= 0) {
			mPaint = null;
		} else {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(LabelHaloColor);
			mPaint.setTextSize(labelFontSize);
			// The halo radius is used as the width of the stroke drawn around each glyph outline,
			// and the glyph is filled as well.
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setStrokeWidth(LabelHaloRadius);
			// Alpha comes after setColor, which would otherwise reset it from the colour.
			mPaint.setAlpha(LabelHaloFillOpacity);
			mPaint.setTypeface(LabelFontTypeface);
		}
		return mPaint;
	}

	private void resetLabelHaloPaint() {
		this.labelHaloPaint = null;
	}

	public Paint getLabelPaint() {
		if (this.labelPaint != null) {
			return this.labelPaint;
		} else {
			this.labelPaint = createLabelPaint();
			return this.labelPaint;
		}
	}

	private Paint createLabelPaint() {
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(LabelColor);
		mPaint.setTextSize(labelFontSize);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// A stroke of width 1 on top of the fill slightly thickens the glyphs.
		mPaint.setStrokeWidth(defaultLabelStrokeWidth);
		mPaint.setTypeface(LabelFontTypeface);
		return mPaint;
	}

	private void resetLabelPaint() {
		this.labelPaint = null;
	}

}
