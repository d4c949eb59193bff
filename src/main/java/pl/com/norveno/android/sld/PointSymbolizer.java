/*
 * Keeps the settings for drawing a point symbol and lazily builds two cached paints from them. The
 * point paint serves shape marks, and the font paint serves glyph marks drawn with a TrueType font
 * found through MetaDatabase. Setters that change color, size or border width clear the matching
 * cached paint, so the next getter rebuilds it. Sizes given with DisplayMetrics are converted from
 * dp to pixels first.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;

import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class PointSymbolizer extends BaseSymbolizer {

	public enum Marks { CIRCLE_WITH_FILL, CIRCLE_WITHOUT_FILL, SQUARE, FONT, LABEL, GRAPHICS }
	private static final String TTF_EXTENSION = ".ttf";
	private static final String TAG=PointSymbolizer.class.getSimpleName();
	/**
	 * Opaque black, used when no color string is given.
	 */
	private static final int defaultPointColor = Color.parseColor("#FF000000");
	private static final int defaultOpacity=255;
	private float pointSize;
	private float pointFontSize;
	private Marks pointStyle;
  	private Typeface signTypeface = null;
  	private String pointFontName = null;
  	private String pointFontFilePath = null;
	private int pointOpacity=defaultOpacity;
	private String pointGraphicsFilePath=null;
	private int pointColor=PointSymbolizer.defaultPointColor;
	private Paint fontPaint = null;
	private Paint pointPaint = null;
	private float marksBorderWidth;
	private int pointFontNumber;
	
	public PointSymbolizer(String sldName, float minScale, float maxScale) {
		super(sldName, minScale, maxScale);
	}

	public String getPointGraphicsFilePath(){	
		return pointGraphicsFilePath;
	}
	
	/**
	 * Neither cached paint is cleared here, so only paints built afterwards get the new opacity.
	 */
	public void setPointOpacity(int pointOpacity){
		if (this.pointOpacity != pointOpacity){
			this.pointOpacity=pointOpacity;
		}
	}
	
	public int getPointOpacity(){
		return pointOpacity;
	}	
	
	public void setMarksBorderWidth(float marksBorderWidth, DisplayMetrics displayMetrics) {
		float dipSize = calculateDipSize(marksBorderWidth, displayMetrics);
		if ( this.marksBorderWidth != dipSize ) {
			this.marksBorderWidth = dipSize;
			resetPointPaint();
		}
	}
	
	public void setPointGraphicsFileName(String fileName){	
	}
	
	public void setPointSize(float pointSize,  DisplayMetrics displayMetrics) {
		float dipSize = calculateDipSize(pointSize, displayMetrics);
		if ( this.pointSize != dipSize ) {
			this.pointSize = dipSize;
			resetPointPaint();
		}
	}

	/**
	 * TypedValue scales dp by the display density, so 4 at density 2.0 gives 8 px. Without metrics
	 * the value is used as is.
	 */
	private float calculateDipSize(float size, DisplayMetrics displayMetrics) {
		if(displayMetrics != null) {
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, displayMetrics);
		} else {
			return size;
		}
	}

	public Marks getPointStyle() {
		return pointStyle;
	}
	
	/**
	 * The cached point paint is not cleared here, so a style change reaches only a paint built
	 * afterwards.
	 */
	public void setPointStyle(Marks pointStyle) {
		if ( this.pointStyle != pointStyle) {
			this.pointStyle = pointStyle;
		}
	}
	
	/**
	 * The name is stored as given, while the lookup uses the name with .ttf added. A missing file
	 * throws and leaves the previous font in place.
	 */
	public void setPointFontName(String pointFontName){
		if (!StringUtils.equals(this.pointFontName, pointFontName)){
			String fileName = pointFontName;
			if (! fileName.endsWith(TTF_EXTENSION)){ // append the extension when the name lacks it
				fileName+=TTF_EXTENSION;
			}
			File fontFile = MetaDatabase.getInstance().getFontFile(fileName);
			if (fontFile.exists()){
				this.pointFontName=pointFontName;
				pointFontFilePath = fontFile.getPath();
				resetFontPaint();
			}else{
				throw new IllegalStateException("Font files doesn't exist: " + fontFile.getPath() );
			}
		}
	}

	/**
	 * Created from the font path on first use and then reused for the life of this object.
	 */
	private Typeface getSignTypeface(){
    	if (signTypeface==null){
    		signTypeface = Typeface.createFromFile(pointFontFilePath);
    	}
		return signTypeface;
    }
	
	public int getPointFontNumber() {
		return pointFontNumber;
	}

	public void setPointFontNumber(int pointFontNumber) {
		if (this.pointFontNumber != pointFontNumber){
			this.pointFontNumber = pointFontNumber;
		}
	}

	public void setPointColor(String pointColorStr){
		int newColor;
		if (StringUtils.isNullOrEmpty(pointColorStr)){
			newColor = PointSymbolizer.defaultPointColor;
		}else{
			newColor = Color.parseColor(pointColorStr);
		}
		if (this.pointColor != newColor ){
			this.pointColor = newColor;
			resetPointPaint();
			resetFontPaint();
		}
		
	}
	
	/**
	 * The stored size is twice the argument, so 10 becomes 20. The check compares the argument
	 * with the doubled value, so passing 10 again still clears the font paint.
	 */
	public void setPointFontSize(float pointFontSize){
		if (this.pointFontSize != pointFontSize){
			this.pointFontSize = (2 * pointFontSize);
			resetFontPaint();
		}
	}

	public float getPointSize() {
		return pointSize;
	}

	public Paint getPointPaint() {
		if(pointPaint != null) {
			return pointPaint;
		} else {
			pointPaint = createPointPaint();
			return pointPaint;
		}
	}

	/**
	 * The point style must be set before the first call, because a null style throws here. Only
	 * CIRCLE_WITHOUT_FILL is drawn as an outline of marksBorderWidth; every other style is filled.
	 */
	private Paint createPointPaint() {
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(pointColor);
		mPaint.setAlpha(pointOpacity);
		mPaint.setTextSize(pointSize);
		
		if(pointStyle.equals(Marks.CIRCLE_WITHOUT_FILL)) {
			mPaint.setStrokeWidth(marksBorderWidth);
			mPaint.setStyle(Paint.Style.STROKE);
		} else {
			mPaint.setStyle(Paint.Style.FILL);
		}
		
		return mPaint;
	}

	private void resetPointPaint() {
		pointPaint = null;
	}
	
	public Paint getFontPaint() {
		if(fontPaint != null) {
			return fontPaint;
		} else {
			fontPaint = createFontPaint();
			return fontPaint;
		}
	}
	
	/**
	 * Returns null until a positive font size is set. If the typeface cannot be loaded, the error
	 * is logged and the paint keeps the default typeface.
	 */
	private Paint createFontPaint() {
		if (pointFontSize > 0.0f){
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			try {
				paint.setTypeface(getSignTypeface());
			} catch (Exception e) {
				Log.e(TAG, String.format("Problem with typeface [%s]: %s", pointFontName, e.getMessage()) );
			}
			paint.setColor(pointColor);
			paint.setAlpha(pointOpacity);
			paint.setTextSize(pointFontSize);
			return paint;
		}else{
			return null;
		}
	}
	
	private void resetFontPaint() {
		fontPaint = null;
	}

}
