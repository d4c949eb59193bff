package pl.com.norveno.android.libs.gps.dialogs;

/**
 * This interface gives feedback form dialogs to interested objects.
 */
public interface GpsComponentConfigDialogFeedback {

	/**
	 * This method provides feedback to listener, which will be called after dialogs dismiss
	 */
	public void onDismissConfigDialog();
}
