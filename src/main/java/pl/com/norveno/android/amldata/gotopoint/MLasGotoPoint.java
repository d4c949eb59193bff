/*
 * Holds one goto point row in public final fields: its id, description, creation time, point
 * geometry, visibility flag and an optional point number that may be null; every field is set once
 * by the constructor.
 */
package pl.com.norveno.android.amldata.gotopoint;

import com.vividsolutions.jts.geom.Point;

import java.util.Date;

public class MLasGotoPoint {

	public final Integer gotoPointId;
	public final String description;
	public final Date createTimestamp;
	public final Point geometry;
	public final boolean visible;
	public final Integer pointNumber;

	public MLasGotoPoint(Integer gotoPointId, String description,
			Date createTimestamp, Point geometry, boolean visible, Integer pointNumber) {
		super();
		this.gotoPointId = gotoPointId;
		this.description = description;
		this.createTimestamp = createTimestamp;
		this.geometry = geometry;
		this.visible = visible;
		this.pointNumber = pointNumber;
	}

}
