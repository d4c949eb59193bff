package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Helper class for {@link WindowManager}. 
 * {@link android.view.Display}'s orientation can vary even for long-period applications
 * like maps (e.g. when user switches from vertical to horizontal orientation)
 * and it also makes things harder. Here we get set of methods oriented 
 * at orientation issues.
 */
public class WindowManagerHelper {
	private final WindowManager winManager;
	
	public WindowManagerHelper(final Context context) {
		this((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
	}
	
	public WindowManagerHelper(final WindowManager windowManager) {
		this.winManager = windowManager;
	}

	/**
	 * @return Display's rotation in radians, see {@link Surface} for reference.
	 */
	public double getDisplayRotationInRad() {
		// Reads the rotation on every call, because the display orientation can change while the
		// app is running.
		return getRotationInRad(winManager.getDefaultDisplay().getRotation());
	}

	/**
	 * @param displayRotation See {@link Surface} constants.
	 * @return Rotation in radians, see {@link Surface} for reference.
	 */
	private static double getRotationInRad(int displayRotation) {
		// Maps the four Surface rotation constants to 0, pi/2, pi and 3pi/2, e.g. ROTATION_270
		// gives about 4.712.
		switch (displayRotation) {
		case Surface.ROTATION_0:
			return 0.;
		case Surface.ROTATION_90:
			return Math.PI / 2.;
		case Surface.ROTATION_180:
			return Math.PI;
		case Surface.ROTATION_270:
			return Math.PI * 1.5;
		default:
			// Any value other than the four Surface constants is rejected rather than mapped to a
			// guess.
			throw new IllegalArgumentException(String.format(
					"Unexpected value of displayRotation: %d.", displayRotation));
		}
	}
}
