/*
 * Shows two date pickers cut down to their year fields so the user can choose a from/to range of
 * years. The caller supplies the initial years and a YearsPicked callback before showing the
 * dialog. On Save, the range is checked against each picker's bounds and ordering, then reported
 * through the callback. The Save button's handler is replaced once the dialog is shown, so an
 * invalid range leaves the dialog open behind an error message.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.lang.reflect.Field;
import java.util.Calendar;

import pl.com.norveno.android.libs.mlas.R;

public class SilpYearsPickerDialog extends SherlockDialogFragment
{
  private static final String TAG = SilpYearsPickerDialog.class.getSimpleName();

  private DatePicker dateFromPicker;
  private DatePicker dateToPicker;

  /**
   * Both years are set by setPreviouslyPickedYears before the dialog is created; otherwise the
   * pickers start at year 0.
   */
  private int yearFrom;
  private int yearTo;

  /**
   * Must be set through setYearsPickedFeedback before Save is tapped, because it is called without
   * a null check.
   */
  private YearsPicked yearsFeedback;

  public interface YearsPicked
  {
    public void onYearsPicked(int from, int to);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.silp_data_tab_year_range_title);

    // Setting save button which is overrided later to override the dismiss
    // behavior after clicking the button
    builder.setNeutralButton(R.string.save, null);

    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.silp_year_picker, null);
    dateFromPicker = (DatePicker)view.findViewById(R.id.silp_data_tab_import_date_from);
    dateToPicker = (DatePicker)view.findViewById(R.id.silp_data_tab_import_date_to);

    // Hides the day and month parts so only the year spinner remains visible.
    removeUnnecessaryFields(dateToPicker);
    removeUnnecessaryFields(dateFromPicker);

    builder.setView(view);
    final AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnShowListener(new OnShowListener() {

      @Override
      public void onShow(DialogInterface shownDialog)
      {
        // The button exists only after show, and attaching this listener overrides the builder's
        // auto-dismiss.
        Button b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        b.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view)
          {
            // Clearing focus commits a year typed into a spinner's text field, so getYear reads
            // the edited value.
            dateFromPicker.clearFocus();
            dateToPicker.clearFocus();
            if (isRangeCorrect(dateFromPicker, dateToPicker))
            {
              yearsFeedback.onYearsPicked(dateFromPicker.getYear(), dateToPicker.getYear());
              dialog.dismiss();
            }
            else
            {
              showIncorrectRangeDialog();
            }
          }
        });
      }
    });

    // Day and month are fixed because only the year is ever compared or reported.
    dateFromPicker.updateDate(yearFrom, 1, 1);
    dateToPicker.updateDate(yearTo, 1, 1);
    return dialog;
  }

  private void showIncorrectRangeDialog()
  {
    // shown when the picked range of years is incorrect
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.drawable.ic_action_warning);
    builder.setTitle(R.string.dialog_title_error);
    builder.setMessage(R.string.silp_data_tab_year_range_incorrect);
    builder.setPositiveButton(R.string.ok, null);
    builder.show();
  }

  public void setYearsPickedFeedback(YearsPicked yearsPicked)
  {
    yearsFeedback = yearsPicked;
  }

  public void setPreviouslyPickedYears(int from, int to)
  {
    yearFrom = from;
    yearTo = to;
  }

  private boolean isRangeCorrect(DatePicker from, DatePicker to)
  {
    // Both dates must lie within their picker's limits, and from must not follow to. For example,
    // 2010 to 2012 passes, 2012 to 2012 passes and 2013 to 2012 fails.
    return isTimeValid(to) && isTimeValid(from) && from.getYear() <= to.getYear();
  }

  private boolean isTimeValid(DatePicker picker)
  {
    // Compares a full timestamp, built from the picker's date, against the picker's own min and
    // max dates.
    return getMillisFromDate(picker) <= picker.getMaxDate() && getMillisFromDate(picker) >= picker.getMinDate();
  }

  private long getMillisFromDate(DatePicker picker)
  {
    // The calendar keeps the current time of day; only day, month and year are replaced.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
    cal.set(Calendar.MONTH, picker.getMonth());
    cal.set(Calendar.YEAR, picker.getYear());

    return cal.getTimeInMillis();
  }

  private void removeUnnecessaryFields(DatePicker datePicker)
  {
    try
    {
      // Reflection finds the internal spinner fields by name, searching only fields declared
      // directly on the picker's runtime class. Names that are absent are skipped, and reflection
      // errors are only logged, leaving the picker fully visible.
      Field[] fields = datePicker.getClass().getDeclaredFields();
      for (Field field : fields)
      {
        if (field.getName().equals("mDayPicker") || //
            field.getName().equals("mDaySpinner") || //
            field.getName().equals("mMonthPicker") || //
            field.getName().equals("mMonthSpinner"))
        {
          field.setAccessible(true);
          Object dayPicker = new Object();
          dayPicker = field.get(datePicker);
          ((View)dayPicker).setVisibility(View.GONE);
        }
      }
    }
    catch (SecurityException e)
    {
      Log.e(TAG, e.getMessage());
    }
    catch (IllegalArgumentException e)
    {
      Log.e(TAG, e.getMessage());
    }
    catch (IllegalAccessException e)
    {
      Log.e(TAG, e.getMessage());
    }
  }
}
