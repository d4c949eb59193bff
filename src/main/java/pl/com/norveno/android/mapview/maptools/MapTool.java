package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Lifecycle: READY, then EXECUTING via execute, then FINISHED via finish.
 */
public interface MapTool {
	
	/**
	 * Stan pracy tool'a
	 */
	MapToolStatus getStatus();
	
	/**
	 * Uruchomienie tool'a i zmiana na status {@link MapToolStatus#EXECUTING}.
	 * @param mapComponent	docelowy kontener (do którego tool będzie dodany)
	 */
	void execute(MapComponent mapComponent);
	
	/**
	 * Metoda pozwalająca tool'owi na przedstawienie warstwy graficznej
	 * @param canvas		wejściowe płótno
	 * @param bitmapPaint	pędzel używany do rysowania wejściowego bitmapy
	 */
	void drawOnMapView(Canvas canvas, Paint bitmapPaint);

	/**
	 * Zmiana na stan {@link MapToolStatus#FINISHED}
	 */
	void finish();
	
	/**
	 * Pozwala przekazać informację o wyjściu z poziomu podanego toola
	 * zwraca true gdy narzędzie pozwala wyjść
	 * @param navigationToolType	typ narzędzia nawigacyjnego kontrolującego wyjście
	 * @return true/false
	 */
	boolean isNavigationToolAllowed(MapToolType navigationToolType);
	
	
	/**
	 * Keeps one listener; a later call replaces the previous one, and null removes it.
	 */
	void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener);

	
	/**
	 * Listener odpowiedzialny za zdarzenie zmiany stanu narzędzia.
	 */
	public interface OnStatusChangeListener {
		/**
		 * Called only when the status actually changes, with the tool itself as the argument.
		 */
		void onStatusChange(MapTool tool);
	}
}
