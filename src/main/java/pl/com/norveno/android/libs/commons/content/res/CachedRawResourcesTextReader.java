package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;

import java.util.HashMap;

/**
 * Extension of {@link RawResourcesTextReader}. All loaded content is cached. In constractor of this
 * class an important note is that created instance must be destroyed wtih main instance of 
 * application (application cache).
 *
 */
public class CachedRawResourcesTextReader extends RawResourcesTextReader {

//------------------------------------------------------------------------------------------------/
// FIELDS
//------------------------------------------------------------------------------------------------/
	
	/** Hash list of loaded text content form raw resource files. */
	private final HashMap<Integer, String> cachedData;
	
//------------------------------------------------------------------------------------------------/
// CONSTRUCTORS    
//------------------------------------------------------------------------------------------------/
	
	/**
	 * Constructor.
	 * @param resources Active application resources. 
	 * @param charsetName The name of a supported {@link java.nio.charset.Charset charset}.
	 */
	public CachedRawResourcesTextReader(Resources resources, String charsetName) {
		super(resources, charsetName);
		
		// The map is not synchronized and readText does not lock, so one instance must not be
		// shared between threads without outside locking.
		this.cachedData = new HashMap<Integer, String>(16);
	}
	
//------------------------------------------------------------------------------------------------/
// OR: (INHERITED) METHODS
//------------------------------------------------------------------------------------------------/
	
	/** {@inheritDoc} */
	@Override
	public String readText(int textRawResId) {
		String result;

		// containsKey is used instead of testing for null so that a cached value is returned as
		// stored, even if it is null.
		if (cachedData.containsKey(textRawResId)) {
			result = cachedData.get(textRawResId);
		} else {
			result = super.readText(textRawResId);
			
			// Entries are never evicted. Each resource read is kept for as long as this reader
			// exists.
			cachedData.put(textRawResId, result);
		}
		
		return result;
	}
}
