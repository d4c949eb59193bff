/*
 * Shows the SILP import choices, a checkbox list of options plus a year range, and packs them into
 * a SilpImportConfig through getDataRange. onCreateView sets both years to the current year and
 * builds the list, so getDataRange only works after the view exists. Tapping the year field opens
 * SilpYearsPickerDialog, which reports back through onYearsPicked. OptionsAdapter keeps the live
 * selection. Each checkbox click updates that selection, enables the year field when any selected
 * option needs dates, and applies the rule that POZYSKANIE brings in MAGAZYN.
 */
package pl.com.norveno.android.amldata.silp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.SilpYearsPickerDialog;

public class SilpDataTab extends Fragment implements SilpYearsPickerDialog.YearsPicked {
	private ListView optionsList;
	private OptionsAdapter optionsAdapter;
	private EditText yearsEdit;
	private int yearFrom;
	private int yearTo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both bounds start at the current year, so the field first shows that year on both sides
		// of " - " until the dialog reports a range.
		yearFrom = yearTo = Calendar.getInstance().get(Calendar.YEAR);
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.silp_data_tab,
				null);

		optionsList = (ListView) root
				.findViewById(R.id.silp_data_tab_import_range_list);

		yearsEdit = (EditText) root.findViewById(R.id.silp_data_tab_range_years);
		// The field starts disabled because none of the options selected at start needs a date;
		// refreshDataPickers enables it later.
		yearsEdit.setEnabled(false);
		// TYPE_NULL keeps the soft keyboard away, so the range changes only through the picker
		// dialog.
		yearsEdit.setInputType(InputType.TYPE_NULL);
		yearsEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SilpYearsPickerDialog yearsDialog = new SilpYearsPickerDialog();
				yearsDialog.setYearsPickedFeedback(SilpDataTab.this);
				// The dialog gets the current range so it opens on the years already chosen.
				yearsDialog.setPreviouslyPickedYears(yearFrom, yearTo);
				yearsDialog.show(getActivity().getSupportFragmentManager(),
						"years_picker");

			}
		});
		yearsEdit.setText(buildYearRangeString(yearFrom, yearTo));

		optionsAdapter = new OptionsAdapter();
		optionsList.setAdapter(optionsAdapter);
		return root;
	}

	/**
	 * Turns each selected option into its code, in the order the options were selected. Options
	 * that are not shown in the list, such as NEWVERSION, are still included. The years are passed
	 * even when the year field is disabled. The connection settings and forestries stay unset;
	 * setSilpConfig and setForestries on the result fill them.
	 */
	public SilpImportConfig getDataRange() {
		ArrayList<SilpImportOptions> sio = optionsAdapter.getSelected();
		String[] options = new String[sio.size()];
		for (int i = 0; i < sio.size(); i++) {
			options[i] = sio.get(i).code;
		}
		SilpImportConfig data = new SilpImportConfig(options, yearFrom, yearTo);
		return data;
	}

	@Override
	public void onYearsPicked(int from, int to) {
		// Callback from SilpYearsPickerDialog; it stores the range and rewrites the field so the
		// next dialog opens with these values.
		yearFrom = from;
		yearTo = to;
		yearsEdit.setText(buildYearRangeString(yearFrom, yearTo));
	}

	/**
	 * @param from
	 * @param to
	 * @return string representing years range used to select forestry data
	 */
	private String buildYearRangeString(int from, int to) {
		StringBuilder sb = new StringBuilder();
		sb.append(from);
		sb.append(" - ");
		sb.append(to);
		return sb.toString();
	}

	/**
	 * Stored as the row view's tag so a recycled row reuses its checkbox without another
	 * findViewById.
	 */
	public static class ViewHolder {
		public CheckBox option;
	}

	private class OptionsAdapter extends BaseAdapter {

		/**
		 * Options shown as rows; the row position indexes this list.
		 */
		private ArrayList<SilpImportOptions> visibleOptions;
		/**
		 * Selection read by getDataRange. It can hold options that have no row.
		 */
		private ArrayList<SilpImportOptions> selectedOptions;
		private LayoutInflater inflater;

		public OptionsAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// With the current enum, every option except NEWVERSION is shown.
			visibleOptions = SilpImportOptions.getVisible();
			selectedOptions = new ArrayList<SilpImportOptions>();
			// The selection starts with the options flagged selected, TAKSACYJNY and NEWVERSION,
			// copied into a new list so clicks never change what getSelected returns.
			selectedOptions.addAll(SilpImportOptions.getSelected());
		}

		@Override
		public int getCount() {
			return visibleOptions.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Declared final so the click listener built below stays tied to this row's option.
			final SilpImportOptions item = visibleOptions.get(position);
			View newView;
			final ViewHolder holder;
			// A null convertView means a fresh row must be inflated; otherwise the recycled row's
			// holder is taken from its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				newView = inflater.inflate(R.layout.silp_import_list_item, null);
				holder.option = (CheckBox) newView
						.findViewById(R.id.silp_import_item_checkBox);
				holder.option.setText(getEnumNameFromResources(visibleOptions
						.get(position)));
				// Options flagged selected are shown checked and disabled, so they cannot be
				// dropped from the selection.
				if (item.selected) {
					holder.option.setChecked(true);
					holder.option.setEnabled(false);
					holder.option.setClickable(false);
				} else {
					holder.option.setSelected(false);
					holder.option.setEnabled(true);
					holder.option.setClickable(true);
				}

				// Adds the option to the selection on check and removes it on uncheck, then
				// refreshes the year field. When checkRules changed the selection, the whole list
				// is redrawn so the added option appears checked.
				holder.option.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox check = (CheckBox) v;
						if (check.isChecked()) {
							selectedOptions.add(item);
						} else {
							selectedOptions.remove(item);
						}
						refreshDataPickers();
						if (checkRules()) {
							optionsAdapter.notifyDataSetChanged();
						}
					}
				});

				// The checked state comes from the selection list, so rows reflect options that
				// were added by checkRules.
				holder.option.setChecked(selectedOptions.contains(item));
				newView.setTag(holder);
				return newView;
			} else {
				newView = convertView;
				holder = (ViewHolder) newView.getTag();
				holder.option.setText(getEnumNameFromResources(visibleOptions
						.get(position)));
				if (item.selected) {
					holder.option.setChecked(true);
					holder.option.setEnabled(false);
					holder.option.setClickable(false);
				} else {
					holder.option.setSelected(false);
					holder.option.setEnabled(true);
					holder.option.setClickable(true);
				}

				// A recycled row may now show a different option, so its listener is replaced to
				// capture the current item.
				holder.option.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox check = (CheckBox) v;
						if (check.isChecked()) {
							selectedOptions.add(item);
						} else {
							selectedOptions.remove(item);
						}
						refreshDataPickers();
						if (checkRules()) {
							optionsAdapter.notifyDataSetChanged();
						}
					}
				});

				holder.option.setChecked(selectedOptions.contains(item));

			}
			return newView;
		}

		/**
		 * Returns value from resources, or the enum name if no resource
		 * string was found
		 * 
		 * @param enumValue resource
		 * @return string value of resource
		 */
		private String getEnumNameFromResources(Enum<?> enumValue) {
			// Falls back to the constant's own name when ResourcesHelper finds no string for it.
			String enumName = ResourcesHelper.getStringForEnum(getActivity(),
					enumValue);
			if (enumName == null) {
				enumName = enumValue.name();
			}
			return enumName;
		}

		/**
		 * @return true if one of rules was applied
		 */
		private boolean checkRules() {
			// Selecting POZYSKANIE forces MAGAZYN into the selection. If the user unchecks MAGAZYN
			// while POZYSKANIE is selected, it is removed, then re-added here, and the redraw
			// shows it checked again.
			boolean result = false;
			if (selectedOptions.contains(SilpImportOptions.POZYSKANIE)
					&& !selectedOptions.contains(SilpImportOptions.MAGAZYN)) {
				selectedOptions.add(SilpImportOptions.MAGAZYN);
				result = true;
			}
			return result;
		}

		/**
		 * Reflects selected options on date pickers state
		 */
		private void refreshDataPickers() {
			// Enables the year field if at least one selected option has dateNeeded. For example,
			// selecting only EWIDENCJA leaves it disabled, while adding PLANY enables it.
			boolean dateNeeded = false;
			for (SilpImportOptions option : selectedOptions) {
				if (option.dateNeeded) {
					dateNeeded = true;
					break;
				}
			}
			yearsEdit.setEnabled(dateNeeded);
		}

		/**
		 * Returns the adapter's own list, not a copy.
		 */
		public ArrayList<SilpImportOptions> getSelected() {
			return selectedOptions;
		}
	}
}
