/*
 * Shows the data import help dialog, optionally with a "do not show again" checkbox whose state is
 * held in a static flag and persisted through AppProperties. showDialog stores the mode and the
 * cancel listener, and then adds the fragment; onCreateView reads that mode, so it must be set
 * before the view is built. getShowDialogBeforeImport reports the inverse of the stored flag.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public class ImportDataHelpDialog extends SherlockDialogFragment {
	
	private static final String TAG = ImportDataHelpDialog.class.getSimpleName();
	
	/**
	 * Static, so every instance writes both the shared flag and the persisted property.
	 */
	private static OnCheckedChangeListener doNotShowThisAgainCheckedChangeListener = 
			new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			doNotShowHelpBeforeImport = isChecked;
			AppProperties.getInstance().setImportDataDoNotShowHelpDialog(doNotShowHelpBeforeImport);
		}
	};
	
	/**
	 * Read once, when the class loads; after that only the checkbox listener changes it.
	 */
	private static boolean doNotShowHelpBeforeImport = AppProperties.getInstance().getImportDataDoNotShowHelpDialog();
	
	private boolean showBeforeImport = false;

  @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
											Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.import_data_help, container);
		
		CheckBox doNotShowThisAgain = 
				(CheckBox) view.findViewById(R.id.common_info_not_show_again_doNotShowThisAgain);
		// The checkbox is wired and shown only in the before-import mode; otherwise it stays as
		// the layout defines it.
		if (showBeforeImport) {
			doNotShowThisAgain.setOnCheckedChangeListener(doNotShowThisAgainCheckedChangeListener);
			doNotShowThisAgain.setVisibility(View.VISIBLE);
			doNotShowThisAgain.setChecked(doNotShowHelpBeforeImport);
		}

		Dialog dialog = getDialog();
		dialog.setCanceledOnTouchOutside(true);
    dialog.setTitle(R.string.import_data_help_title);

    return view;
	}
	
	private DialogInterface.OnCancelListener cancelListener;
	
	@Override
  public void onCancel(DialogInterface dialog) {
	  super.onCancel(dialog);
	  // Called after the framework's own cancel handling; there is no callback when no listener
	  // was given.
	  if (cancelListener != null) {
	  	cancelListener.onCancel(dialog);
	  }
  }

  public static boolean getShowDialogBeforeImport() {
  	return !doNotShowHelpBeforeImport;
  }

  public void showDialog(
  		final FragmentManager fragmentManager,
			final boolean showBeforeImport,
			final DialogInterface.OnCancelListener cancelListener) {
  	// These fields must be set before the transaction commits, because onCreateView reads
  	// showBeforeImport.
  	this.showBeforeImport = showBeforeImport;
  	this.cancelListener = cancelListener;
  	FragmentTransaction ft = fragmentManager.beginTransaction();
  		ft.add(this, TAG);
	  	ft.commitAllowingStateLoss();
  }
	
}
