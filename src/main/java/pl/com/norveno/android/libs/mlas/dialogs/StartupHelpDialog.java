/*
 * Shows the startup help when there is no data, with a "do not show again" checkbox whose state is
 * written straight to AppProperties. The checkbox state lives in a static field shared by all
 * instances, so a newly created dialog starts with the last choice. Cancelling the dialog is
 * forwarded to an optional cancel listener.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public class StartupHelpDialog extends SherlockDialogFragment
{
  private DialogInterface.OnCancelListener cancelListener;
  private static boolean doNotShowStartupHelp;
  /**
   * The listener is static and writes through to AppProperties on every change, so no save step is
   * needed when the dialog closes.
   */
  private static OnCheckedChangeListener doNotShowThisAgainCheckedChangeListener = new OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      doNotShowStartupHelp = isChecked;
      AppProperties.getInstance().setStartupNoDataDoNotShowHelpDialog(doNotShowStartupHelp);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.common_info_not_show_again, container);
    CheckBox doNotShowThisAgain = (CheckBox)view.findViewById(R.id.common_info_not_show_again_doNotShowThisAgain);
    doNotShowThisAgain.setOnCheckedChangeListener(doNotShowThisAgainCheckedChangeListener);
    doNotShowThisAgain.setVisibility(View.VISIBLE);
    // Set after the listener is attached, so restoring a true value also writes it to
    // AppProperties again.
    doNotShowThisAgain.setChecked(doNotShowStartupHelp);
    Dialog dialog = getDialog();
    // Unlike the other dialogs here, touching outside closes this one, which counts as a cancel
    // and reaches onCancel.
    dialog.setCanceledOnTouchOutside(true);
    dialog.setTitle(R.string.startup_no_data_help_title);

    return view;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);

    if (cancelListener != null)
    {
      cancelListener.onCancel(dialog);
    }
  }
}
