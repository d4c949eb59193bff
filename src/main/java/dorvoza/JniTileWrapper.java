/*
 * Read-only pair of a tile id and its bitmap holder, the element type returned by
 * CacheDatabase.retrieveRows.
 */
package dorvoza;

import com.jni.bitmap_operations.JniBitmapHolder;

public class JniTileWrapper {
	private long tileId;
	private JniBitmapHolder holder;
	
	public long getTileId () {
		return tileId;
	}
	
	public JniBitmapHolder getHolder () {
		return holder;
	}
	
}
