/*
 * Carries one fill pattern's mark type, stroke color and width, background color and tile size. It
 * hands BitmapFillFactory a stroke paint and a tile-aligned size.
 */
package pl.com.norveno.android.sld;

import android.graphics.Paint;

public class PolygonFillDataSet {

	private String markType;
	private Integer markStrokeColor;
	private float markStrokeWidth;
	private Integer bitmapFillColor;
	private float bitmapSize;
	
	
	public String getMarkType() {
		return markType;
	}
	public void setMarkType(String markType) {
		this.markType = markType;
	}
	public Integer getMarkStrokeColor() {
		return markStrokeColor;
	}
	public Integer getBitmapFillColor() {
		return bitmapFillColor;
	}
	public void setBitmapFillColor(Integer bitmapFillColor) {
		this.bitmapFillColor = bitmapFillColor;
	}
	public void setMarkStrokeColor(Integer markStrokeColor) {
		this.markStrokeColor = markStrokeColor;
	}
	public float getMarkStrokeWidth() {
		return markStrokeWidth;
	}
	public void setMarkStrokeWidth(float markStrokeWidth) {
		this.markStrokeWidth = markStrokeWidth;
	}
	
	public void setMarkSize(float markSize) {
		this.bitmapSize = markSize;
	}
	
	// Grows the size until it divides the 256 px tile evenly; sizes above the tile are kept
	public float getMarkSize() {
		int tileSize = 256;
		// Float remainder: 256 % 20 gives 16, so the size is rounded up and stepped to 32, and
		// 10.5 becomes 11 and then 16. A size of 0 gives NaN and ends at 1. The adjusted size is
		// written back to the field.
		if(tileSize % bitmapSize == 0) {
			return bitmapSize;
		}else{
			bitmapSize = (float) Math.ceil(bitmapSize);
			while(bitmapSize < tileSize && tileSize % bitmapSize != 0) {
				bitmapSize++;
			}
			return bitmapSize;
		}
	}
	
	/**
	 * Builds a new paint on each call. The stroke color must be set, since unboxing a null color
	 * throws.
	 */
	public Paint getMarkStrokePaint(){
    	Paint strokePaint = new Paint();
    	strokePaint.setAntiAlias(false);
    	strokePaint.setColor(markStrokeColor);
    	strokePaint.setStrokeWidth(markStrokeWidth);
    	return strokePaint;
	}
	
}
