/*
 * Holds one process-wide instance that reads the app's memory class from ActivityManager, clamps
 * it to the range 32 to 192 MB, and turns a percentage of that figure into a cache size in bytes.
 * initInstance must be called once with a context. Until then getInstance returns null, and a
 * second call to initInstance throws.
 */
package pl.com.norveno.android.libs.commons.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Class for manage device memory.
 *
 * @see android.app.ActivityManager
 */
public class DeviceMemoryClass {

	private static DeviceMemoryClass instance = null;

	private static final int MAX_MEMORY_CLASS = 192;
	private static final int MIN_MEMORY_CLASS = 32;

	private final int deviceMemoryClass;
	private final int memoryClass;

	public synchronized static DeviceMemoryClass getInstance() {
		return instance;
	}

	public synchronized static void initInstance(Context applicationContext) {
		if (instance != null) {
			throw new IllegalStateException(
					"Memory Class instance cannot be initialized twice.");
		}

		instance = new DeviceMemoryClass(applicationContext);
	}

	private DeviceMemoryClass(Context applicationContext) {
		ActivityManager activityManager = (ActivityManager) applicationContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		deviceMemoryClass = activityManager.getMemoryClass();

		memoryClass = calcMemoryClass(applicationContext);
	}

	private int calcMemoryClass(Context applicationContext) {
		// Clamps the value into the range 32 to 192: a device reporting 24 gets 32, one reporting
		// 512 gets 192, and one reporting 128 keeps 128.
		if (deviceMemoryClass < MAX_MEMORY_CLASS) {
			if (deviceMemoryClass <= MIN_MEMORY_CLASS) {
				return MIN_MEMORY_CLASS;
			} else {
				return deviceMemoryClass;
			}
		} else {
			return MAX_MEMORY_CLASS;
		}
	}

	public int getMemoryClass() {
		return memoryClass;
	}

	public int getPercentageCacheSize(int percentage) {
		if (percentage <= 0) {
			throw new IllegalArgumentException(
					"Percentage size of cache is <= 0");
		}
		// Bytes = memoryClass MB × percentage / 100. For example, memoryClass 64 and percentage 25
		// give 67108864 × 25 / 100 = 16777216. Percentages above 100 are accepted and give more
		// than the whole class.
		Long size = calcCacheSize() * percentage / 100;
		return size.intValue();
	}

	private long calcCacheSize() {
		// The multiplication is done in int. The clamp caps the largest result at 192 × 1048576 =
		// 201326592, which fits in an int.
		return 1024 * 1024 * memoryClass;
	}
}
