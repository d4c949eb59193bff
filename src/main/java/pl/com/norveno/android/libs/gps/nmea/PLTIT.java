/*
 * Mutable holder for one PLTIT sentence: a message plus distance, azimuth, inclination and slope,
 * each paired with a one-character unit. NmeaParser builds it with the no-argument constructor and
 * fills it through the setters in sentence order, so fields keep Java defaults until set.
 */
package pl.com.norveno.android.libs.gps.nmea;

public class PLTIT {
	
	/**
	 * Comma count checkSentenceLength requires: one after the command and one between each pair of
	 * the nine values.
	 */
	public final static int NUMBER_OF_SUBSTRINGS = 9;
	
	private String message;
	private double distance;
	private char distanceUnit;
	private double azimuth;
	private char azimuthUnit;
	private double inclination;
	private char inclinationUnit;
	private double slope;
	private char slopeUnit;
	
	public PLTIT(){
		
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Message: " + message + " , ");
		sb.append("Distance: " + distance + distanceUnit + " , ");
		sb.append("Azimuth: " + azimuth + azimuthUnit + " , ");
		sb.append("Inclination: " + inclination + inclinationUnit + " , ");
		sb.append("Slope: " + slope + slopeUnit);
		
		return sb.toString();
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public char getDistanceUnit() {
		return distanceUnit;
	}
	public void setDistanceUnit(char distanceUnit) {
		this.distanceUnit = distanceUnit;
	}
	public double getAzimuth() {
		return azimuth;
	}
	public void setAzimuth(double azimuth) {
		this.azimuth = azimuth;
	}
	public char getAzimuthUnit() {
		return azimuthUnit;
	}
	public void setAzimuthUnit(char azimuthUnit) {
		this.azimuthUnit = azimuthUnit;
	}
	public double getInclination() {
		return inclination;
	}
	public void setInclination(double inclination) {
		this.inclination = inclination;
	}
	public char getInclinationUnit() {
		return inclinationUnit;
	}
	public void setInclinationUnit(char inclinationUnit) {
		this.inclinationUnit = inclinationUnit;
	}
	public double getSlope() {
		return slope;
	}
	public void setSlope(double slope) {
		this.slope = slope;
	}
	public char getSlopeUnit() {
		return slopeUnit;
	}
	public void setSlopeUnit(char slopeUnit) {
		this.slopeUnit = slopeUnit;
	}
	
	
}
