package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.io.File;

public final class ContextFileHelper {

	/**
	 * Returns a handler to a root directory inside application files storage.
	 * The provided directory entry is only for application-wide usage. When mandatory application
	 * has been uninstalled then all directory content is removed.
	 * 
	 * @param ctx Active application context instance.
	 * @param byExternalStorage <b>True</b> for private root at external storage. <b>False</b> for
	 * 	application stash directory at internal files storage. 
	 * @return A file object of application files location.
	 */
	public static File getRootDir(Context ctx, boolean byExternalStorage) {
		// getExternalFilesDir can return null when external storage is not available, so callers
		// asking for external storage must handle a null result.
		return byExternalStorage ? ctx.getExternalFilesDir(null) : ctx.getFilesDir();
	}
}
