/*
 * Callback that receives each PLTIT point from a rangefinder connection.
 */
package pl.com.norveno.android.rangefinder;

import pl.com.norveno.android.libs.gps.nmea.PLTIT;

public interface OnRangefinderNewPoint {
	public void onRangefinderPoint(PLTIT point);
}
