/*
 * Back-press modes with integer codes; valueOf(int) finds the constant by its code and returns
 * null for an unknown code.
 */
package pl.com.norveno.android.view;

public enum OnBackPressedMode{
	STANDARD(0),
	CONFIRM_TO_CLOSE(1),
	DISABLE_BACKBUTTON(2);
	
	public final int mode;
	
	OnBackPressedMode(int mode){
		this.mode = mode;
	}
	
	public static OnBackPressedMode valueOf(int mode){
		for (final OnBackPressedMode s : OnBackPressedMode.values()) {
		      if (s.mode == mode) return s;
		    }
		    return null;
	}
}
