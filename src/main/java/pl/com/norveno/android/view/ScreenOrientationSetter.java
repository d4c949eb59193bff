/*
 * Holds one shared screen orientation choice in a singleton that is created lazily and starts as
 * UNSPECIFIED. The Orientation enum ties each choice to its ActivityInfo constant and maps an
 * integer back to its choice.
 */
package pl.com.norveno.android.view;

import android.content.pm.ActivityInfo;

public class ScreenOrientationSetter {
	private static ScreenOrientationSetter instance = null;

	private Orientation orientation;

	public static ScreenOrientationSetter getInstance() {
		if (instance == null)
			instance = new ScreenOrientationSetter();
		return instance;
	}
	private ScreenOrientationSetter() {
		orientation = Orientation.UNSPECIFIED;
	}
	
	public Orientation getOrientation() {
		return orientation;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public static enum Orientation {
		// wartości identyczne jak w ActivityInfo
		UNSPECIFIED(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED), 
		PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
		LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		public final int orientation;
		
		Orientation(int orientation){
			this.orientation = orientation;
		}

		public static Orientation valueOf(int orientation){
			for (final Orientation so : values())
				if (so.orientation == orientation)
					return so;
			// Unlike OnBackPressedMode.valueOf, an unmatched value throws here rather than
			// returning null; for example, ActivityInfo.SCREEN_ORIENTATION_SENSOR throws.
			throw new IllegalArgumentException(String.format("Orientation value (%d) is not supported.", orientation));
		}
	}
}
