/*
 * Renders one square pattern tile for a polygon fill from a PolygonFillDataSet. generateFillBitmap
 * sizes the bitmap from the data set and paints the background in prepareCanvas. drawMarkOnCanvas
 * then picks one drawing routine by mark type. Each routine draws with a fresh stroke paint from
 * the data set and scales its geometry to the canvas, so a mark fits any tile size. Diagonal marks
 * also draw the neighbouring tiles' segments that cross the corners, so repeated tiles join
 * without gaps.
 */
package pl.com.norveno.android.sld;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public class BitmapFillFactory {
	
	private static final String TAG=BitmapFillFactory.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	public BitmapFillFactory(){
		
	}
	
	/**
	 * The data set must carry a mark type and a stroke color before this runs, because drawing
	 * asks it for a paint built from that color.
	 */
	public Bitmap generateFillBitmap(PolygonFillDataSet fillData){
		// Width and height both come from getMarkSize, which rounds the stored size up to a whole
		// pixel and grows it until it divides the 256 px tile evenly; a size above 256 is kept.
		Bitmap bmp = Bitmap.createBitmap( (int)fillData.getMarkSize(), (int)fillData.getMarkSize(),Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bmp );
		prepareCanvas(canvas, fillData);
		drawMarkOnCanvas(fillData, canvas);
		return bmp;
	}

	private void drawMarkOnCanvas(PolygonFillDataSet fillData, Canvas canvas) {
		// The mark type is matched against ShapeSymbols names regardless of case. A name not found
		// there makes valueOf throw IllegalArgumentException.
		switch( ShapeSymbols.valueOf( fillData.getMarkType().toUpperCase(Locale.ENGLISH) ) ) {
			case BACKSLASH:
				drawBackslashMarkOnCanvas(canvas, fillData);
				break;
			case SLASH:
				drawSlashMarkOnCanvas(canvas, fillData);
				break;
			case VERTLINE:
				drawVertlineMarkOnCanvas(canvas, fillData);
				break;
			case HORLINE:
				drawHorlineMarkOnCanvas(canvas, fillData);
				break;
			case DOT:
				drawDotMarkOnCanvas(canvas, fillData);
				break;
			case PLUS:
				drawPlusMarkOnCanvas(canvas, fillData);
				break;
			case TIMES:
				drawTimesMarkOnCanvas(canvas, fillData);
				break;	
			case OARROW:
				drawOarrowOnCanvas(canvas, fillData);
				break;
			case CARROW:
				drawCarrowOnCanvas(canvas, fillData);
				break;
		}
	}
	
	/**
	 * Fills the whole tile with the background color, or with full transparency when none is set,
	 * so it shows between the marks.
	 */
	private void prepareCanvas(Canvas canvas, PolygonFillDataSet fillData) {
		if (fillData.getBitmapFillColor()!=null){
			canvas.drawColor(fillData.getBitmapFillColor());
		}else{
			canvas.drawColor(android.graphics.Color.TRANSPARENT);
		}
	}

	/**
	 * Draws the open arrow first, then closes it with a line on the left edge.
	 */
	private void drawCarrowOnCanvas(Canvas canvas, PolygonFillDataSet fillData) {
		canvas.drawLine(0, 0, 0, canvas.getHeight(), fillData.getMarkStrokePaint());
		
		drawOarrowOnCanvas(canvas, fillData);
	}

	/**
	 * Two lines run from the left corners and meet at the right-edge midpoint; on a 16 px tile
	 * they are (0,0)-(16,8) and (0,16)-(16,8). Height/2 is integer division, so on a 15 px tile
	 * they meet at y=7.
	 */
	private void drawOarrowOnCanvas(Canvas canvas, PolygonFillDataSet fillData) {
		canvas.drawLine(0, 0, canvas.getWidth(), canvas.getHeight()/2, fillData.getMarkStrokePaint());
		
		canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(), canvas.getHeight()/2, fillData.getMarkStrokePaint());
	}

	private void drawTimesMarkOnCanvas(Canvas canvas, PolygonFillDataSet fillData) {
		drawBackslashMarkOnCanvas(canvas, fillData);
		drawSlashMarkOnCanvas(canvas, fillData);
	}


	private void drawPlusMarkOnCanvas(Canvas canvas, PolygonFillDataSet fillData) {
		canvas.drawLine(0, canvas.getHeight()/2, 
				canvas.getWidth(), canvas.getHeight()/2, fillData.getMarkStrokePaint());
		canvas.drawLine(canvas.getWidth()/2, 0, canvas.getWidth()/2, 
		canvas.getHeight(), fillData.getMarkStrokePaint());
	}


	/**
	 * The radius is half the stroke width, so the dot's diameter equals the stroke width and it
	 * sits at the tile centre.
	 */
	private void drawDotMarkOnCanvas(Canvas canvas, PolygonFillDataSet fillData) {
		canvas.drawCircle(canvas.getWidth()/2, 
				canvas.getHeight()/2, 
				fillData.getMarkStrokeWidth()/2, fillData.getMarkStrokePaint());
	}


	private void drawVertlineMarkOnCanvas(Canvas canvas, PolygonFillDataSet fillData) {
		canvas.drawLine(canvas.getWidth()/2, 0, 
				canvas.getWidth()/2, canvas.getHeight(), fillData.getMarkStrokePaint());
	}

	private void drawHorlineMarkOnCanvas(Canvas canvas, PolygonFillDataSet fillData) {
		canvas.drawLine(0, canvas.getHeight()/2, canvas.getWidth(), canvas.getHeight()/2, fillData.getMarkStrokePaint());
	}

	/**
	 * Besides the main diagonal, the two extra lines have the same slope shifted by one tile.
	 * Inside the canvas they pass through the bottom-left and top-right corners, painting the
	 * parts of thick strokes that neighbouring tiles would otherwise cut off.
	 */
	private void drawBackslashMarkOnCanvas(Canvas canvas, PolygonFillDataSet fillData) {
		canvas.drawLine(0, 0, canvas.getWidth(), canvas.getHeight(), fillData.getMarkStrokePaint());
		canvas.drawLine(-canvas.getWidth(), 0, canvas.getWidth(), canvas.getHeight()*2, fillData.getMarkStrokePaint());
		canvas.drawLine(0, -canvas.getHeight(), canvas.getWidth()*2, canvas.getHeight(), fillData.getMarkStrokePaint());
	}
	
	/**
	 * Mirror of the backslash case: the anti-diagonal plus two copies shifted by one tile, which
	 * cross the top-left and bottom-right corners.
	 */
	private void drawSlashMarkOnCanvas(Canvas canvas, PolygonFillDataSet fillData) {
		canvas.drawLine(canvas.getWidth(), 0, 0, canvas.getHeight(), fillData.getMarkStrokePaint());
		canvas.drawLine(canvas.getWidth(), -canvas.getHeight(), -canvas.getWidth(), canvas.getHeight(), fillData.getMarkStrokePaint());
		canvas.drawLine(canvas.getWidth()*2, 0, 0, canvas.getHeight()*2, fillData.getMarkStrokePaint());
	}
	
	/**
	 * Writes the bitmap as a PNG beside the cache directory; for name fill, width 2 and stroke 3
	 * the file is fill_w2_s3.png. Errors are printed, and the stream is closed in finally whether
	 * or not compress succeeded.
	 */
	private void saveToFile(Bitmap bmp, String name, String stroke, String width) {
		FileOutputStream out = null;
		try {
		    File bitmapTestDir = new File(AppProperties.getInstance().getCachePath());
		    File f = new File(bitmapTestDir.getParent(), name+"_w"+width+"_s"+stroke+".png");
		    out = new FileOutputStream(f);
		    bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		       try{
		           if (out != null) {
		               out.close();
		           }
		       } catch(IOException e) {
		    	   Log.e(TAG, e.toString());
		           e.printStackTrace();
		       }
		}
	}
}
