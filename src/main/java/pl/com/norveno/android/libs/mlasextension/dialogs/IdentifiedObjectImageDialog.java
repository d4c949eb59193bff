/*
 * Shows an identified object's image and description from AMLDatabase, loaded off the UI thread
 * while a progress bar is shown. onCreateDialog inflates the layout, keeps the three views in
 * fields and starts a ContentLoader with the object id from the arguments. The loader reads the
 * description and image blob in the background, then on the UI thread hides the progress bar,
 * shows both views, decodes the image and sets the text. The fragment is retained across
 * configuration changes.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlasextension.R;

public class IdentifiedObjectImageDialog extends SherlockDialogFragment {

	/**
	 * Argument key for the integer object id whose image and description are loaded.
	 */
	static final String IDENTIFIED_OBJECT_IMAGE_KEY = "IdentifiedObjectImageKey";

	private TextView contentText;
	private ImageView imageView;
	private ProgressBar progressBar;

	/**
	 * Carries both results of the background read to onPostExecute in one value.
	 */
	private class ImageDescriptionPair {
		public final byte[] image;
		public final String description;

		public ImageDescriptionPair(byte[] image, String description) {
			super();
			this.image = image;
			this.description = description;
		}
	}

	private class ContentLoader extends AsyncTask<Integer, Void, ImageDescriptionPair> {
		@Override
		protected ImageDescriptionPair doInBackground(Integer... params) {
			// Both reads use the same id, params[0], and run on the background thread, so the
			// database is never queried on the UI thread.
			String description = AMLDatabase.getInstance().getImageDescription(params[0]);
			byte[] imageBlob = AMLDatabase.getInstance().getImage(params[0]);
			return new ImageDescriptionPair(imageBlob, description);
		}

		@Override
		protected void onPostExecute(ImageDescriptionPair result) {
			// The progress bar is hidden and the content shown even when the image or description
			// is empty.
			progressBar.setVisibility(View.GONE);

			imageView.setVisibility(View.VISIBLE);
			contentText.setVisibility(View.VISIBLE);

			// No image bytes means result.image is null, so the image is only decoded when
			// present.
			if (result.image != null) {
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(result.image, 0, result.image.length));
			}
			contentText.setText(result.description);

			super.onPostExecute(result);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.identification_object_image, null);

		contentText = (TextView) view.findViewById(R.id.identification_object_image_textView);
		imageView = (ImageView) view.findViewById(R.id.identification_object_image_imageView);
		progressBar = (ProgressBar) view.findViewById(R.id.identification_object_image_progress);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setNeutralButton(R.string.close, null)
			.setView(view);

		int objectId = getArguments().getInt(IDENTIFIED_OBJECT_IMAGE_KEY);
		ContentLoader contentLoader = new ContentLoader();
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor lets
		// this load run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			contentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectId);
		} else {
			contentLoader.execute(objectId);
		}

		// Keeps this fragment instance when the activity is recreated, instead of building a new
		// one.
		setRetainInstance(true);
		return builder.create();
	}

}
