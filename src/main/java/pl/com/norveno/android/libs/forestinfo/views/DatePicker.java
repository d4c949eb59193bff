/*
 * Date field built on EditText whose text changes only through a DatePickerDialog. A tap opens the
 * dialog at the date already in the text. Picking a date writes it back as yyyy-MM-dd, and the
 * neutral button empties the field.
 */
package pl.com.norveno.android.libs.forestinfo.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * A date field: a tap opens a date dialog; the text is the picked date as yyyy-MM-dd, or empty
 * after the dialog's clear button.
 */
public class DatePicker extends EditText {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Not focusable, so the field can't be typed into and a tap goes straight to the click
		// listener below.
		setFocusable(false);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
	}

	private void showDialog() {
		// Locale.US keeps the digits and their form the same whatever the device language. The
		// same format object parses the old text and writes the picked date.
		final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		Calendar date = Calendar.getInstance();
		if (getText().length() > 0) {
			try {
				date.setTime(format.parse(getText().toString()));
			} catch (ParseException e) {
				// the current date is offered instead
			}
		}
		DatePickerDialog dialog = new DatePickerDialog(getContext(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
						Calendar picked = Calendar.getInstance();
						// DatePickerDialog months count from 0 like Calendar's, so they pass
						// straight through. The time of day stays the current one, but only the
						// date is written.
						picked.set(year, month, day);
						setText(format.format(picked.getTime()));
					}
				}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				getContext().getString(R.string.forestinfo_datepicker_clear),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						setText("");
					}
				});
		dialog.show();
	}
}
