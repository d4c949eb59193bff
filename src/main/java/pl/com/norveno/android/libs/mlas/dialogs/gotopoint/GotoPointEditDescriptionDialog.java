package pl.com.norveno.android.libs.mlas.dialogs.gotopoint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

/**
 * This dialog is displayed when a new point is added or an existing point's
 * description changes.
 * 
 * Dialog displays EditText with point description. The "Save" button state is
 * updated upon any input change of this EditText (while still typing).
 * 
 * If we are changing description of an existing point ({@link #updatedPointId}
 * is not null), then the new description is saved when "Save" button was
 * pressed.
 * 
 * If we are adding a new point ({@link #updatedPointId} is null), then
 * {@link #newPoint} is a new point that will be added to the
 * {@link GotoPointMapComponent} with the new description when "Save" button
 * was pressed.
 * 
 */
public class GotoPointEditDescriptionDialog extends SherlockDialogFragment {

	static final boolean DEBUG = false;

	public static final String TAG = GotoPointEditDescriptionDialog.class.getSimpleName();
	private static final String NEW_POINT_KEY = "NEW_POINT_KEY";
	private static final String SELECT_NEW_POINT_KEY = "SELECT_NEW_POINT_KEY";
	private static final String UPDATED_POINT_ID_KEY = "UPDATED_POINT_ID_KEY";

	private String description;

	private Point newPoint = null;

	private boolean selectNewPoint = false;

	private Integer updatedPointId = null;

	private GotoPointMapComponent gotoComponent = null;

	private AlertDialog dialog;

	private int tempPointNumber = 0;

