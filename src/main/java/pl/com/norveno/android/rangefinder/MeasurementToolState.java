/*
 * States of a rangefinder connection that are reported to listeners.
 */
package pl.com.norveno.android.rangefinder;

public enum MeasurementToolState {
	BLUETOOTH_OFF,
	CONNECTED,
	DISCONNECTED,
	CAN_NOT_CONNECT,
	CONNECTING,
	NOT_CONFIGURED,
}
