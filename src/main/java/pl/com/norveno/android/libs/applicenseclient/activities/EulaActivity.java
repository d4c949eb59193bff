/*
 * Shows the license agreement as formatted text on a single screen, and closes that screen when
 * the close button is tapped.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.applicenseclient.R;

public class EulaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.applicenseclient_eula);
		
		TextView eulaContent = (TextView) findViewById(R.id.applicenseclient_eula_content);
		String eulaText = getString(R.string.applicenseclient_eula_html_body);
		// The string resource holds HTML markup, so it is parsed into styled text instead of being
		// shown with its raw tags.
		eulaContent.setText(Html.fromHtml(eulaText));

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
	}

}
