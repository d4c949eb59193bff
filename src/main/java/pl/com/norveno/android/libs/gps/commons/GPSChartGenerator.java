/*
 * Declares an empty public class that has no fields or methods.
 */
package pl.com.norveno.android.libs.gps.commons;

public class GPSChartGenerator {
}
