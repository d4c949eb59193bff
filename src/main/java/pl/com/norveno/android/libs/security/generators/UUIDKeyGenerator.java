package pl.com.norveno.android.libs.security.generators;

import java.util.UUID;

import pl.com.norveno.android.libs.security.utils.UUIDByteConverter;

/**
 * Implementacja bazowa opakowująca generator UUID'a.
 */
public class UUIDKeyGenerator {

	/**
	 * Generuje klucz na podstawie UUID'a.
	 * Wykorzystywane klucze to dowolna sekwencja bajtów umożliwiająca utworzenie kluczy symetrycznych - AES/DES.
	 * 
	 * @return sekwencja bajtów stworzona na podstawie pola UUID - <b>NIGDY NULL</b>
	 */
	public byte[] generateKey() {
		// Each call draws a new random UUID, so the key differs every time and is not tied to the
		// device.
		UUID uuid = generateUUID();
		return UUIDByteConverter.toBytes(uuid);
	}
	
	public UUID generateUUID() {
		return UUID.randomUUID();
	}
}
