/*
 * Lifecycle states of a map tool, each carrying a fixed numeric id.
 */
package pl.com.norveno.android.mapview.maptools;

public enum MapToolStatus {

	READY(0),
	EXECUTING(1),
	FINISHED(2);
	
	public final int id;
	
	MapToolStatus(int id) {
		this.id = id;
	}
}
