/*
 * Defines message codes for tile events and builds Messages carrying a tile key in a Bundle under
 * "url". One factory adds a tag and marks TILE_UPDATED_IN_DB_CACHE; the other adds the bitmap as a
 * parcelable and marks TILE_UPDATED_IN_MESSAGE.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class TileProviderCallbackHandler extends Handler {

	public final class What {
		public static final int LAST_TASK_REMOVED = 1;
		public static final int NEW_TASK_ADDED = 2;
		public static final int TILE_UPDATED_IN_CACHE = 3;
		public static final int TILE_UPDATED_IN_DB_CACHE = 4;
		public static final int TILE_UPDATED_IN_MESSAGE = 5;
	}

	public static Message createMessage(String url, String tag) {
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putString("tag", tag);
		Message msg = new Message();
		msg.setData(b);
		msg.what = What.TILE_UPDATED_IN_DB_CACHE;
		return msg;
	}

	public static Message createMessage(String url, Bitmap bmp) {
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putParcelable("bmp", bmp);
		Message msg = new Message();
		msg.setData(b);
		msg.what = What.TILE_UPDATED_IN_MESSAGE;
		return msg;
	}

}
