/*
 * Keeps one process-wide LRU store of decoded bitmaps keyed by URL, with its budget counted in
 * bytes of pixel data. The store is created once through initInstance, from a resource percentage
 * of device memory, and reached through getInstance. Writes go through the object's own monitor.
 * The WithRecycle methods and recycle() free the pixel memory of displaced bitmaps after leaving
 * that monitor, so callers must not use a bitmap once it has been replaced or removed this way.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.Collection;

import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Singleton access to LruCache implementation.
 *
 */
public final class BitmapLruCache {

	private static BitmapLruCache instance = null;

	private LruCache<String, Bitmap> bitmapCache;

    public BitmapLruCache(int maxSize) {
        bitmapCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Byte cost per entry, so maxSize is a byte budget; for example, a 256x256
                // ARGB_8888 tile usually has 1024 row bytes and costs 262144.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            	super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }
    
    public void clear() {
    	synchronized (this) {
            bitmapCache.evictAll();
		}
    }

	public Bitmap get(String url) {
		return bitmapCache.get(url);
	}
	
    public String getCacheInformation() {
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("Cache parameters: %n"));
        sb.append(String.format("evictionCount=%d %n", bitmapCache.evictionCount()));
        sb.append(String.format("hitCount=%d %n", bitmapCache.hitCount()));
        sb.append(String.format("missCount=%d %n", bitmapCache.missCount()));
        sb.append(String.format("allCount=%d %n", bitmapCache.hitCount() + bitmapCache.missCount()));
        sb.append(String.format("putCount=%d %n", bitmapCache.putCount()));
        sb.append(String.format("size=%d %n", bitmapCache.size()));
        return sb.toString();
    }

	/**
	 * Returns null until initInstance has run.
	 */
	public static BitmapLruCache getInstance() {
        return instance;
    }

	/**
	 * Initialize Cache instance
	 * @param appContext
	 */
	public synchronized static void initInstance(Context appContext) {
        // A second initialization throws rather than replacing the live cache.
        if (instance != null)
            throw new IllegalStateException("Cache instance cannot be initialized twice.");
        int memClass = appContext.getResources().getInteger(R.integer.aml_main_bmp_cache_memory_class_percent);
        int cacheSize = DeviceMemoryClass.getInstance().getPercentageCacheSize(memClass);
        instance = new BitmapLruCache(cacheSize);
    }

	public void put(String url, Bitmap bitmap) {
		synchronized (this) {
			bitmapCache.remove(url);
			bitmapCache.put(url, bitmap);
		}
	}

	/**
	 * Returns true only when a different bitmap was stored under the URL and has now been
	 * recycled. Putting the same instance again changes nothing and returns false.
	 */
	public boolean putWithRecycle(String url, Bitmap bitmap) {
		Bitmap previousBitmap = null;
        synchronized (this) {
        	previousBitmap = bitmapCache.get(url);
        	
            if (previousBitmap!= bitmap) {
                if (previousBitmap != null) {
                    bitmapCache.remove(url);
                }
                bitmapCache.put(url, bitmap);
            } else {
                previousBitmap = null;
            }
        }
        if (previousBitmap!= null) {
            previousBitmap.recycle();
            return true;
        }
		return false;
	}

    public boolean recycle() {
        Bitmap[] bitArray = null;
        synchronized (this) {
            // The values are copied from a snapshot and the cache is emptied under the lock;
            // recycling happens afterward, outside it. Returns false when the cache was already
            // empty.
            Collection<Bitmap> bitmapsInCache = bitmapCache.snapshot().values();
            if (bitmapsInCache.size() > 0) {
                bitArray = new Bitmap[bitmapsInCache.size()];
                bitmapsInCache.toArray(bitArray);
            }
            bitmapCache.evictAll();
        }
        if (bitArray != null && bitArray.length > 0) {
            for (int i = 0; i < bitArray.length; i++) {
                Bitmap bmp = bitArray[i];
                bmp.recycle();
            }
            return true;
        }
        return false;
    }

    public void remove(String url) {
    	bitmapCache.remove(url);
    }

	/**
	 * Returns true only if a bitmap was present and has now been recycled.
	 */
	public boolean removeWithRecycle(String url) {
		Bitmap previousBitmap = null;
        synchronized (this) {
            previousBitmap = bitmapCache.get(url);
            
            bitmapCache.remove(url);
        }
        if (previousBitmap != null) {
        	previousBitmap.recycle();
        	return true;
        }
		return false;
	}
}
