package pl.com.norveno.android.libs.commons.content;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.norveno.android.libs.commons.io.StreamHelper;

/**
 * Helper methods for {@link AssetManager} components.  
 */
public final class AssetManagerHelper {

//------------------------------------------------------------------------------------------------/
// STATIC METHODS   
//------------------------------------------------------------------------------------------------/

	/**
	 * Copy single assets file into file storage location. This method is a shortcut for two frequent
	 * called lines of asset manager. 
	 * @param ctx Active application context instance.
	 * @param assetFileName Name of file inside assets directory.
	 * @param targetFilePath Absolute path of target file in device file storage.
	 * @throws IOException if an I/O error has occurred.
	 */
	public static void copyAssetToFileStorage(Context ctx, String assetFileName, String targetFilePath) throws IOException {
		copyAssetToFileStorage(ctx.getAssets(), assetFileName, targetFilePath);
	}
	
	/**
	 * Copy single assets file into file storage location. This method is a shortcut for two frequent
	 * called lines of asset manager. 
	 * @param assetManager An access point to assets files.  
	 * @param assetFileName Name of file inside assets directory.
	 * @param targetFilePath Absolute path of target file in device file storage.
	 * @throws IOException if an I/O error has occurred.
	 */
	public static void copyAssetToFileStorage(
			AssetManager assetManager, String assetFileName, String targetFilePath) throws IOException {
		// Each stream is closed in its own finally block, so a failure to open the output file
		// still closes the asset stream.
		InputStream inStream = assetManager.open(assetFileName);
		try {
			// Passing false truncates any existing target file instead of appending to it.
			OutputStream outStream = new FileOutputStream(targetFilePath,false);
			try {
				StreamHelper.copyStream(inStream, outStream);
			} finally {
				outStream.close();
			}
		} finally {
			inStream.close();
		}
	}
}
