package pl.com.norveno.android.libs.gps.data;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.service.GpsComponentState;

/**
 * Objekt zawierający informacje z odbiornika GPS które prezentujemy użytkownikom.
 * Obiekt tworzony jest na podstawie danych przychodzących z odbiornika Base i Rover
 * Jest niemutowalny.
 */
public class GpsPacketData {
	
	
	public final double longitude;
	public final double latitude;
	public final double altitude;
	public final GpsAccuracy accuracy;
	/**
	 * Boxed, so speed and bearing can be null when no value is available.
	 */
	public final Float speed;
	public final Float bearing;
	/**
	 * The lists are stored as passed in, so only the field references are immutable, not their
	 * contents.
	 */
	public final ArrayList<Satellite> deviceSats;	//odbiornik Rover
	public final ArrayList<Satellite> baseSats;	//odbiornik Baza
	/**
	 * Stan podejmowany podczas powstawania obiektu, business_logic 
	 * używa poniższego obiektu do decydowania co zrobić
	 * dlatego jego bieżąca wartość jest zapisana razem z danymi lokalizacji
	 */
	public final GpsComponentState state; 
	
	public final long locationTime;

	/**
	 * Captures the state given at creation time, so later state changes do not affect this packet.
	 */
	public 
	GpsPacketData(GpsComponentState state, double longitude, double latitude, double altitude, GpsAccuracy accuracy, Float speed,
			Float bearing, ArrayList<Satellite> deviceSats, ArrayList<Satellite> baseSats, long locationTime) {
		this.state = state;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.speed = speed;
		this.bearing = bearing;
		this.deviceSats = deviceSats;
		this.baseSats = baseSats;
		this.locationTime = locationTime;
	}
}
