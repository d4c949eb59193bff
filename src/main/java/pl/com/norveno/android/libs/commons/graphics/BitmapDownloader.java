package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import pl.com.norveno.android.libs.commons.Recyclable;

/**
 * Helper class that allows for easy fetching of a bitmap from a given URL.
 * 
 */
public class BitmapDownloader{

//------------------------------------------------------------------------------------------------/
// CONSTANTS
//------------------------------------------------------------------------------------------------/

    /** An unique tag name of logger activity of fetching bitmap from URL. */
    private static final String TAG = BitmapDownloader.class.getSimpleName();
    
    /** Default value of connection timeout. */
    private static final int CONNECT_TIMEOUT_DEFAULT = 15000;

//------------------------------------------------------------------------------------------------/
// FIELDS
//------------------------------------------------------------------------------------------------/
    
    /** A time in miliseconds for waiting to server answer. */
    private int connectTimeout;
    
    /** Flag register of existence of parent of caller object. */
    private Recyclable recyclableParent = null;

//------------------------------------------------------------------------------------------------/
// CONSTRUCTORS
//------------------------------------------------------------------------------------------------/

    /**
     * Constructor.
     * @param connectTimeout A time in miliseconds for waiting to server answer.
     */
    public BitmapDownloader(int connectTimeout) {
    	// The value goes to setConnectTimeout and setReadTimeout, which take milliseconds and treat
    	// 0 as waiting with no time limit.
    	this.connectTimeout = connectTimeout;
    }

    /** Default constructor. Uses value of {@value #CONNECT_TIMEOUT_DEFAULT} for timeout. */
    public BitmapDownloader() {
    	this(CONNECT_TIMEOUT_DEFAULT);
    }
    
//------------------------------------------------------------------------------------------------/
// SETTERS
//------------------------------------------------------------------------------------------------/

    /**
     * A time in miliseconds for waiting to server answer.
     * @param connectTimeout A time in miliseconds for waiting to server answer.
     */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
    /**
     * Sets assigned Recyclable object of caller to downloader. A parent object combined with
     * some downloader had <b>not</b> have the same recyclable state on performing error detection. 
     * A <i>parent</i> in this context is instance of caller object.
     * @param recyclableParent A caller object which is the source of task launched on background.
     */
    public void setRecyclableParent(Recyclable recyclableParent) {
    	this.recyclableParent = recyclableParent;
    }
	
//------------------------------------------------------------------------------------------------/
// PUBLIC METHODS
//------------------------------------------------------------------------------------------------/

    /**
     * Gets a {@link Bitmap} unpackaged from stream of response on query to specified URL. A caller
     * must be be declared to have an <b>INTERNET</b> release right in AndroidManifest file.
     * 
     * @param urlSpec Absolute (full) URL form string specifier of bitmap data resource.
     * @return An unpackaged bitmap object.
     * @see java.net.URL
     * @see android.graphics.Bitmap
     */
    public Bitmap fromURL(String urlSpec) {
    	Bitmap result = null;
    	URL url = null;
        try {
            url = new URL(urlSpec);
        } catch (MalformedURLException ex) {
            Log.e(TAG, "MalformedURLException: " + ex.toString());
            // A malformed URL is logged and null is returned, so callers only have to check for
            // null.
            return result;
        }
 
        return fromURL(url);
    }

    /**
     * Gets a {@link Bitmap} unpackaged from stream of response on query to specified URL. A caller
     * must be be declared to have an <b>INTERNET</b> release right in AndroidManifest file.
     * 
     * @param url Object pointed to URL of bitmap resource.
     * @return An unpackaged bitmap object.
     * @see java.net.URL
     * @see android.graphics.Bitmap
     */
    public Bitmap fromURL(URL url) {
    	Bitmap result = null;
 
        try {
        	// The cast fails with ClassCastException for URLs that are not HTTP or HTTPS, and that
        	// exception is not caught here.
        	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
 
        	// The connect timeout value is also applied as the read timeout while the image is
        	// read.
        	conn.setConnectTimeout(connectTimeout);
        	conn.setReadTimeout(connectTimeout);
            conn.connect();
 
            try {
                InputStream is = conn.getInputStream();
                try {
                    // If the parent was recycled, decoding is skipped and null is returned. The
                    // stream and connection are still closed.
                    if (!wasParentRecycled())
                    	result = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            } finally {
                // The connection is disconnected even if opening or decoding the stream throws.
                conn.disconnect();
            }
        } catch (IOException ex) {
            // Any I/O failure is logged and null is returned instead of an exception.
            Log.e(TAG, "IOException: " + ex.toString());
            return result;
        }
 
        return result;
    }

    /**
     * Tests the parent of caller object.
     * @return <b>True</b> - parent is assigned and it is in state <i>recycled</i>. 
     * <b>False</b> - parent object is not assigned to downloader or it is in unrecycled state. 
     */
    private boolean wasParentRecycled() {
		return (recyclableParent != null) &&
				(recyclableParent.isRecycled());
	}
}
