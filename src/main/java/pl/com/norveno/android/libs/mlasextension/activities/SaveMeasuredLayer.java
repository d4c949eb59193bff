/*
 * Builds one editor view per attribute column of an AttributeTableItem, so the editors index
 * equals the column index. readForm reads the edited values back whenever the activity saves
 * state, returns, or changes a media list. Media rows report new and removed files through the
 * listener methods, and a new file waits in pendingPath and pendingAttr until onActivityResult
 * adds or deletes it. onSave parses the WKT, stores the editable columns through
 * saveMeasuredGeometry and finishes with a save result code. In view mode the same layout lists
 * only read-only media rows.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.AttributeTypeValue;
import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.amldata.MetaAttribute;
import pl.com.norveno.android.amldata.MetaLayer;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.AttributePickedDialog;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.BaseMultimediaRow;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.MovieRowView;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.PhotoRowView;

/**
 * Attribute form of a measured object. In edit mode (started by LayerMeasurementTool with the
 * layer as a MetaLayer, the object's uuid, attributes and WKT geometry in EPSG:2180) it saves the
 * object into the measurement layer's table and answers with extraSaveResult: 0 saved, 1 measurement
 * dropped, 2 back to measuring (with the attributes typed so far). In view mode (started by
 * AttributeTableActivity with the layer's table name and the object's PK_UID) it shows the
 * object's photos and films.
 */
