package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * A picker field: shows the whole list of its adapter when it gets the focus or is tapped, and
 * filters it by the typed text.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context) {
		super(context);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Always true, so an empty or short text still shows suggestions instead of waiting for the
	 * typed-character threshold.
	 */
	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			showFullList();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
			showFullList();
		}
		return ret;
	}

	private void showFullList() {
		// Without a window token the view is not attached yet, and showDropDown must not run.
		// Filtering by an empty string lists every entry of the adapter.
		if (getAdapter() != null && getWindowToken() != null) {
			performFiltering("", 0);
			showDropDown();
		}
	}
}
