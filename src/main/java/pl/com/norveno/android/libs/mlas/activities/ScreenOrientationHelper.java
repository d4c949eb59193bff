/*
 * Maps the activity's current display rotation and configuration orientation to an ActivityInfo
 * requested-orientation constant. lockScreenOrientation pins the activity to that value and
 * returns a Lock that holds the requested orientation it had before. unlockScreenOrientation sets
 * it back from that Lock.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Helper class used to get the current device screen orientation and to
 * lock and unlock it for an activity.
 * 
 */
public final class ScreenOrientationHelper {
	private static final boolean DEBUG = false;
	private static final String TAG = ScreenOrientationHelper.class.getSimpleName();

	public static int getScreenOrientation(Activity activity) {
		int configOrientation = activity.getResources().getConfiguration().orientation;
		int displayRotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();

		// Rotations 0 and 90 give the normal constants, and 180 and 270 give the reversed ones.
		// Example: ROTATION_270 with a landscape configuration returns
		// SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
		switch (displayRotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_90:
			if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			break;
		case Surface.ROTATION_180:
		case Surface.ROTATION_270:
			if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			break;
		default:
			break;
		}
		// Reached when the configuration orientation is neither portrait nor landscape, or when
		// the rotation is none of the four Surface values.
		throw new IllegalStateException(String.format(
				"Unsupported orientation (%d) for rotation (%d)",
				configOrientation, displayRotation));

	}

	public static class Lock {
		public final int previousOrientation;

		public Lock(int previousOrientation) {
			this.previousOrientation = previousOrientation;
		}
	}

	public static Lock lockScreenOrientation(Activity activity) {
		// Read before the change so that unlock can restore what the activity had requested.
		int previousOrientation = activity.getRequestedOrientation();
		
		int newOrientation = ScreenOrientationHelper.getScreenOrientation(activity);
		activity.setRequestedOrientation(newOrientation);
		return new Lock(previousOrientation);
	}

	public static void unlockScreenOrientation(Activity activity, Lock lock) {
		// With a null lock, the configuration's orientation value is passed as the requested
		// orientation instead.
		activity.setRequestedOrientation(lock != null?lock.previousOrientation:
							activity.getResources().getConfiguration().orientation);
	}
}
