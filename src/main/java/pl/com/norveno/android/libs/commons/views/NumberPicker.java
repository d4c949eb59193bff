package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Simple number picker.
 * <ul>
 * <li>methods and fields are similar to android.widget.NumberPicker.</li>
 * <li>support wrap mode</li>
 * <li>support enable edit mode </li>
 * </ul>
 * @see android.widget.NumberPicker
 */
public class NumberPicker extends LinearLayout {

	private Button plusButton;
	private Button minusButton;
	private EditText pickerEditValue;

	private int initValue;
	private int minValue;
	private int maxValue;
	private int pickerValue;
	private boolean wrapSelector;
	private boolean manualEdit;

	/**
	 * @return wrap selector state.
	 */
	public boolean isWrapSelector() {
		return wrapSelector;
	}

	public void setWrapSelector(boolean wrapSelectorWheel) {
		this.wrapSelector = wrapSelectorWheel;
		refreshView();
	}

	/**
	 * @return {@code true} if manual edit is enabled.
	 */
	public boolean isManualEditEnabled() {
		return manualEdit;
	}
	
	public void setManualEditEnabled(boolean enabled){
		manualEdit = enabled;
		// Only enables or disables the field; the stored value is still re-read from its text on
		// every click and on getPickedValue.
		pickerEditValue.setEnabled(manualEdit);
		refreshView();
	}
	
	/**
	 * If manual edit is enable last edited value did not need to be saved by 
	 * fireing some listener.
	 * @return last edited value.
	 */
	public int getPickedValue() {
		// Commits any pending text in the edit field first, so a typed value counts even if no
		// button was pressed after typing.
		getEditedValue();
		return pickerValue;
	}

	/**
	 * Sets both the initial and the current value without range checking; a later edit or click
	 * brings it back into range.
	 */
	public void setInitValue(int initValue) {
		this.initValue = initValue;
		this.pickerValue = this.initValue;
		pickerEditValue.setText(String.valueOf(this.initValue));
		refreshView();
	}

	/**
	 * @return min value
	 */
	public int getMinValue() {
		return minValue;
	}
	
	/**
	 * Changing the bounds does not re-check the current value; it stays as it is until the next
	 * edit or click.
	 */
	public void setMinValue(int minValue) {
		this.minValue = minValue;
		refreshView();
	}

	/**
	 * @return max value
	 */
	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		refreshView();
	}

	private void setCurrentPickerValue(int currentValue) {
		pickerValue = currentValue;
		pickerEditValue.setText(String.valueOf(currentValue));
		refreshView();
	}

	private void refreshView() {
		invalidate();
		requestLayout();
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.number_picker, this, true);

		OnAnyClickListener onAnyClickListener = new OnAnyClickListener();

		plusButton = (Button) findViewById(R.id.numberPicker_plus);
		plusButton.setOnClickListener(onAnyClickListener);

		minusButton = (Button) findViewById(R.id.numberPicker_minus);
		minusButton.setOnClickListener(onAnyClickListener);

		pickerEditValue = (EditText) findViewById(R.id.numberPicker_picked_number);		

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);

		// Defaults when attributes are absent: init 0, min 0, max 100, no wrap, manual edit on.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPicker, 0, 0);

		try {
			initValue = a.getInteger(R.styleable.NumberPicker_initValue, 0);
			minValue = a.getInteger(R.styleable.NumberPicker_minValue, 0);
			maxValue = a.getInteger(R.styleable.NumberPicker_maxValue, 100);
			wrapSelector = a.getBoolean(R.styleable.NumberPicker_wrapSelector, false);
			manualEdit = a.getBoolean(R.styleable.NumberPicker_manualEdit, true);
		} finally {
			// The TypedArray must be recycled even if reading throws, hence the finally.
			a.recycle();
		}
		// manualEdit is read here but not applied to the edit field; only setManualEditEnabled
		// changes its enabled state.
		setCurrentPickerValue(initValue);
	}

	private int getProperValue(int newValue) {
		// Out-of-range input without wrap mode keeps the current value; with wrap it jumps to the
		// opposite bound, e.g. min 0, max 100: 101 gives 0 and -1 gives 100.
		int properValue = pickerValue;
		if (newValue > maxValue) {
			if (wrapSelector)
				properValue = minValue;
		} else if (newValue < minValue) {
			if (wrapSelector)
				properValue = maxValue;
		} else
			properValue = newValue;
		
		return properValue;
	}

	/**
	 * Reads the typed text, clamps or wraps it through getProperValue and writes the result back
	 * into the field. Empty text leaves the value unchanged; text that is not an integer, such as
	 * a lone minus sign or a number too large, is replaced by the current value.
	 */
	private void getEditedValue() {
		final String numStr = pickerEditValue.getText().toString();
		if (!StringUtils.isNullOrEmpty(numStr)) {
			int newValue;
			try {
				newValue = Integer.valueOf(numStr);
			} catch (NumberFormatException e) {
				newValue = pickerValue;
			}
			newValue = getProperValue(newValue);			
			setCurrentPickerValue(newValue);
		}
	}

	private class OnAnyClickListener implements OnClickListener {

		private void incrementValue() {
			// At Integer.MAX_VALUE this overflows to a negative number, which then goes through
			// the same range check.
			int newValue = pickerValue + 1;
			newValue = getProperValue(newValue);
			setCurrentPickerValue(newValue);
		}

		private void decrementValue() {
			int newValue = pickerValue - 1;
			newValue = getProperValue(newValue);
			setCurrentPickerValue(newValue);
		}

		@Override
		public void onClick(View v) {
			// Pulls in typed text before stepping, so +1 applies to what the user typed rather
			// than to the last stored value.
			getEditedValue();
			if (v == plusButton)
				incrementValue();
			else if (v == minusButton)
				decrementValue();
		}
	}
}
