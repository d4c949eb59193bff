package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * A horizontally scrolled row of ImageItem cells holding the media files of one attribute of a
 * measured object. Subclasses add the cell that creates a new file and open a file in full. The
 * host hears of new and removed files through OnMultimediaItemListener.
 */
public abstract class BaseMultimediaRow extends HorizontalScrollView {

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_AUDIO = 3;

	/** Action offered on a long press of a file cell. */
	protected static final ActionItem[] actionItemRemove = { new ActionItem(
			R.drawable.common_trashcan_with_tool_background, R.string.gps_measurment_save_layer_remove_item) };

	/**
	 * Told of a file about to be made for an attribute (before the camera or picker starts) and
	 * of a file removed from the row.
	 */
	public interface OnMultimediaItemListener {
		void onNewItem(int mediaType, String path, String attrName);

		void onRemoveItem(File file, String attrName);
	}

	protected boolean readOnly = false;
	protected String uuid;
	protected String attrName;
	protected LinearLayout imagesRowLayout;
	protected ArrayList<File> items = new ArrayList<File>();
	private OnMultimediaItemListener listener;

	public BaseMultimediaRow(Context context) {
		super(context);
		imagesRowLayout = new LinearLayout(context);
		imagesRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		// A scroll view takes a single child, so the cells go into this horizontal layout.
		addView(imagesRowLayout);
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setOnMultimediaItemListener(OnMultimediaItemListener listener) {
		this.listener = listener;
	}

	/** Lets the row offer a new file for the attribute of the object with the given uuid. */
	public void addCreateNewItem(String uuid, String attrName) {
		this.uuid = uuid;
		this.attrName = attrName;
	}

	public void loadItems(ArrayList<File> items) {
		// The given list is held as it is, not copied.
		this.items = items;
	}

	protected abstract void openFullItem(File item);

	/**
	 * @return a file:// uri of a new, timestamped file for this object's attribute in the media
	 * folder, or null when the folder can't be had
	 */
	protected Uri getOutputMediaFileUri(int type) {
		MultimediaStorage storage = MultimediaStorage.getInstance();
		File dir = storage == null ? null : storage.getMultimediaDir();
		if (dir == null) {
			return null;
		}
		// The name is uuid_attribute_time plus the extension. Milliseconds keep two files made
		// within the same second apart.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(new Date());
		// Any type other than video or audio gets .jpg.
		String extension = type == MEDIA_TYPE_VIDEO ? ".mp4" : type == MEDIA_TYPE_AUDIO ? ".3gp" : ".jpg";
		File file = new File(dir, uuid + "_" + attrName + "_" + time + extension);
		try {
			// createNewFile fails when the file already exists, so an existing file is never
			// overwritten. That case returns null, as an I/O error does.
			if (!file.createNewFile()) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return Uri.fromFile(file);
	}

	protected void notifyOnNewItemListener(int type, String path, String attrName) {
		if (listener != null) {
			listener.onNewItem(type, path, attrName);
		}
	}

	protected void showNoFileError(String fileName) {
		// The error string takes the file name as its format argument.
		String text = String.format(Locale.ENGLISH,
				getResources().getString(R.string.gps_measurment_save_layer_multimedia_tab_no_file_error), fileName);
		AlertDialog alert = new AlertDialog.Builder(getContext()).setIcon(R.drawable.ic_action_warning)
				.setMessage(text).setNeutralButton(R.string.ok, null).create();
		alert.setCanceledOnTouchOutside(true);
		// Must come before show, because a window feature can only be requested before the content
		// is created.
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}

	/** Offers the actions for a file of the row; removing takes it off the row and tells the host. */
	protected void showDialogOnItem(final File item, final ActionItem[] actionItems) {
		ListAdapter adapter = new ActionItemAdapter(getContext(), actionItems);
		AlertDialog alert = new AlertDialog.Builder(getContext())
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Actions are told apart by their title resource.
						if (actionItems[which].titleResource == R.string.gps_measurment_save_layer_remove_item) {
							// The host is told first, then the row reloads from a copy without the
							// file. items itself is not modified in place.
							ArrayList<File> left = new ArrayList<File>(items);
							left.remove(item);
							if (listener != null) {
								listener.onRemoveItem(item, attrName);
							}
							loadItems(left);
						}
					}
				}).create();
		alert.setCanceledOnTouchOutside(true);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}
}
