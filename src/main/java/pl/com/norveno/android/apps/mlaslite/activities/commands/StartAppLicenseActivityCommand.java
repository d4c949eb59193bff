/*
 * Opens AppLicenseActivity from the stored context and passes, under "REQUESTED_ORIENTATION_KEY",
 * the orientation currently held by the ScreenOrientationSetter singleton, so the licence screen
 * can match it.
 */
package pl.com.norveno.android.apps.mlaslite.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.view.ScreenOrientationSetter;

public class StartAppLicenseActivityCommand implements Command {

	/**
	 * Kept for the life of the command, so executeCommand can be run any number of times.
	 */
	private final Context context;

	public StartAppLicenseActivityCommand(Context context) {
		this.context = context;
	}

	@Override
	public void executeCommand() {
		final Intent appLicenseIntent = new Intent(context,
				AppLicenseActivity.class);
		appLicenseIntent.putExtra("REQUESTED_ORIENTATION_KEY",
					ScreenOrientationSetter.getInstance().getOrientation().orientation);
		context.startActivity(appLicenseIntent);
	}
}
