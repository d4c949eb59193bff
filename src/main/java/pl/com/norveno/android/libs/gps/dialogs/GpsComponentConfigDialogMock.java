/*
 * Lets the user browse external storage and pick an NMEA log file for mock GPS input.
 * onCreateDialog builds the list view and opens the folder holding the previously saved file, or
 * the storage root when none is saved. Each folder change goes through getDir, which records the
 * current folder in pickedDir; the click handler resolves the tapped name against that folder.
 * Picking a file saves its absolute path in GpsProperties and dismisses the dialog, and onDismiss
 * then notifies the feedback listener.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsComponentConfigDialogMock extends DialogFragment {

	private GpsComponentConfigDialogFeedback feedback;
	private String pickedDir;
	private List<String> items = null;
	private ListView listView;

	/**
	 * Shown as the first row in every folder except rootDir; the click handler matches this exact
	 * text to go up one level.
	 */
	private static final String ParentDirString = "../";

	/**
	 * Compared with the current folder by plain string equality, so the "../" row is hidden only
	 * when a path has exactly this form.
	 */
	private String rootDir = Environment.getExternalStorageDirectory()
			.getPath();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.file_browser, null);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(onListItemClick);

		String initDir = getNmeaLogPathFromConf();
		if (!StringUtils.isNullOrEmpty(initDir))
			getDir(new File(initDir).getParent());
		else
			getDir(rootDir);

		Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.pick_nmea_file).setView(view)
				.setNeutralButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public void setGpsComponentConfigDialogFeedback(
			GpsComponentConfigDialogFeedback feedback) {
		this.feedback = feedback;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on any dismissal (cancel button, outside touch, or a picked file), so the listener
		// cannot tell whether a file was chosen.
		if (feedback != null)
			feedback.onDismissConfigDialog();
		super.onDismiss(dialog);
	}

	private String getNmeaLogPathFromConf() {
		return GpsProperties.getInstance().getPreference(
				"mockNmeaLogPath");
	}

	private void setNmeaLogPathInConf(String path) {
		GpsProperties.getInstance().putPreference(
				"mockNmeaLogPath", path);
	}

	/**
	 * Rebuilds the list for dirPath: folders first, then files, each group sorted with the locale
	 * Collator. Folder names get a trailing "/" so they sort apart from files. For example, files
	 * b.txt and A.nmea with folder logs give "../", "logs/", "A.nmea", "b.txt".
	 */
	private void getDir(String dirPath) {

		// Must be set before the list changes, because item clicks resolve names against this
		// field.
		pickedDir = dirPath;

		// Being TreeSets, these also drop any names the Collator considers equal.
		Collection<String> dirs = new TreeSet<String>(Collator.getInstance());
		Collection<String> files = new TreeSet<String>(Collator.getInstance());

		File[] itemsArray = new File(dirPath).listFiles();
		// listFiles() returns null for missing or unreadable directories
		if (itemsArray != null) {
			for (File file : itemsArray) {
				if (file.isDirectory()) {
					String dir = file.getName() + "/";
					dirs.add(dir);
				} else {
					files.add(file.getName());
				}
			}
		}

		items = new ArrayList<String>();
		items.addAll(dirs);
		items.addAll(files);

		if (!dirPath.equals(rootDir)) {
			items.add(0, ParentDirString);
		}

		ArrayAdapter<String> fileList = new ArrayAdapter<String>(getActivity(),
				R.layout.file_row, items);
		listView.setAdapter(fileList);
	}

	OnItemClickListener onListItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			TextView tv = (TextView) view;

			String pickedItem = tv.getText().toString();

			// For folder rows the text ends in "/", and the File is still built from pickedDir
			// plus that text.
			File file = new File(pickedDir, pickedItem);
			if (pickedItem.equals(ParentDirString)) {
				String parentDir = new File(pickedDir).getParent();
				// At the filesystem root getParent returns null, and the click is ignored.
				if (parentDir != null)
					getDir(parentDir);
			} else if (file.isDirectory() && file.canRead()) {
				getDir(file.getAbsolutePath());
			} else if (!file.isDirectory()) {
				setNmeaLogPathInConf(file.getAbsolutePath());
				Toast.makeText(getActivity(), "Wybrano: " + file.getName(),
						Toast.LENGTH_SHORT).show();
				dismiss();
			}

		}
	};
}
