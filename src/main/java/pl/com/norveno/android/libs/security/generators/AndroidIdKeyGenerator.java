package pl.com.norveno.android.libs.security.generators;

import android.content.Context;
import android.provider.Settings;

import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;

/**
 * Implementacja generująca klucz urządzenia na podstawie pola Secure.ANDROID_ID.
 * Wykorzystywane klucze to dowolna sekwencja bajtów umożliwiająca utworzenie kluczy symetrycznych - AES/DES.
 */
public class AndroidIdKeyGenerator implements DeviceKeyGenerator {

	/**
	 * A missing or empty ANDROID_ID gives null, so the source counts as unavailable.
	 */
	@Override
	public byte[] generateDeviceKey(Context context) {
		
		String androidIdKey = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidIdKey == null || androidIdKey.length() == 0) {
			return null;
		}
		return HexStringByteConverter.toBytes(androidIdKey);
	}

}
