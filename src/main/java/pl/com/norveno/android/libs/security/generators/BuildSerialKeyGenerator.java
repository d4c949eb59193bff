package pl.com.norveno.android.libs.security.generators;

import android.content.Context;
import android.os.Build;

import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;

/**
 * Implementacja generująca klucz urządzenia na podstawie pola {@code Build.SERIAL}.
 * Wykorzystywane klucze to dowolna sekwencja bajtów umożliwiająca utworzenie kluczy symetrycznych - AES/DES.
 * 
 */
public class BuildSerialKeyGenerator implements DeviceKeyGenerator {

	private static final String UNKNOWN_SERIAL = "unknown";

	@Override
	public byte[] generateDeviceKey(Context context) {
		String serial = Build.SERIAL;
		// The literal "unknown" is treated like a missing serial so it never becomes key material.
		if(serial == null || serial.length() == 0 || serial.equals(UNKNOWN_SERIAL)) {
			return null;
		}
		return HexStringByteConverter.toBytes(serial);
	}

}
