/*
 * Collects polygon fill settings and supplies the pattern bitmap for them. The bitmap is either
 * loaded from a named file through MetaDatabase or, when a mark was set, rendered once by
 * BitmapFillFactory. In that case it is drawn from a PolygonFillDataSet that this object fills
 * with the current size and fill color.
 */
package pl.com.norveno.android.sld;

import android.graphics.Bitmap;
import android.graphics.Color;

import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class Fill {
	
	private static final int defaultOpacity=255;
	private Integer fillColor;
	private int fillOpacity=defaultOpacity;
	private Bitmap graphicsFillBitmap;
	private String graphicsFillFileName;
	private float graphicsFillSize;
	private PolygonFillDataSet fillDataSet=null;
	
	public Fill(){

	}
	
	/**
	 * Replaces any earlier data set, so stroke color and width must be set after this call. Called
	 * before it, their setters fail on a null data set.
	 */
	public void setFillMark(String fillMark) {
		fillDataSet = new PolygonFillDataSet();
		fillDataSet.setMarkType(fillMark);
	}
	
	public void setFillMarkStrokeColor(String fillMarkStrokeColor) {
		Integer color;
		if (StringUtils.isNullOrEmpty(fillMarkStrokeColor)){
			color = null;
		}else{
			color = Color.parseColor(fillMarkStrokeColor);
		}
		if (!NumberUtils.equals(fillDataSet.getMarkStrokeColor(), color)){
			fillDataSet.setMarkStrokeColor(color);
		}
	}
	
	public void setFillMarkStrokeWidth(float fillMarkStrokeWidth) {
		if (fillDataSet.getMarkStrokeWidth()!=fillMarkStrokeWidth){
			fillDataSet.setMarkStrokeWidth(fillMarkStrokeWidth);
		}
	}
	
	/**
	 * The bitmap is reloaded from MetaDatabase only when the file name changes.
	 */
	public void setGraphicsFillHref(String fileName) {
		if (!StringUtils.equals(graphicsFillFileName, fileName)){
			graphicsFillBitmap = MetaDatabase.getInstance().getPolygonGraphicsFillBitmap(fileName);
			graphicsFillFileName = fileName;
		}
	}

	public Bitmap getGraphicsFillBitmap() {
		// Rendered only when a mark exists and no bitmap is held yet. The result is kept, so later
		// size or color changes do not alter it.
		if (fillDataSet!=null && graphicsFillBitmap==null){
			BitmapFillFactory graphicFillFactory = new BitmapFillFactory();
			graphicsFillBitmap = graphicFillFactory.generateFillBitmap(getPolygonFillDataSet());
		}
		return graphicsFillBitmap;
	}

	private PolygonFillDataSet getPolygonFillDataSet() {
		fillDataSet.setMarkSize(graphicsFillSize);
		// The fill color is copied only while the data set has none, so the first color handed
		// over stays.
		if (fillDataSet.getBitmapFillColor() == null) {
			fillDataSet.setBitmapFillColor(fillColor);
			return fillDataSet;
		} else {
			return fillDataSet;
		}
	}
	
	public void setGraphicsFillSize(float polygonGraphicsFillSize) {
		graphicsFillSize =  polygonGraphicsFillSize ;
	}
	
	public float getGraphicsFillSize() {
		return graphicsFillSize;
	}

	public void setFillColor(String fillColorStr){
		Integer color;
		if (StringUtils.isNullOrEmpty(fillColorStr)){
			color = null;
		}else{
			color = Color.parseColor(fillColorStr);
		}
		if (!NumberUtils.equals(this.fillColor, color)){
			this.fillColor = color;
		}
	}
	
	public Integer getFillColor(){
		return fillColor;
	}
	
	public void setFillOpacity(int fillOpacity){
		if (this.fillOpacity != fillOpacity){
			this.fillOpacity=fillOpacity;
		}
	}
	
	public int getFillOpacity(){
		return fillOpacity;
	}
}
