/*
 * Adapter for a list dialog. getView lets ArrayAdapter make or reuse a platform select_dialog_item
 * row, then replaces its text with the ActionItem's icon and title resources.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List adapter of ActionItems for a dialog: each row shows the item's icon left of its title.
 */
public class ActionItemAdapter extends ArrayAdapter<ActionItem> {

	private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6f;

	public ActionItemAdapter(Context context, ActionItem[] actionItems) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, actionItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row's default text is overwritten below, so only the view itself is taken from
		// super.
		View v = super.getView(position, convertView, parent);
		TextView tv = (TextView) v.findViewById(android.R.id.text1);
		ActionItem actionItem = getItem(position);
		tv.setCompoundDrawablesWithIntrinsicBounds(actionItem.imageResource, 0, 0, 0);
		tv.setText(actionItem.titleResource);
		// Converts dip to pixels, rounded by adding 0.5 before the cast. At density 1.5, 6 × 1.5 +
		// 0.5 = 9.5 gives 9 px.
		tv.setCompoundDrawablePadding((int) (COMPOUND_DRAWABLE_PADDING_DIP
				* getContext().getResources().getDisplayMetrics().density + 0.5f));
		return v;
	}
}
