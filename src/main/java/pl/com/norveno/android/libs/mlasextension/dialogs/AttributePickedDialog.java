/*
 * Shows a list of attribute values and returns the tapped one to the host activity, along with the
 * attribute index it was opened for. The values and index come from the arguments on first
 * creation and from the saved state after recreation, which also stores the list's scroll
 * position. A tap calls the activity through AttributePickerListener and dismisses the dialog,
 * while Close just closes it. Rows are built by an inner adapter that reuses views through a
 * ViewHolder kept in each row's tag.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.R;

public class AttributePickedDialog extends DialogFragment {

	public static final String TAG = AttributePickedDialog.class.getSimpleName();
	public static final String KEY_ATTR_VALUES = "attributeValues";
	public static final String KEY_LIST_POSITION = "listPosition";
	public static final String KEY_ATTRIBUTES_INDEX = "attributesIndex";

	/**
	 * Shared with the adapter and the click handler, so a tapped position maps straight to the
	 * string returned to the activity.
	 */
	private ArrayList<String> items;
	/**
	 * Passed back unchanged with the chosen value, so the activity can tell which attribute the
	 * pick belongs to.
	 */
	private int attributesIntex;
	private ListView itemsList;

	/**
	 * The host activity must implement this, because the click handler casts getActivity() to it
	 * without checking.
	 */
	public interface AttributePickerListener {
        void onFinishAttributePickerDialog(int attributeIndex, String value);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.attribute_items_layout, null);

		itemsList = (ListView) view.findViewById(R.id.attribute_items_list);

		if (savedInstanceState != null) {
			items = savedInstanceState.getStringArrayList(KEY_ATTR_VALUES);
			// Scrolls back to the first row that was visible when the state was saved.
			itemsList.setSelectionFromTop(savedInstanceState.getInt(KEY_LIST_POSITION), 0);
			attributesIntex = savedInstanceState.getInt(KEY_ATTRIBUTES_INDEX);
		} else {
			Bundle bundle = getArguments();
			items = bundle.getStringArrayList(AttributePickedDialog.KEY_ATTR_VALUES);
			attributesIntex = bundle.getInt(AttributePickedDialog.KEY_ATTRIBUTES_INDEX);
		}

		AttributesAdapter adapt = new AttributesAdapter(layoutInflater, items);
		itemsList.setAdapter(adapt);
		itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((AttributePickerListener) getActivity()).onFinishAttributePickerDialog(attributesIntex, items.get(position));
				// Selecting a value closes the dialog, so one pick is returned per opening.
				getDialog().dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(view)
				.setNeutralButton(R.string.close, null);
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList(KEY_ATTR_VALUES, items);
		// Only the first visible row is kept, not the exact pixel offset, so the list comes back
		// aligned to the top of that row.
		outState.putInt(KEY_LIST_POSITION, itemsList.getFirstVisiblePosition());
		outState.putInt(KEY_ATTRIBUTES_INDEX, attributesIntex);
		super.onSaveInstanceState(outState);
	}

	private class AttributesAdapter extends BaseAdapter {

		private ArrayList<String> items;
		private LayoutInflater layoutInflater;

		public AttributesAdapter(LayoutInflater layoutInflater, ArrayList<String> items) {
			this.items = items;
			this.layoutInflater = layoutInflater;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no own ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when no view is offered for reuse; recycled rows take
			// their holder from the tag and only get new text.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.attribute_item_row, null);
				holder.text = (TextView) convertView.findViewById(R.id.attribute_item_row_text);
				holder.text.setText(items.get(position));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.text.setText(items.get(position));
			}
			return convertView;
		}
	}

	/**
	 * Caches the row's TextView so recycled rows skip a findViewById lookup.
	 */
	public static class ViewHolder {
		public TextView text;
	}

}
