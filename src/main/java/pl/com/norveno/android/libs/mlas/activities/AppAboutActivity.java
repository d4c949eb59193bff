/*
 * Shows the about screen with the installed version name from the package manager and map licence
 * lines read from MetaDatabase, rendered as HTML. On first creation both texts are computed. After
 * recreation they are restored from the saved Bundle instead, and the licence header's visibility
 * is recomputed from the restored text. The raw licence HTML is kept in a field so it can be saved
 * without reading it back from the styled view.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;

import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.view.ScreenOrientationSetter;

public class AppAboutActivity extends SherlockFragmentActivity {

	// Debugging
    private static final boolean DEBUG = false;
    private static final String TAG = AppAboutActivity.class.getSimpleName();
    
    private static final String VERSION_VIEW_TEXT_KEY = "versionView.Text";
    private static final String EXTERNALSOURCES_VIEW_TEXT_KEY = "externalSourcesView.Text";

	private TextView versionView;
	private TextView externalSourcesView;
	private TextView externalSourcesHeaderView;
	private String externalSourcesViewText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The orientation is requested only on first creation, not when the activity is rebuilt
		// from saved state.
		if(savedInstanceState == null) {
			//change screen orientation only when it is first creation
			setRequestedOrientation(ScreenOrientationSetter.getInstance().getOrientation().orientation);
		}

		setContentView(R.layout.app_about);
		
		versionView = (TextView) findViewById(R.id.app_about_app_version);
		TextView developedByView = (TextView) findViewById(R.id.app_about_app_developed_by);
		externalSourcesView = (TextView) findViewById(R.id.app_about_external_sources);
		externalSourcesHeaderView = (TextView) findViewById(R.id.app_about_external_sources_header);
		
		// Support url in HTML text of views
		developedByView.setMovementMethod(LinkMovementMethod.getInstance());
		externalSourcesView.setMovementMethod(LinkMovementMethod.getInstance());
		
		// The restore path reads back exactly what onSaveInstanceState stored: the plain version
		// string and the raw licence HTML. The HTML is then re-parsed, because a Spanned value is
		// not kept.
		if(savedInstanceState != null) {
			versionView.setText(savedInstanceState.getString(VERSION_VIEW_TEXT_KEY));
			
			externalSourcesViewText = savedInstanceState.getString(EXTERNALSOURCES_VIEW_TEXT_KEY);
			Spanned formatedLicence = Html.fromHtml(externalSourcesViewText);
			externalSourcesView.setText(formatedLicence);
			// An empty restored licence text hides the header, so the screen looks the same as
			// after a first creation with no licences.
			externalSourcesHeaderView.setVisibility(
					StringUtils.isNullOrEmpty(externalSourcesViewText)?View.GONE:View.VISIBLE);
			
		} else {
			setVersionText();
			setExternalDataSources();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		
		// The version is saved as the view's displayed text, prefix included, so restoring it
		// needs no package lookup.
		if(versionView != null) {
			outState.putString(VERSION_VIEW_TEXT_KEY, versionView.getText().toString());
		}
		if(externalSourcesViewText != null) {
			outState.putString(EXTERNALSOURCES_VIEW_TEXT_KEY, externalSourcesViewText);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Joins the non-null licence entries with <br/> separators, with none before the first.
	 * Example: ["A", null, "B"] becomes "A<br/>B". The header is only switched to visible when
	 * some text exists; otherwise it keeps its layout-defined visibility. The result is never
	 * null, so it is always saved.
	 */
	private void setExternalDataSources() {
		List<String> licences = MetaDatabase.getInstance().getMapLicenceInfo();
		StringBuilder text = new StringBuilder();
		String lic = null;
		for(int i=0; i<licences.size(); i++) {
			lic = licences.get(i);
			if(lic != null) {
				if(text.length()>0) {
					text.append("<br/>");
				}
				text.append(lic);
			}
		}
		if(text.length() > 0) {
			externalSourcesHeaderView.setVisibility(View.VISIBLE);
		}
		externalSourcesViewText = text.toString();
		Spanned formatedLicence = Html.fromHtml(externalSourcesViewText);
		externalSourcesView.setText(formatedLicence);
	}

	/**
	 * Sets version text in view
	 */
	private void setVersionText() {
		// On NameNotFoundException the version stays empty, and the view shows only the prefix.
		String version = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			Log.e(TAG, "setVersionText(): " + e.getMessage());
			e.printStackTrace();
		}
		versionView.setText(getString(R.string.about_version_prefix) + version);
	}
	
}
