package pl.com.norveno.android.libs.mlasextension.updates;

/**
 * Kody wyników sprawdzania dostępności aktualizacji.
 *
 */
public enum UpdateResult {
	// Do usługi {@link UpdateCheck} zgłoszono plik, który zawiera informacje o
	//	aktualizacji			
	UPDATE_AVAILABLE,
	
	//W przypadku gdy zgłoszony do usługi plik {@link UpdateCheck} zawiera
	//	taką samą wersję aktualizacji jaka jest na urządzeniu.
	UPDATE_NOT_AVAILABLE,
	// Błąd pobierania lub odczytu pliku z informacjami o wersjach.
	CONNECTION_ERROR,
	// W przypadku gdy zgłoszony do usługi {@link UpdateCheck} plik zawiera
	//	wersję aktualizacji, która nie jest zgodna z wersją jaka jest na
	//  urządzeniu.		
	VERSION_NOT_MATCH
};
