/*
 * Decides what a back press does from a mode that can be changed at any time. handleOnBackPressed
 * returns false to let the activity handle the press normally, or true to consume it. In
 * CONFIRM_TO_CLOSE mode it also shows a dialog whose positive button finishes the activity.
 */
package pl.com.norveno.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import pl.com.norveno.android.libs.mlas.R;

public class OnBackPressedHandler{
	
	private OnBackPressedMode mode;
	
	public OnBackPressedHandler(OnBackPressedMode startMode){
		mode = startMode;
	}
	
	public boolean handleOnBackPressed(Activity activity){
		if(mode == OnBackPressedMode.STANDARD) //Pozwól obsłużyć zdarzenie standardowo
			return false;
		
		// Every mode other than STANDARD, including DISABLE_BACKBUTTON or a null mode, reaches the
		// final return true, so the press is swallowed.
		if(mode == OnBackPressedMode.CONFIRM_TO_CLOSE)
			showConfirmToFinishDialog(activity);
		
		//Odrzuć zdarzenie
		return true;
	}

	public OnBackPressedMode getMode() {
		return mode;
	}
	public void setMode(OnBackPressedMode mode) {
		this.mode = mode;
	}

	private void showConfirmToFinishDialog(Activity activity) {
		AlertDialog dlg = new AlertDialog.Builder(activity)
								.setIcon(R.drawable.ic_launcher)
								.setTitle(R.string.app_title_name)
								.setMessage(R.string.confirm_close_application_message)
								.setPositiveButton(R.string.close,new DialogOnClickListener(activity))
								.setNegativeButton(R.string.cancel, null)
								.setCancelable(true)
								.create();							
								
		dlg.show();						
	}
	
	private class DialogOnClickListener implements DialogInterface.OnClickListener{
		
		private final Activity activity;
		
		public DialogOnClickListener(Activity activity){
			this.activity = activity;
		}

		/**
		 * Only the positive button is wired here; the negative button and cancelling just dismiss
		 * the dialog.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if (which == AlertDialog.BUTTON_POSITIVE)
				activity.finish();	
		}		
	}
}
