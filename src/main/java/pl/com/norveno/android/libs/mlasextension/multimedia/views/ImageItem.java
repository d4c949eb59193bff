/*
 * Square cell for a media file. setImage(File, int) shows an icon for sound recordings and missing
 * files. Otherwise it takes the thumbnail from the MultimediaStorage cache, or builds one from a
 * video frame or a downsampled photo and caches it. imagePath holds the shown file, and is empty
 * for a cell set from a drawable.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * One cell of a multimedia row: a square thumbnail of a photo or film, an icon for a sound
 * recording, or a given drawable (the "add" cell, which has no path).
 */
public class ImageItem extends ImageView {

	private static final int SIZE_DIP = 64;

	private String imagePath = "";

	public ImageItem(Context context) {
		super(context);
		// 64 dp converted to pixels for the screen density. The same width later sets the photo
		// thumbnail size.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SIZE_DIP,
				context.getResources().getDisplayMetrics());
		setLayoutParams(new ViewGroup.LayoutParams(size, size));
		setScaleType(ScaleType.CENTER_CROP);
		setPadding(2, 2, 2, 2);
	}

	public void setImage(Drawable drawable) {
		imagePath = "";
		setImageDrawable(drawable);
	}

	/**
	 * @param type 1 image, 2 video, 3 audio (BaseMultimediaRow.MEDIA_TYPE_*)
	 */
	public void setImage(File file, int type) {
		imagePath = file.getAbsolutePath();
		if (type == BaseMultimediaRow.MEDIA_TYPE_AUDIO) {
			setImageResource(android.R.drawable.ic_media_play);
			return;
		}
		if (!file.isFile()) {
			setImageResource(R.drawable.ic_action_warning);
			return;
		}
		MultimediaStorage storage = MultimediaStorage.getInstance();
		// The cache is keyed by path and modification time, so a rewritten file gets a new
		// thumbnail.
		Bitmap thumbnail = storage == null ? null : storage.getThumbnail(file);
		if (thumbnail == null) {
			thumbnail = type == BaseMultimediaRow.MEDIA_TYPE_VIDEO
					? ThumbnailUtils.createVideoThumbnail(imagePath, MediaStore.Images.Thumbnails.MICRO_KIND)
					: decodeThumbnail(imagePath, getLayoutParams().width);
			if (thumbnail != null && storage != null) {
				storage.putThumbnail(file, thumbnail);
			}
		}
		if (thumbnail != null) {
			setImageBitmap(thumbnail);
		} else {
			setImageResource(type == BaseMultimediaRow.MEDIA_TYPE_VIDEO
					? R.drawable.measurement_record_video : R.drawable.measurement_take_photo);
		}
	}

	/** @return the file shown, or an empty string for a cell without a file */
	public String getImagePath() {
		return imagePath;
	}

	private static Bitmap decodeThumbnail(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample size while the image, halved once more, stays at least the cell size
		// on both sides. A 4000×3000 photo for a 128 px cell goes to 2, 4, 8 and 16, then stops
		// since 4000/32 = 125 < 128, decoding about 250×187.
		while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// extractThumbnail crops the centre and scales it to size×size. A file the decoder can't
		// read gives null, and the caller shows a fallback icon.
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, size, size);
	}
}
