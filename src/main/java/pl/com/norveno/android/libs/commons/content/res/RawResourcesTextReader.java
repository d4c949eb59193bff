package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reader of text content from raw string resources files. Such a resources files must contains
 * valied text content in the given charset and are stored inside BinaryWrapper (APK)
 * file. The loaded text content is accessible by according raw resource ID.
 * 
 */
public class RawResourcesTextReader {
	
//------------------------------------------------------------------------------------------------/
// CONSTANTS
//------------------------------------------------------------------------------------------------/
	
	/** Size in UTF-16 chars of single read packet from {@link java.io.InputStream}. */
	private static final int BUFFER_SIZE = 64000;
	
//------------------------------------------------------------------------------------------------/
// FIELDS
//------------------------------------------------------------------------------------------------/
	
	/** Encoding name of raw text content. */
	private final String charsetName;
	
	/** Reference to resources container of APK file. */
	private final Resources resources;
	
//------------------------------------------------------------------------------------------------/
// CONSTRUCTORS    
//------------------------------------------------------------------------------------------------/
	
	/**
	 * Constructor.
	 * @param resources Active application resources. 
	 * @param charsetName The name of a supported {@link java.nio.charset.Charset charset}.
	 */
	public RawResourcesTextReader(Resources resources, String charsetName) {
		this.charsetName = charsetName;
		this.resources = resources;
	}
	
//------------------------------------------------------------------------------------------------/
// PUBLIC METHODS
//------------------------------------------------------------------------------------------------/
	
	/**
	 * Returns content of raw string resource file.
	 * @param textRawResId Resource ID of raw text content. The raw resource ID can be get from
	 * 	{@link R.raw} class.
	 */
	public String readText(int textRawResId) {
		try {
			InputStream inStream = resources.openRawResource(textRawResId);
			try {
				InputStreamReader reader = new InputStreamReader(inStream, charsetName);
				try {
					StringBuilder strBldr = new StringBuilder();
					
					// Example: a 150000-char resource is read in three chunks of 64000, 64000 and
					// 22000 chars.
					char[] readBuffer = new char[BUFFER_SIZE];
					
					int readCounter;
					// The loop ends only at the end of the stream; a short read may come before it.
					while ( (readCounter = reader.read(readBuffer)) != -1) {
						strBldr.append(readBuffer,0,readCounter);
					}

					return strBldr.toString();
				} finally {
					reader.close();
				}
			} finally {
				inStream.close();
			}
		} catch (IOException e) {
			// The checked IOException is wrapped in an unchecked exception, so callers see a
			// runtime error carrying the resource ID.
			throw new IllegalStateException(String.format("Unexpected error on readText(%d)",
					textRawResId), e);
		}
	}
}
