package pl.com.norveno.android.libs.gps.service;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

public interface GpsComponent {

	/**
	 * Rozpoczyna nas³uch GPS lub GLONASS
	 */
	void startReading();
	
	/**
	 * Koñczy nas³uch GPS lub GLONASS
	 */
	void stopReading();
	
	/**
	 * Gps czêsc techniczna czêsæ gps nie jest komponentem skonfigurowanym I MO¯E BYC U¯YWANY
	 * przyk³adowo nie ma ustawionego bluetoohtAdrsess dla gps via Blutooth mimo, ¿e ten gps jet uruchomiony
	 */
	boolean isConfigured();
	
	/**
	 * Czesc kóra sprawdza czy czê¿c techniczna czujnika jest wlaczona np. czy jest ³¹czysty w gps via Bluetooth
	 */
	boolean isReading();
	/**
	 * Returns the state object that getLastGpsPacketData also stamps into each packet.
	 */
	GpsComponentState getState();
	
	/**
	 * Metoda, która przesy³a z czujnika GPS najnowsze informacje o dzia³aniu.
	 */
	GpsPacketData getLastGpsPacketData();
	
	/**
	 * Czy komponent ma dialog do konfiguracji
	 */
	boolean hasConfig();
	
	/**
	 * Tworzy instancje dialogu do konfiguracji pobocznni czujnika GPS,
	 * <ul>
	 * <li>Zwraca null je¿eli dialog ma byæ modalny</li>
	 * </ul>
	 */
	DialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback dismissFeedback);

	/**
	 * The string resource id serves as the component's identity; GpsComponentFactory looks
	 * components up by it, so each one needs a distinct value.
	 */
	int getNameResId();
	
	/**
	 * Ustawia kontekst aplikacji, który jest polecany do u¿ycia w obekcie GpsComponent
	 */
	void setAppContext(Context ctx);
	
}
