package pl.com.norveno.android.libs.security.generators;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;

/**
 * Generator klucza do szyfrowania danych lokalnie, używający adresu MAC interfejsu interfejsu WiFi. Opcjonalnie klucz
 * 		może być przechowywany w preferencjach dzięki czemu generowanie klucza (które i tak nie jest operacją 
 * 		kosztowną) nie będzie miało miejsca za każdym razem. Dzięki temu klucz może być zapamiętany nawet wtedy, gdy 
 * 		interfejs sieci WiFi zostanie wyłączony.
 * Wykorzystywane klucze to dowolna sekwencja bajtów umożliwiająca utworzenie kluczy symetrycznych - AES/DES.
 * 
 */
public class WifiMacAddressKeyGenerator implements DeviceKeyGenerator {

	private static final String TAG = WifiMacAddressKeyGenerator.class.getSimpleName();
	
	private static final String SHARED_PREFS_NAME = TAG + ".SHARED_PREFS_NAME";
	private static final String MAC_ADDRESS_KEY = "MAC_ADDRESS_KEY";
	
	private final boolean storeKeyInPreferences;
	
	public WifiMacAddressKeyGenerator(boolean storeKeyInPreferences) {
		this.storeKeyInPreferences = storeKeyInPreferences;
	}
	
	@Override
	public byte[] generateDeviceKey(Context context) {
		
		String macAddressKey = null;
		SharedPreferences sharedPrefs = null;
		
		// With storage on, a saved key is returned before WiFi is queried. The first address
		// stored stays the key even when the interface later reports none.
		if(storeKeyInPreferences) {
			
			sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			
			// The "" default makes a missing entry count as not stored.
			macAddressKey = sharedPrefs.getString(MAC_ADDRESS_KEY, "");
			if(macAddressKey != null && macAddressKey.length() > 0) {
				return HexStringByteConverter.toBytes(macAddressKey);
			}
		}
		
		// With storage off, sharedPrefs stays null and nothing is written.
		macAddressKey = getMacAddressKeyWithWifiManager(context);
		
		if(macAddressKey != null) {
			if(sharedPrefs != null) {
				SharedPreferences.Editor spEditor = sharedPrefs.edit();
				spEditor.putString(MAC_ADDRESS_KEY, macAddressKey);
				// commit writes synchronously, so the key is stored before it is returned.
				spEditor.commit();
			}
			return HexStringByteConverter.toBytes(macAddressKey);
		}
		
		return null;
	}

	/**
	 * Returns null when the WiFi service or its address is unavailable.
	 */
	private String getMacAddressKeyWithWifiManager(Context context) {
		String macAddressKey = null;
		
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(wm == null) {
			Log.w(TAG, "getSystemService(Context.WIFI_SERVICE) returns null");
		} else {
			//TODO do tego potrzebne jest chyba uprawnienie ACCESS_WIFI_STATE
			String macAddress = wm.getConnectionInfo().getMacAddress();
			if(macAddress != null && macAddress.length() != 0) {
				//getMacAddress returns: 01:23:45:67:89:ab
				macAddressKey = macAddress.replace(":", "");
				Log.d(TAG, "getMacAddressKeyWithWifiManager(...)");
			}
		}
		return macAddressKey;
	}
}
