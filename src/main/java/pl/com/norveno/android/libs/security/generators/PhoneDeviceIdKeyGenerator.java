package pl.com.norveno.android.libs.security.generators;

import android.content.Context;
import android.telephony.TelephonyManager;

import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;

/**
 * Implementacja generująca klucz urządzenia na podstawie identyfikatora pobranego za pomocą TelephonyManager#getDeviceId()
 * Wykorzystywane klucze to dowolna sekwencja bajtów umożliwiająca utworzenie kluczy symetrycznych - AES/DES.
 *
 */
public class PhoneDeviceIdKeyGenerator implements DeviceKeyGenerator {

	@Override
	public byte[] generateDeviceKey(Context context) {
		
		// An absent or empty device ID gives null, so the source counts as unavailable.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		if(deviceId == null || deviceId.length() == 0) {
			return null;
		}
		return HexStringByteConverter.toBytes(deviceId);
	}

}
