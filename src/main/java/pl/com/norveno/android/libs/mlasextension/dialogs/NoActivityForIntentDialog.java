package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Dialog to inform user that no activity has been found to perform functionality
 */
public class NoActivityForIntentDialog extends DialogFragment {

	/**
	 * TAG for this dialog.
	 */
	public static final String TAG = NoActivityForIntentDialog.class.getSimpleName();

	/**
	 * Enum describing external intents that can actually fail
	 * 
	 */
	public enum ExternalIntents {
		/**
		 * Take photo with external camera
		 */
		TAKE_PHOTO,
		/**
		 * Pick existing photo from external gallery
		 */
		PICK_PHOTO,
		/**
		 * Record movie using external camera
		 */
		RECORD_MOVIE,
		/**
		 * Pick existing movie from external gallery
		 */
		PICK_MOVIE,
		/**
		 * Record voice using external recorder
		 */
		RECORD_VOICE,
		/**
		 * Pick audio file from external gallery
		 */
		PICK_VOICE,
		/**
		 * Open photo using external program
		 */
		OPEN_PHOTO,
		/**
		 * Play movie using external player
		 */
		PLAY_MOVIE,
		/**
		 * Play audio file using external player
		 */
		PLAY_AUDIO
	}

	/**
	 * External Intents
	 */
	private ExternalIntents[] intents;

	/**
	 * Key under which external intents are kept in saved state
	 */
	private static final String STATE_INTENTS = "intents";
	
	/**
	 * Set external intents to be listed in the dialog
	 * 
	 * @param intents
	 *            {@link ExternalIntents} to list
	 */
	public void setIntents(ExternalIntents[] intents) {
		// Must be called before the dialog is shown. buildCommunicate iterates over this array,
		// and a null array throws NullPointerException.
		this.intents = intents;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (intents == null && savedInstanceState != null) {
			intents = (ExternalIntents[]) savedInstanceState.getSerializable(STATE_INTENTS);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())//
				.setTitle(R.string.dialog_title_warning)//
				.setIcon(R.drawable.ic_action_about)//
				.setMessage(buildCommunicate())//
				.setPositiveButton(R.string.ok, null);

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_INTENTS, intents);
	}

	/**
	 * Create {@link String} with desired content of information
	 * 
	 * @return String to be shown in {@link NoActivityForIntentDialog}
	 */
	private String buildCommunicate() {
		// The result is a title line followed by one line per intent, each ending in "\n". For
		// example, [TAKE_PHOTO, PLAY_AUDIO] gives a title plus two lines.
		StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.externalintents_title));
		builder.append("\n");
		for (ExternalIntents intent : intents) {
			builder.append(getEnumNameFromResources(intent));
			builder.append("\n");
		}
		return builder.toString();
	}

	/**
	 * Retrieves name of {@link Enum} item using string resources. If no string resource was found returns enum name.
	 * 
	 * @param enumValue
	 *            {@link Enum} to get name against
	 * @return {@link String} object with name of enum item
	 */
	private String getEnumNameFromResources(Enum<?> enumValue) {
		String enumName;
		enumName = ResourcesHelper.getStringForEnum(getActivity(), enumValue);
		// Falls back to the constant name, for example "PICK_MOVIE", so a missing translation
		// still produces readable text.
		if (enumName == null) {
			enumName = enumValue.name();
		}
		return enumName;
	}
}
