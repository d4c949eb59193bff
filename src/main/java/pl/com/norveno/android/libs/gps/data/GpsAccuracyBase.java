/*
 * Stores one immutable accuracy value for subclasses and shows it as plain decimal text by
 * default.
 */
package pl.com.norveno.android.libs.gps.data;

public abstract class GpsAccuracyBase implements GpsAccuracy {
	
	protected final double value;

	public GpsAccuracyBase(double value) {
		this.value = value;
	}
	
	public String getString() {
		return String.valueOf(value);
	}
	
}
