package pl.com.norveno.android.libs.gps.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.gps.R;

/**
 * Process-wide wrapper over one private SharedPreferences file, whose name comes from a string
 * resource.
 */
public class GpsProperties {
	
	public final class GpsPropertiesKey {
		public static final String gpsBluetoohtAddress = "gpsBluetoohtAddress" ;
		public static final String gpsInternalApiDoNotShowHelpDialog = "gpsInternalApiDoNotShowHelpDialog";
		public static final String mockNmeaLogPath = "mockNmeaLogPath";
	}

	private static final String EMPTY_STRING = "";

	private static GpsProperties instance = null;

	private SharedPreferences sharedPrefs;

	
	/**
	 * Returns null until initInstance has been called, so every caller depends on that call
	 * happening first.
	 */
	public static GpsProperties getInstance() {		
		return instance;
	}

	/**
	 * Each call replaces the instance. Earlier holders keep the old object, which still points at
	 * the same preferences file.
	 */
	public static synchronized void initInstance(Context appContext) {
		instance = new GpsProperties(appContext);
	}

	private GpsProperties(Context appContext) {
		sharedPrefs = appContext.getSharedPreferences(appContext.getString(R.string.shared_prefs),Context.MODE_PRIVATE);
	}
	
	/**
	 * Set Shared preference
	 * @param key of SP
	 * @param value value of SP
	 */
	public void putPreference(String key, String value){

		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored before this method returns.
		editor.commit();
	}

	/**
	 * Set Shared preference
	 * @param key of SP
	 * @param value value of SP
	 */
	public void putPreference(String key, boolean value){

		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Return string Shared preference. If no key found return empty string.
	 * @param key of SP
	 * @return value of SP
	 */
	public String getPreference(String key){
		// A missing key and a stored empty string give the same result.
		return sharedPrefs.getString(key,EMPTY_STRING);
	}

	/**
	 * Return boolean Shared preference. If no key found return false.
	 * @param key of SP
	 * @return value of SP
	 */

	public boolean getBoolPreference(String key){
		// A missing key and a stored false give the same result.
		return sharedPrefs.getBoolean(key,false);
	}
	
	/**
	 * Put string set preference. If set already exist in sharedPrefs - it will be appended with
	 * provided list.
	 * @param key set key
	 * @param valuesToAppend list of values to append
	 */
	public void putStringSetPreference(String key, List<String> valuesToAppend) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Copies the stored set before changing it, because the set returned by getStringSet must
		// not be modified. Values are only ever added here, never removed, and duplicates
		// collapse.
		Set<String> tempSet = new HashSet<String>(sharedPrefs.getStringSet(key, new HashSet<String>()));
		// A null list still rewrites the existing set unchanged, and creates an empty one if none
		// existed.
		if (valuesToAppend != null) {
			tempSet.addAll(valuesToAppend);
		}
		editor.putStringSet(key, tempSet);
		editor.commit();
	}

	/**
	 * Get string set preference. If set does not exist in sharedPrefs - empty list will be returned
	 * @param key set key
	 */
	public List<String> getStringSetPreference(String key) {
		// The null default tells a missing key apart from a stored set. Either way the caller gets
		// a new mutable list in no fixed order.
		Set<String> tempSet = sharedPrefs.getStringSet(key,null);
		List<String> returnList = new ArrayList<String>();
		if (tempSet != null) {
			returnList.addAll(tempSet);
		}
		
		return returnList;
	}
}