public class SaveMeasuredLayer extends Activity implements AttributePickedDialog.AttributePickerListener,
		BaseMultimediaRow.OnMultimediaItemListener {

	public static final String EXTRA_EDIT_MODE = "EditMode";
	public static final String EXTRA_ATTRIBUTES = "extraAttributes";
	public static final String EXTRA_LAYER_NAME = "extraLayerName";
	public static final String EXTRA_UUID = "extraUuid";
	public static final String EXTRA_WKT = "extraWkt";
	public static final String EXTRA_PK_UID = "extraPkUid";
	public static final String EXTRA_SAVE_RESULT = "extraSaveResult";
	public static final int SAVE_RESULT_SAVED = 0;
	public static final int SAVE_RESULT_DROPPED = 1;
	public static final int SAVE_RESULT_CONTINUE = 2;

	/**
	 * Keys for the file awaiting the camera or picker. They are kept across recreation so the
	 * result still lands in the right column.
	 */
	private static final String KEY_PENDING_PATH = "pendingPath";
	private static final String KEY_PENDING_ATTR = "pendingAttr";

	private AttributeTableItem attributes;
	private MetaLayer layer;
	private String uuid;
	private String wkt;
	private boolean editMode;
	/**
	 * One view per column, in column order, so editors.get(i) is the editor of column i.
	 */
	private final List<View> editors = new ArrayList<View>();
	private String pendingPath;
	private String pendingAttr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_measured_layer);
		Bundle extras = getIntent().getExtras();
		LinearLayout form = (LinearLayout) findViewById(R.id.save_measured_layer_form);
		Parcelable layerExtra = extras.getParcelable(EXTRA_LAYER_NAME);
		// The type of this extra picks the mode: a MetaLayer gives the edit form, and anything
		// else is read as the table name string below.
		if (layerExtra instanceof MetaLayer) {
			layer = (MetaLayer) layerExtra;
			editMode = extras.getBoolean(EXTRA_EDIT_MODE);
			uuid = extras.getString(EXTRA_UUID);
			wkt = extras.getString(EXTRA_WKT);
			// After recreation the saved form values win over the intent's originals, so typed
			// text survives a rotation.
			attributes = savedInstanceState != null
					? (AttributeTableItem) savedInstanceState.getParcelable(EXTRA_ATTRIBUTES)
					: (AttributeTableItem) extras.getParcelable(EXTRA_ATTRIBUTES);
			if (savedInstanceState != null) {
				pendingPath = savedInstanceState.getString(KEY_PENDING_PATH);
				pendingAttr = savedInstanceState.getString(KEY_PENDING_ATTR);
			}
			setTitle(layer.description);
			buildForm(form);
		} else {
			// view mode: the table name is a plain string here
			attributes = findRow(extras.getString(EXTRA_LAYER_NAME), extras.getInt(EXTRA_PK_UID));
			// View mode has no save or drop buttons. If no row with the PK_UID is found, the form
			// stays empty.
			findViewById(R.id.save_measured_layer_buttons).setVisibility(View.GONE);
			if (attributes != null) {
				buildMediaView(form);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the edit form has values to keep, and readForm needs the attributes and editors
		// built in onCreate.
		if (layer != null) {
			outState.putParcelable(EXTRA_ATTRIBUTES, readForm());
			outState.putString(KEY_PENDING_PATH, pendingPath);
			outState.putString(KEY_PENDING_ATTR, pendingAttr);
		}
	}

	private AttributeTableItem findRow(String table, int pkUid) {
		// Asks for pages at offsets 0, 1000, 2000 … and stops at the first page shorter than 1000.
		// With 2500 rows the third page holds 500, so a PK_UID not found by then gives null.
		for (int start = 0;; start += 1000) {
			List<AttributeTableItem> page = AMLDatabase.getInstance().getAttributeTableItems(table, null, start);
			for (AttributeTableItem item : page) {
				if (item.getColumnId() == pkUid) {
					return item;
				}
			}
			if (page.size() < 1000) {
				return null;
			}
		}
	}

	private void buildMediaView(LinearLayout form) {
		for (int i = 0; i < attributes.getColumns().size(); i++) {
			AttributeTypes type = attributes.getTypes().get(i);
			// Only photo and film columns are shown, as read-only rows with no listener.
			if (type == AttributeTypes.PHOTO || type == AttributeTypes.MOVIE) {
				addLabel(form, attributes.getColumns().get(i));
				BaseMultimediaRow row = type == AttributeTypes.PHOTO ? new PhotoRowView(this) : new MovieRowView(this);
				row.setReadOnly(true);
				row.loadItems(mediaFiles(attributes.getValues().get(i)));
				form.addView(row);
			}
		}
	}

	private void buildForm(LinearLayout form) {
		for (int i = 0; i < attributes.getColumns().size(); i++) {
			String name = attributes.getColumns().get(i);
			AttributeTypes type = attributes.getTypes().get(i);
			String value = attributes.getValues().get(i);
			MetaAttribute meta = layer.findAttribute(name, true);
			// The label prefers the attribute's description from the layer metadata and falls back
			// to the column name.
			addLabel(form, meta != null && !StringUtils.isNullOrEmpty(meta.attrDescription) ? meta.attrDescription : name);
			View editor;
			// A media row keeps the object's uuid and the column name for the new files it offers,
			// and reports to this activity.
			if (type == AttributeTypes.PHOTO || type == AttributeTypes.MOVIE) {
				BaseMultimediaRow row = type == AttributeTypes.PHOTO ? new PhotoRowView(this) : new MovieRowView(this);
				row.setOnMultimediaItemListener(this);
				row.addCreateNewItem(uuid, name);
				row.loadItems(mediaFiles(value));
				editor = row;
			} else if (!type.canBeEdited || type == AttributeTypes.MOD_DATE || type == AttributeTypes.RECORD) {
				// Columns that can't be edited, plus MOD_DATE and RECORD, are shown as plain text.
				// Being TextViews, readForm still reads their text back.
				TextView text = new TextView(this);
				text.setText(value);
				editor = text;
			} else if (meta != null && meta.attributeValues != null && !meta.attributeValues.isEmpty()) {
				// A column with a list of allowed values gets a button that opens
				// AttributePickedDialog. The captured index comes back in
				// onFinishAttributePickerDialog to find this button.
				final int index = i;
				final ArrayList<String> values = new ArrayList<String>(meta.attributeValues);
				Button button = new Button(this);
				button.setText(value);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle args = new Bundle();
						args.putStringArrayList(AttributePickedDialog.KEY_ATTR_VALUES, values);
						args.putInt(AttributePickedDialog.KEY_ATTRIBUTES_INDEX, index);
						AttributePickedDialog dialog = new AttributePickedDialog();
						dialog.setArguments(args);
						dialog.show(getFragmentManager(), AttributePickedDialog.TAG);
					}
				});
				editor = button;
			} else {
				EditText edit = new EditText(this);
				edit.setText(value);
				// INTEGER allows a sign, and DOUBLE also allows a decimal point; other types take
				// free text.
				if (type == AttributeTypes.INTEGER) {
					edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else if (type == AttributeTypes.DOUBLE) {
					edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
				editor = edit;
			}
			// Exactly one editor per column, whatever its kind, keeps the index match.
			editors.add(editor);
			form.addView(editor);
		}
	}

	private void addLabel(LinearLayout form, String text) {
		TextView label = new TextView(this);
		label.setText(text);
		form.addView(label);
	}

	private static ArrayList<File> mediaFiles(String value) {
		ArrayList<File> files = new ArrayList<File>();
		// With no registered storage or no media folder, the list stays empty.
		File dir = MultimediaStorage.getInstance() == null ? null : MultimediaStorage.getInstance().getMultimediaDir();
		if (dir != null && value != null) {
			// The value is a ';'-separated list of file names in the media folder. For example,
			// "a.jpg; b.jpg" gives a.jpg and b.jpg there, and blank names are skipped.
			for (String name : StringUtils.splitStringByChar(value, ';')) {
				if (!StringUtils.isNullOrEmpty(name.trim())) {
					files.add(new File(dir, name.trim()));
				}
			}
		}
		return files;
	}

	/** @return the attributes with the values now in the form */
	private AttributeTableItem readForm() {
		// Starts from the current values so media columns, whose rows are not TextViews, keep
		// their lists. Buttons and EditTexts are TextViews and give their current text.
		ArrayList<String> values = new ArrayList<String>(attributes.getValues());
		for (int i = 0; i < editors.size(); i++) {
			View editor = editors.get(i);
			if (editor instanceof TextView) {
				values.set(i, ((TextView) editor).getText().toString());
			}
		}
		// A new item each time, with table name, column id, columns and types carried over.
		return new AttributeTableItem(attributes.getTableName(), attributes.getColumnId(),
				attributes.getColumns(), values, attributes.getTypes());
	}

	private int columnOf(String attrName) {
		return attributes.getColumns().indexOf(attrName);
	}

	/**
	 * The index is the one put into the dialog's arguments in buildForm, where the picker button
	 * was built.
	 */
	@Override
	public void onFinishAttributePickerDialog(int attributeIndex, String value) {
		((Button) editors.get(attributeIndex)).setText(value);
	}

	@Override
	public void onNewItem(int mediaType, String path, String attrName) {
		// Remembered until onActivityResult decides whether the file joins the column or is
		// deleted.
		pendingPath = path;
		pendingAttr = attrName;
	}

	@Override
	public void onRemoveItem(File file, String attrName) {
		// Reading the form first keeps typed values, which would otherwise be lost when attributes
		// is replaced. The row drops the file from its own list after this call returns.
		attributes = readForm();
		int column = columnOf(attrName);
		ArrayList<String> names = StringUtils.splitStringByChar(attributes.getValues().get(column), ';');
		names.remove(file.getName());
		attributes.getValues().set(column, StringUtils.mergeItemsWithChar(names, ';'));
		// The file is removed from storage as well, not only from the object's list.
		file.delete();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with nothing pending, or for a column not in this form, is ignored.
		if (pendingPath == null || columnOf(pendingAttr) < 0) {
			return;
		}
		File file = new File(pendingPath);
		boolean picked = requestCode == PhotoRowView.PICK_IMAGE_ACTIVITY_REQUEST_CODE
				|| requestCode == MovieRowView.PICK_VIDEO_ACTIVITY_REQUEST_CODE;
		// For the gallery request codes, the chosen content is copied into the pending file. For
		// other codes, the file is taken as already written.
		if (resultCode == RESULT_OK && picked && data != null && data.getData() != null) {
			copy(data, file);
		}
		int column = columnOf(pendingAttr);
		// An empty file counts as failed: a cancelled or failed capture or copy deletes it instead
		// of adding its name to the column's list and reloading the row.
		if (resultCode == RESULT_OK && file.length() > 0) {
			attributes = readForm();
			ArrayList<String> names = StringUtils.splitStringByChar(attributes.getValues().get(column), ';');
			names.add(file.getName());
			attributes.getValues().set(column, StringUtils.mergeItemsWithChar(names, ';'));
			((BaseMultimediaRow) editors.get(column)).loadItems(mediaFiles(attributes.getValues().get(column)));
		} else {
			file.delete();
		}
		// Cleared so that a later result for another request isn't attached to this file.
		pendingPath = null;
		pendingAttr = null;
	}

	private void copy(Intent data, File target) {
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				// Copies 8 KB at a time until read returns no more bytes. Both streams are closed
				// even when writing fails.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A half-copied target is removed, so onActivityResult sees length 0 and doesn't list
			// it.
			target.delete();
		}
	}

	/** Save button. */
	public void onSave(View view) {
		AttributeTableItem item = readForm();
		Geometry geometry;
		try {
			// Invalid WKT stops the save with an IllegalArgumentException before anything is
			// written.
			geometry = new WKTReader().read(wkt);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
		// WKT carries no SRID, so the PL1992 one is set here before the database gets the
		// geometry.
		geometry.setSRID(SpatialReferenceSystem.PL1992.srid);
		List<LayerAttributeValue> values = new ArrayList<LayerAttributeValue>();
		for (int i = 0; i < item.getColumns().size(); i++) {
			AttributeTypes type = item.getTypes().get(i);
			// MOD_DATE is filled here, not from the form: in edit mode from AttributeTypeValue for
			// the uuid, otherwise empty. Other columns are stored only when editable and not
			// geometry.
			if (type == AttributeTypes.MOD_DATE) {
				values.add(new LayerAttributeValue(item.getColumns().get(i),
						editMode ? AttributeTypeValue.getAttributeValue(type, uuid) : ""));
			} else if (type.canBeEdited && !AttributeTypes.isGeometryAttribute(type)) {
				values.add(new LayerAttributeValue(item.getColumns().get(i), item.getValues().get(i)));
			}
		}
		// editMode goes to the database along with the values. Once the call returns, the activity
		// ends with SAVE_RESULT_SAVED.
		AMLDatabase.getInstance().saveMeasuredGeometry(layer.layerName, uuid, values, geometry, editMode);
		finishWith(SAVE_RESULT_SAVED, null);
	}

	/** Drop button: the measurement is given up. */
	public void onDrop(View view) {
		finishWith(SAVE_RESULT_DROPPED, null);
	}

	@Override
	public void onBackPressed() {
		// In edit mode, Back keeps the work: it returns SAVE_RESULT_CONTINUE with the current form
		// so measuring can go on with these attributes.
		if (layer != null) {
			finishWith(SAVE_RESULT_CONTINUE, readForm());
		} else {
			super.onBackPressed();
		}
	}

	private void finishWith(int saveResult, AttributeTableItem item) {
		Intent result = new Intent();
		result.putExtra(EXTRA_SAVE_RESULT, saveResult);
		if (item != null) {
			result.putExtra(EXTRA_ATTRIBUTES, item);
		}
		// RESULT_OK is set for every outcome, so callers must read EXTRA_SAVE_RESULT to tell
		// saved, dropped and continue apart.
		setResult(RESULT_OK, result);
		finish();
	}
}
