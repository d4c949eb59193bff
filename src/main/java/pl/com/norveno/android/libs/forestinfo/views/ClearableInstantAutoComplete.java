/*
 * Adds a tap-to-clear icon to the right edge of the auto-complete field. onTextChanged shows the
 * icon while the text is non-empty and the view is enabled, and hides it otherwise. A press inside
 * the icon's strip empties the text, hides the icon and drops focus. The matching release is then
 * consumed too, so the superclass never sees only half of that gesture.
 */
package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The Class ClearableInstantAutoComplete which enhance widgets by adding possibility to clear input.
 */
public class ClearableInstantAutoComplete extends InstantAutoComplete {
	
	/**
	 * Icon placed as the right compound drawable; its intrinsic width also sets the touch strip.
	 */
	protected Drawable mX;
	/**
	 * Set by the clearing press so that the following ACTION_UP is swallowed once.
	 */
	private boolean mStateClear = false;
	private boolean mClearVisible = true;

	public ClearableInstantAutoComplete(Context context) {
		super(context);
		createClearDrawable();
	}
	
	public ClearableInstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		createClearDrawable();
	}

	 
	public ClearableInstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createClearDrawable();
	}


	private void createClearDrawable() {
		mX = getResources().getDrawable(android.R.drawable.presence_offline);
		// Bounds must be set, because setCompoundDrawables draws with the drawable's existing
		// bounds.
		mX.setBounds(0, 0, mX.getIntrinsicWidth(), mX.getIntrinsicHeight());
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret;
		// Hit test on x only: the press counts if it lands within the icon's width left of the
		// right padding.
		if (event.getAction() == MotionEvent.ACTION_DOWN && mClearVisible && 
				event.getX() > getWidth() - getPaddingRight() - mX.getIntrinsicWidth()) {
			setText("");
			setCompoundDrawables(null, null, null, null);
			mClearVisible = false;
			clearFocus();
			mStateClear = true;
			ret = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP && mStateClear) {
			clearFocus();
			mStateClear = false;
			ret = true;
		} else {
			ret = super.onTouchEvent(event);
		}
		return ret;
	}


	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		// The icon is tied to content, so disabling the view hides it even with text present.
		if (!getText().toString().equals("") && isEnabled()) {
			this.setCompoundDrawables(null, null, mX, null);
			mClearVisible = true;
		} else {
			this.setCompoundDrawables(null, null, null, null);
			mClearVisible = false;
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	

}