	private EditText descriptionEditText;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		gotoComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoPointMapComponent.class);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.goto_point_edit_description_dialog, null);

		descriptionEditText = ((EditText) view.findViewById(R.id.goto_point_edit_dialog_description));
		descriptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onSaveButtonClick();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
			}
		});

		if (null != savedInstanceState) {
			if (savedInstanceState.containsKey(UPDATED_POINT_ID_KEY)) {
				updatedPointId = savedInstanceState.getInt(UPDATED_POINT_ID_KEY);
			} else {
				updatedPointId = null;
			}

			if (savedInstanceState.containsKey(NEW_POINT_KEY)) {
				try {
					WKTReader wktReader1 = new WKTReader();
					newPoint = (Point) wktReader1.read(savedInstanceState.getString(NEW_POINT_KEY));
				} catch (ParseException e) {
					e.printStackTrace();
					newPoint = null;
				}
			} else {
				newPoint = null;
			}

			if (savedInstanceState.containsKey(SELECT_NEW_POINT_KEY)) {
				selectNewPoint = savedInstanceState.getBoolean(SELECT_NEW_POINT_KEY);
			}
		}

		// For a new point the default description is regenerated from the component's current
		// highest number plus one, so after a restore it may differ from the text shown before.
		// For example, with a highest number of 4 the text becomes the format filled with 5.
		if (updatedPointId == null) {
			tempPointNumber = gotoComponent.getMaxPointNumber() + 1;
			String gotoPointDescriptionFormat = getString(R.string.goto_point_description_format);
			description = String.format(gotoPointDescriptionFormat, tempPointNumber);

			// Only after a restore is the regenerated default written into the field. The
			// fresh-start case below handles the first display for both modes.
			if (null != savedInstanceState) {
				updateDescriptionEditText();
			}
		}

		// On a fresh start the field is filled from whatever the setup call stored. After a
		// restore in update mode the field is left as the system restored it, because the
		// description itself is not saved to the bundle.
		if (null == savedInstanceState) {
			updateDescriptionEditText();
		}

		builder.setTitle(R.string.goto_point_edit_dialog_title);
		builder.setView(view);

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// The watcher and the initial button state are attached only once the dialog is shown.
		// Before that, getButton returns no positive button to enable or disable.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				descriptionEditText.addTextChangedListener(descriptionTextWatcher);
				updateSaveButton();
			}
		});
		return dialog;
	}

	@Override
	public void onDestroyView() {
		// This detaches the watcher so a field that outlives this view cannot call
		// updateSaveButton against a dialog that is gone.
		if (descriptionEditText != null) {
			descriptionEditText.removeTextChangedListener(descriptionTextWatcher);
		}

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle stateBundle) {
		super.onSaveInstanceState(stateBundle);

		// A point id is written only in update mode. Its absence on restore is what puts the
		// dialog back into add mode.
		if (null != updatedPointId) {
			stateBundle.putInt(UPDATED_POINT_ID_KEY, updatedPointId);
		}
		// The point is stored as WKT text because a Bundle cannot hold the geometry object. On
		// restore, a parse failure leaves newPoint null.
		if (null != newPoint) {
			WKTWriter wktWriter1 = new WKTWriter();
			stateBundle.putString(NEW_POINT_KEY, wktWriter1.write(newPoint));
		}
		stateBundle.putBoolean(SELECT_NEW_POINT_KEY, selectNewPoint);
	}

	private final TextWatcher descriptionTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateSaveButton();
		}
	};

	/**
	 * @return Description from the dialog's EditText.
	 */
	private String getDescription() {
		return (null != descriptionEditText) ? descriptionEditText.getEditableText().toString() : null;
	}

	/**
	 * Sets up the dialog for adding a new point. <br/>
	 * Sets fields: <br/>
	 * {@link #newPoint} to <code>newPoint</code>, <br/>
	 * {@link #updatedPointId} to null, <br/>
	 * {@link #description} to null (generated automatically from the {@link #tempPointNumber}).
	 */
	public void setupAddNew(Point newPoint, boolean selectNewPoint) {
		this.newPoint = newPoint;
		this.updatedPointId = null;
		this.description = null;
		this.selectNewPoint = selectNewPoint;
	}

	/**
	 * Sets up the dialog for updating an existing point.<br/>
	 * Sets fields: <br/>
	 * {@link #updatedPointId} to pointId, <br/>
	 * {@link #description} to description, <br/>
	 * {@link #newPoint} to null.
	 */
	public void setUpdateParams(int pointId, String description) {
		this.newPoint = null;
		this.updatedPointId = pointId;
		this.description = description;
		this.selectNewPoint = false;
	}

	private void updateDescriptionEditText() {
		Editable editable = descriptionEditText.getText();
		editable.clear();
		// A null or empty description leaves the field empty, which keeps Save disabled.
		if (!StringUtils.isNullOrEmpty(description)) {
			editable.append(description);
		}
	}

	private void updateSaveButton() {
		boolean isSaveEnabled = false;
		if (null != descriptionEditText) {
			// Save stays disabled while the text is empty. Whitespace-only text still counts as
			// non-empty.
			isSaveEnabled = !StringUtils.isNullOrEmpty(descriptionEditText.getText().toString());
		}

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isSaveEnabled);
	}

	private void onSaveButtonClick() {
		// The mode is chosen by updatedPointId: null means add, anything else means update. The
		// dialog closes only when the component call did not throw IllegalStateException.
		if (updatedPointId == null) {
			if (addNewPoint()) {
				this.dismiss();
			}
		} else {
			if (updatePointDescription()) {
				this.dismiss();
			}
		}
	}

	private boolean updatePointDescription() {
		boolean result = false;

		try {
			gotoComponent.setPointDescription(updatedPointId, getDescription());
			result = true;
		} catch (IllegalStateException ex) {
			Log.e(TAG, "updatePointDescription - IllegalStateException: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			result = false;
		}

		return result;
	}

	private boolean addNewPoint() {
		boolean result = false;

		try {
			// The generated number is passed only while the user left the default text unchanged.
			// Once edited, null is passed, so the text no longer claims that number.
			boolean hasPointNumberInDescription = StringUtils.equals(description, getDescription());
			gotoComponent.addGotoPoint(newPoint, getDescription(), hasPointNumberInDescription ? tempPointNumber : null, selectNewPoint);
			result = true;
		} catch (IllegalStateException ex) {
			Log.e(TAG, "addNewPoint - IllegalStateException: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Listener for "Save" button clicks.
	 */
	public interface OnSaveClickListener {
		boolean onSaveClick(GotoPointEditDescriptionDialog dialog);
	}
}
