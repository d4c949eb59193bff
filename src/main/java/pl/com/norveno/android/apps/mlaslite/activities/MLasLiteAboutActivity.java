/*
 * Extends the base about screen so that tapping the license registration status view opens the
 * license activity. The click listener is wired in onCreate and delegates to a command bound to
 * this activity.
 */
package pl.com.norveno.android.apps.mlaslite.activities;

import android.os.Bundle;
import android.view.View;

import pl.com.norveno.android.apps.mlaslite.R;
import pl.com.norveno.android.apps.mlaslite.activities.commands.StartAppLicenseActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.AppAboutActivity;

public class MLasLiteAboutActivity extends AppAboutActivity {
	private View showLicenseInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looked up after super.onCreate, which has to set the content view first for this id to
		// resolve.
		showLicenseInfo = findViewById(R.id.app_about_app_license_registration_status);
		showLicenseInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAppLicenseActivity();
			}
		});
	}
	
	private void showAppLicenseActivity() {		
		// A new command is built on every tap, so no command state carries over between clicks.
		new StartAppLicenseActivityCommand(this).executeCommand();
	}
}
