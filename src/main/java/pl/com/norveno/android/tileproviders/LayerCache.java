/*
 * Holds tiles as encoded byte arrays in an LRU cache whose budget is counted in stored bytes, and
 * decodes a Bitmap on each read. A present entry of one byte marks a tile that is cached but not
 * drawn, while a missing entry counts as drawable.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.ByteArrayOutputStream;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class LayerCache {

    private LruCache<String, byte[]> bitmapCache;

    public LayerCache(int maxSize)
    {
        bitmapCache = new LruCache<String, byte[]>(maxSize) {
            @Override
            protected int sizeOf(String key, byte[] bytes) {
                return bytes.length;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, byte[] oldValue, byte[] newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    public double getSize() {
        return bitmapCache.size();
    }
    
    public int getMaxSize() {
        return bitmapCache.maxSize();
    }

    public void clear() {
        synchronized (this) {
            bitmapCache.evictAll();
        }
    }

    public Bitmap get(String url) {
        byte[] blob = bitmapCache.get(url);
        // Returns null for a missing or empty entry. Each call decodes again, so callers get a new
        // Bitmap every time.
        return (blob != null && blob.length != 0) ? BitmapFactory.decodeByteArray(blob, 0, blob.length) : null;
    }

    public boolean isTileToDraw(String url) {
        byte[] blob = bitmapCache.get(url);
        // For example, a one-byte entry gives false, and a URL not in the cache gives true.
        return blob == null || (blob != null && blob.length > 1);
    }
    
    public boolean isTileInCache(String url) {
        return bitmapCache.get(url) != null;
    }

    public void putBitmap(String url, Bitmap bmp) {
        synchronized (this) {

            if (!StringUtils.isNullOrEmpty(url) && bmp != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Encodes as PNG, which is lossless, so the quality argument of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                bitmapCache.remove(url);
                bitmapCache.put(url, out.toByteArray());
            }
        }
    }

    public void putByteArray(String url, byte[] bytes) {
        synchronized (this) {
            // Null or empty URLs and null or empty arrays are not stored.
            if(!StringUtils.isNullOrEmpty(url) && bytes != null && bytes.length != 0) {
                bitmapCache.remove(url);
                bitmapCache.put(url, bytes);
            }
        }
    }

}
