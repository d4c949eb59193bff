/*
 * Shows a caller-supplied row or column of image buttons in a frameless, dimmed dialog placed
 * against an anchor button. setDialogParameters must be called before the fragment is shown,
 * because onCreateView reads the stored layout, anchor and count. The window spans itemsNumber − 1
 * button cells along the chosen axis.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import pl.com.norveno.android.libs.mlas.R;

public class MultibuttonDialogFragment extends DialogFragment {

	public static final String TAG = MultibuttonDialogFragment.class.getSimpleName();

	private LinearLayout layout;
	private boolean horizontal;
	private boolean isSmall;
	private ImageButton button;
	private int itemsNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MultiButtonDialogTheme);
		setRetainInstance(false);
		setCancelable(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		int[] loc = new int[2];
		button.getLocationOnScreen(loc);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Gravity is BOTTOM|LEFT, so y is measured upward from the screen bottom; converting the
		// anchor's top edge this way places the window's bottom at the anchor's top.
		loc[1] = metrics.heightPixels - loc[1];
		int mapButtonSizePix = getResources().getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small : R.dimen.map_button_size_big);
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;

		if (horizontal) {
			// Centres the row on the anchor. For example, with 4 items, a button size of 100 and
			// anchor x 500, the width is 300 and x = 500 + 50 − 150 = 400, so the row's centre at
			// 550 matches the anchor's centre.
			params.width = (itemsNumber - 1) * mapButtonSizePix;
			params.height = mapButtonSizePix;
			params.x = loc[0] + mapButtonSizePix / 2 - (itemsNumber - 1) * mapButtonSizePix / 2;
			params.y = loc[1];
		} else {
			params.width = mapButtonSizePix;
			params.height = (itemsNumber - 1) * mapButtonSizePix;
			params.x = loc[0];
			params.y = loc[1];
		}

		params.dimAmount = 0.5f;
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		this.setCancelable(true);
		this.getDialog().setCanceledOnTouchOutside(true);
		return layout;
	}

	public void setDialogParameters(LinearLayout layoutToShow, int itemsNumber, ImageButton anchorButton, boolean horizontal, boolean smallButtons) {
		this.layout = layoutToShow;
		this.horizontal = horizontal;
		this.isSmall = smallButtons;
		this.button = anchorButton;
		this.itemsNumber = itemsNumber;
	}
}
