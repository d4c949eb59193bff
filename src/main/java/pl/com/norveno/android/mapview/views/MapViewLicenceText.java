/*
 * Wraps an inflated text view that shows licence text given as HTML, with links made tappable
 * through LinkMovementMethod. The constructor finds the text view, so setLicenceText works right
 * after construction, and null or empty input clears the text instead of being parsed.
 */
package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class MapViewLicenceText extends FrameLayout {

    private TextView licenceTextView;

    public MapViewLicenceText(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.map_view_licence, this);
        licenceTextView = (TextView) findViewById(R.id.map_view_licence_textView);
        licenceTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setLicenceText(String text) {
        if (!StringUtils.isNullOrEmpty(text)) {
            licenceTextView.setText(Html.fromHtml(text));
        } else {
            licenceTextView.setText(StringUtils.EMPTY);
        }
    }

}
