/*
 * Holds one map label: its text, the JTS coordinate where it sits, and a style index. All three
 * are final fields, set once in the constructor.
 */
package pl.com.norveno.android.drawing;

import com.vividsolutions.jts.geom.Coordinate;

public class AMLLabelData {

	public final String text;
	public final Coordinate coordinate;
	public final int styleIndex;
	public AMLLabelData(String text, Coordinate coord,int styleIndex){
		this.text = text;
	    this.coordinate = coord;
	    this.styleIndex = styleIndex;
	}
	
}
