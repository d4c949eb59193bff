/*
 * Forwards tile cache operations to the native cache_db library, with tile coordinates passed as
 * long arrays and image data as bytes, Bitmaps or native bitmap holders. open must come before the
 * other calls, and it switches the journal to WAL right after the native open succeeds. Bitmaps
 * are checked in Java before they reach native code, and close is also reached from finalize when
 * the object is collected. The dbHandle field is never read or written in Java.
 */
package dorvoza;

import android.graphics.Bitmap;

import com.jni.bitmap_operations.JniBitmapHolder;

public class CacheDatabase {

	private long dbHandle;
	
	static {
		try {
			// Rethrowing the UnsatisfiedLinkError makes class initialization fail when the library
			// cannot be loaded, so no instance exists without its native side.
			System.loadLibrary("cache_db");
		} catch (UnsatisfiedLinkError e) {
			throw e;
		}
	}


	protected void open (String filepath) throws Exception {
		
		_open(filepath);
		// activate WAL mode
		execSQL("PRAGMA journal_mode = WAL;");
	}
	
	
	public void close () {
		_close();
	}
	
	
	protected boolean isTileInDb (String query, long[] xyz) throws Exception {
		
		// A native result of 0 maps to true, and any other value maps to false.
		return (_isTileInDb(query, xyz) == 0) ? true:false; 
		
	}
	
	
	protected void storeRow (String insertquery, byte[] image, long[] xyz) throws Exception {
	
		_storeRowBytes(insertquery, image, xyz);
	}
	
	
	protected void storeBitmapHolder (String insertquery, JniBitmapHolder bitmapholder, long[] xyz) throws Exception {
		_storeBitmapHolder(insertquery, bitmapholder, xyz);
	}

	
	protected void storeRow (String insertquery, Bitmap image, long[] xyz, int size) throws Exception {
		
		// A null bitmap skips the check and goes to native code unchanged. Otherwise, with size
		// 256, only a 256x256 ARGB_8888 bitmap passes, and a 256x128 or RGB_565 bitmap throws.
		if (image !=null && (image.getWidth() != size || image.getHeight() != size || !Bitmap.Config.ARGB_8888.equals(image.getConfig())))
			throw new Exception ("Invalid bitmap format");			
	
		_storeRow(insertquery, image, xyz);
	}
	
	
	protected JniBitmapHolder retrieveRow (String selectquery, long[] xyz, int size) throws Exception {

		return _retrieveRow(selectquery, xyz, size);
	}
	
	
	protected native JniTileWrapper[] retrieveRows (String selectquery, String query2, long[] xyz, int size) throws Exception;
	
	
	protected native void _clearCache(String query, long[] xyz);
	
	
	protected native int countRows (String selectquery, long[] xyz) throws Exception;
	
	protected native double doubleResultQuery (String query) throws Exception;
	
	protected native void execSQL (String query) throws Exception;
	
	//native interface
	private native void cleanup ();
		
	private native void _open (String filepath) throws Exception;
	private native void _close ();
	private native int _isTileInDb(String query, long[] xyz) throws Exception;
	private native void _storeRowBytes(String query, byte[] image, long[] xyz) throws Exception;
	private native void _storeBitmapHolder(String query, JniBitmapHolder bitmapholder, long[] xyz) throws Exception;
	private native void _storeRow(String query, Bitmap image, long[] xyz) throws Exception;
	private native JniBitmapHolder _retrieveRow (String query, long[] xyz, int size) throws Exception;
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the native database on collection, before the superclass finalizer runs.
		close();
		super.finalize();
	}



}
