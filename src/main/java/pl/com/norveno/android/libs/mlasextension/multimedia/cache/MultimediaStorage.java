package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;

import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Media folder of the measurement layers (getExternalFilesDir(null)/multimedia_dir, the folder the
 * measurement tool deletes files from) and a memory cache of the thumbnails made from its files.
 * One instance for the application, registered at start.
 */
public class MultimediaStorage {

	private static MultimediaStorage instance;

	private final Context appContext;
	private final LruCache<String, Bitmap> thumbnails;

	private MultimediaStorage(Context context) {
		appContext = context.getApplicationContext();
		// an eighth of the heap, counted in kB
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		thumbnails = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counted in kB to match the capacity. For example, a 64×64 ARGB_8888 bitmap has
				// 256 bytes per row, 16384 bytes in all, and counts 16. A bitmap under 1 kB counts
				// 0.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	/**
	 * A second registration fails, so the instance is never replaced. Before registration
	 * getInstance returns null, which callers check.
	 */
	public static synchronized void registerInstance(Context context) {
		if (instance != null) {
			throw new IllegalStateException("Instance was already registered");
		}
		instance = new MultimediaStorage(context);
	}

	public static MultimediaStorage getInstance() {
		return instance;
	}

	/** @return the media folder, created if missing, or null when it can't be had (no card) */
	public File getMultimediaDir() {
		File root = appContext.getExternalFilesDir(null);
		if (root == null) {
			return null;
		}
		File dir = new File(root, appContext.getString(R.string.multimedia_dir));
		return dir.isDirectory() || dir.mkdirs() ? dir : null;
	}

	public Bitmap getThumbnail(File file) {
		// The key includes the modification time, so a file rewritten at the same path gets a
		// fresh thumbnail, not the old one.
		return thumbnails.get(file.getAbsolutePath() + ":" + file.lastModified());
	}

	public void putThumbnail(File file, Bitmap thumbnail) {
		thumbnails.put(file.getAbsolutePath() + ":" + file.lastModified(), thumbnail);
	}
}
