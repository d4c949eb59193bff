/*
 * Shows a view's content description as a short toast on long click. One lazily created listener
 * is shared by every view it is attached to.
 */
package pl.com.norveno.android.libs.commons.views;

import android.view.View;
import android.widget.Toast;

public class ShowContentDescriptoinOnLongClick implements View.OnLongClickListener{

	private static ShowContentDescriptoinOnLongClick instance = null;

	public static synchronized ShowContentDescriptoinOnLongClick getInstance() {
		if (instance == null)
			instance = new ShowContentDescriptoinOnLongClick();

		return instance;
	}

	@Override
	public boolean onLongClick(View view) {
		CharSequence contentDescription = view.getContentDescription();
		// The long click is consumed only when a description exists; otherwise it passes on to
		// other handlers.
		boolean result = contentDescription != null;
		if(result)
			Toast.makeText(view.getContext(), contentDescription, Toast.LENGTH_SHORT).show();
		return result;
	}
}
