/*
 * Shows a waiting dialog while the map's rangefinder component is busy, and tells that component
 * to stop waiting when the user leaves. The component is looked up through the MapComponent
 * singleton when the dialog is built. The Cancel button and a cancel of the dialog both call
 * cancelWaiting on it. The component is kept only when both lookups return non-null; otherwise
 * either path does nothing.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.rangefinder.RangefinderComponent;

public class WaitingForRangefinderDialog extends DialogFragment
{
  public static final String TAG = WaitingForRangefinderDialog.class.getSimpleName();

  /**
   * Holds the RangefinderComponent itself, which is why that component can be assigned to this
   * interface type.
   */
  private CancelRangefinderDialog feedback;

  public interface CancelRangefinderDialog
  {
    void cancelWaiting();

  }

  /**
   * The field is left unchanged when either the map or its rangefinder is missing.
   */
  private void updateFeedback()
  {
    MapComponent mapComponent = MapComponent.getInstance();
    if (mapComponent != null)
    {
      RangefinderComponent rangefinderComponent = mapComponent.getRangefinderComponent();
      if (rangefinderComponent != null)
      {
        feedback = rangefinderComponent;
      }
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Get the layout inflater
    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.waiting_for_rangefinder_dialog, null);

    // Resolved before the buttons are built, so both cancel paths use the same component.
    updateFeedback();
    // Build the dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view)//
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            if (feedback != null)
            {
              feedback.cancelWaiting();
            }
          }
        });
    AlertDialog dialog = builder.create();

    // Touching outside is ignored, so the only ways out are the Cancel button or a back-key
    // cancel, which reaches onCancel.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);
    // A button click closes the dialog without counting as a cancel, so cancelWaiting runs only
    // once per exit.
    if (feedback != null)
    {
      feedback.cancelWaiting();
    }
  }
}
