/*
 * Keeps one shared pool of reusable bitmaps, grouped by exact width and height, so callers can
 * reuse bitmaps instead of allocating new ones. pushBitmap files a bitmap under its size key and
 * creates that size's list and its own lock object together. pullBitmap takes the oldest bitmap of
 * a size and clears it to transparent, and pullOrCreateBitmap falls back to a new ARGB_8888
 * bitmap. The map-level lock guards both maps, while each per-size lock guards one list, so the
 * map lock is held only briefly. Once recycle has emptied every list and recycled its bitmaps,
 * push and pull throw IllegalStateException.
 */
package pl.com.norveno.android.tileproviders;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.norveno.android.libs.commons.Recyclable;

public class TemporaryBitmapPool implements Recyclable {

	/**
	 * Packs a size into one int as width * 10000 + height, so 256x256 gives 2560256; pullBitmap
	 * keeps both sides in 1..9999, which keeps keys distinct and within int range.
	 */
	private static final int WIDTH_KEY_FACTOR = 10000;

	private static TemporaryBitmapPool instance = null;

	@SuppressLint("UseSparseArrays")
	private final HashMap<Integer, ArrayList<Bitmap>> bmpPoolMap = new HashMap<Integer, ArrayList<Bitmap>>();
	private final Object bmpPoolMapLock = new Object();
	@SuppressLint("UseSparseArrays")
	private final HashMap<Integer, Object> bmpPoolLockMap = new HashMap<Integer, Object>();

	private boolean recycled = false;

	public static TemporaryBitmapPool getInstance() {
		if (instance == null)
			synchronized (TemporaryBitmapPool.class) {
				if (instance == null) {
					instance = new TemporaryBitmapPool();
				}
			}
		return instance;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		recycled = true;
		synchronized (bmpPoolMapLock) {
			// Copies the keys to an array first, so removing entries inside the loop does not
			// disturb the key set being iterated.
			Integer[] keys = new Integer[bmpPoolMap.keySet().size()];
			keys = bmpPoolMap.keySet().toArray(keys);
			ArrayList<Bitmap> bmpPool;
			for (Integer key : keys) {
				bmpPool = bmpPoolMap.remove(key);
				// Takes the per-size lock so that a thread already holding this list finishes its
				// add or remove before the bitmaps are recycled.
				synchronized (bmpPoolLockMap.get(key)) {
					recycleBitmaps(bmpPool);
				}
				bmpPoolLockMap.remove(key);
			}
		}
	}

	public Bitmap pullBitmap(int width, int height) {
		if (recycled)
			throw new IllegalStateException("This operation is forbidden in recycled state.");

		if (width <= 0 || width >= WIDTH_KEY_FACTOR)
			throw new IllegalArgumentException(String.format("Width must be a positive value and less than %d.",
					WIDTH_KEY_FACTOR));
		if (height <= 0 || height >= WIDTH_KEY_FACTOR)
			throw new IllegalArgumentException(String.format("Height must be a positive value and less than %d.",
					WIDTH_KEY_FACTOR));

		final int key = getSizeKey(width, height);
		final ArrayList<Bitmap> bitmapPool;
		final Object poolLock;
		synchronized (bmpPoolMapLock) {
			// Uses the lookup without creation, so pulling a size that was never pushed returns
			// null and adds no empty list.
			bitmapPool = getBitmapPool(key);
			poolLock = bmpPoolLockMap.get(key);
		}
		Bitmap bmp = null;
		if (bitmapPool != null) {
			synchronized (poolLock) {
				// Checks the size inside the lock, because another thread may empty the list
				// between lookup and removal.
				if (bitmapPool.size() > 0)
					bmp = bitmapPool.remove(0);
			}
			if (bmp != null)
				bmp.eraseColor(0);
		}
		return bmp;
	}

	public Bitmap pullOrCreateBitmap(int width, int height) {
		Bitmap bmp = pullBitmap(width, height);
		if (bmp == null) {
			// The new bitmap joins the pool only when the caller later pushes it back.
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		return bmp;
	}

	public void pushBitmap(Bitmap bmp) {
		if (recycled)
			throw new IllegalStateException("This operation is forbidden in recycled state.");
		if (bmp == null)
			throw new IllegalArgumentException("Bitmap cannot be a null reference.");

		int key = getSizeKey(bmp.getWidth(), bmp.getHeight());
		final ArrayList<Bitmap> bitmapPool;
		final Object poolLock;
		synchronized (bmpPoolMapLock) {
			bitmapPool = getOrCreateBitmapPool(key);
			poolLock = bmpPoolLockMap.get(key);
		}
		synchronized (poolLock) {
			bitmapPool.add(bmp);
		}
	}

	private int getSizeKey(int width, int height) {
		final int key = width * WIDTH_KEY_FACTOR + height;
		return key;
	}

	private ArrayList<Bitmap> getBitmapPool(int key) {
		synchronized (bmpPoolMapLock) {
			ArrayList<Bitmap> pool = bmpPoolMap.get(key);
			return pool;
		}
	}

	private ArrayList<Bitmap> getOrCreateBitmapPool(int key) {
		ArrayList<Bitmap> pool = bmpPoolMap.get(key);
		if (pool == null) {
			synchronized (bmpPoolMapLock) {
				// Checks again under the lock, because another thread may have created this size's
				// list after the first check.
				pool = bmpPoolMap.get(key);
				if (pool == null) {
					pool = new ArrayList<Bitmap>();
					bmpPoolMap.put(key, pool);
					bmpPoolLockMap.put(key, new Object());
				}
			}
		}
		return pool;
	}

	private void recycleBitmaps(ArrayList<Bitmap> bmpPool) {
		Bitmap bmp;
		// Removes bitmaps from the front until the list is empty, skipping null entries.
		while (bmpPool.size() > 0) {
			bmp = bmpPool.remove(0);
			if (bmp != null) {
				bmp.recycle();
			}
		}
	}

}
