package pl.com.norveno.android.libs.security.generators;

import android.content.Context;

/**
 * Interfejs dla generatorów klucza specyficznych dla urządzenia (np. na podstawie adresu MAC sprzętu).
 * Wykorzystywane klucze to dowolna sekwencja bajtów umożliwiająca utworzenie kluczy symetrycznych - AES/DES.
 */
public interface DeviceKeyGenerator {

	/**
	 * Generuje klucz urządzenia.
	 * 
	 * @param context kontekst wymagany do pobrania informacji charakteryzujących urządzenie.
	 * @return null (<b>jeżeli nie było możliwe wygenerowanie klucza</b>) - np. z powodu braku uprawnień 
	 * 	do wykonania wymaganych operacji lub dowolna niepusta sekwencja bajtów
	 * 	umożliwiająca wygenerowanie kluczy symetrycznych - AES/DES.
	 */
	public byte[] generateDeviceKey(Context context);
}
