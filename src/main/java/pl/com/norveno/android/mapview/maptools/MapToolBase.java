package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

/** Podstawowe narzędzie */
public abstract class MapToolBase implements MapTool, Recyclable {
	private boolean recycled = false;
	private MapToolStatus status = MapToolStatus.READY;
	
	/**
	 * Kontener (kanwa) na narzędzie. Wartosć umieszczana w metodzie {@link MapTool#execute}
	 * inicjalizowana null
	 */
	private MapComponent mapComponent = null;
	/**
	 * Held in fields so recycle can unregister the same listener instances it registered.
	 */
	private MapComponent.OnMapSchemaChangeListener mapComponentOnMapSchemaChangeListener = new MapComponent.OnMapSchemaChangeListener() {
		@Override
		public void onMapSchemaChange(MapSchema mapSchema) {
			MapToolBase.this.onMapSchemaChange(mapSchema);
		}
	};
	private MapComponent.OnMapViewChangeListener mapComponentOnMapViewChangeListener = new MapComponent.OnMapViewChangeListener() {
		@Override
		public void onMapViewChange(MapView mapView) {
			MapToolBase.this.onMapViewChange(mapView);
		}
	};
	private OnStatusChangeListener onStatusChangeListener;
	
	/**
	 * Log tag taken from the runtime class, so subclasses log under their own name.
	 */
	protected final String tag = getClass().getSimpleName();
	
	/** chroniony konstruktor */
	protected MapToolBase() {
		super();
	}

	/**
	 * Stan narzedzia
	 * @return stan
	 */
	@Override
	public MapToolStatus getStatus() {
		return status;
	}
	
	
	@Override
	public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
		this.onStatusChangeListener = onStatusChangeListener;
	}

	/** Uruchomienie toola */
	@Override
	public final void execute(MapComponent mapComponent) {
		// Synchronized so two concurrent execute calls cannot both pass the READY check.
		synchronized (this) {
			if (mapComponent == null)
				throw new IllegalArgumentException("Tool container cannot be a null value!");
			// A tool runs once; after FINISHED it cannot be executed again.
			if (status != MapToolStatus.READY)
				throw new IllegalStateException("This tool has status different from READY and PAUSED!");
			this.mapComponent = mapComponent;
			mapComponent.registerOnMapSchemaChangeListener(mapComponentOnMapSchemaChangeListener);
			mapComponent.registerOnMapViewChangeListener(mapComponentOnMapViewChangeListener);
			setStatus(MapToolStatus.EXECUTING);
		}
		// Called outside the lock, after EXECUTING is set and listeners are registered, so
		// subclasses can use getMapComponent.
		executeTool();
	}

	
	/**
	 * Realizacja uruchomienia toola, która jest wykonywana automatycznie z metody {@link #execute(MapComponent)}
	 */
	protected abstract void executeTool();

	/**
	 * Metoda pozwalająca tool'owi na przedstawienie warstwy graficznej
	 * @param bitmapPaint	pędzel używany do rysowania wejściowego bitmapy
	 */
	@SuppressWarnings("UnusedParameters")
	@Override
	public void drawOnMapView(Canvas canvas, Paint bitmapPaint) {
		//The default implementation does not perform any actions.
	}

	/** Zmiana stanu na {@link MapToolStatus#FINISHED} */
	@Override
	public final void finish() {
		// Idempotent: a second finish does nothing. The order is finishTool, then the status
		// notification, then recycle.
		if (status != MapToolStatus.FINISHED) {
			finishTool();
			setStatus(MapToolStatus.FINISHED);
			recycle();
		}
	}

	/** Realizacja zamknięcia toola z metody {@link #finish()} */
	protected void finishTool() {
		//The default implementation does not perform any actions.
	}
	
	/**
	 * Kontener kanwy
	 * @return kontener
	 */
	protected MapComponent getMapComponent() {
		return mapComponent;
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType navigationToolType) {
		return true;
	}

	/** Odświeżenie kontenera (o ile istnieje) */
	protected boolean invalidateMapView() {
		// Returns false after recycle, when mapComponent has been cleared.
		if (mapComponent != null)
			return mapComponent.invalidateMapView();
		return false;
	}

	protected MapView getMapView(boolean allowNull) {
		// Throws NullPointerException once the tool is recycled, because mapComponent is then
		// null.
		MapView mapView = mapComponent.getMapView();
		if (mapView == null && !allowNull) {
			throw new IllegalStateException("MapView cannot be a null reference.");
		}
		return mapView;
	}

	/**
	 * Słuchacz zmian schematu mapy kontenera; zastępowana metoda
	 * @param mapSchema nowy schemat mapy
	 */
	protected void onMapSchemaChange(MapSchema mapSchema) {
		//The default implementation does not perform any actions.
	}
	

	/**
	 * Słuchacz zmian bieżącej mapy; zastępowana metoda
	 * @param mapView aktualna mapa
	 */
	protected void onMapViewChange(MapView mapView) {
		//The default implementation does not perform any actions.
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	/** Recykling (niszczenie) obiektu */
	@Override
	public final void recycle() {
		// The flag is set before recycleTool so subclass code sees isRecycled() as true during
		// cleanup.
		recycled = true;
		recycleTool();
		if (mapComponent != null) {
			// Double-checked so unregistering happens only once, even with concurrent recycle
			// calls.
			synchronized (this) {
				if (mapComponent != null) {
					mapComponent.unregisterOnMapSchemaChangeListener(mapComponentOnMapSchemaChangeListener);
					mapComponent.unregisterOnMapViewChangeListener(mapComponentOnMapViewChangeListener);
					mapComponent = null;
				}
			}
		}
	}
	
	/** Realizacja recyklingu toola z metody {@link #recycle()} */
	protected void recycleTool() {
		//The default implementation does not perform any actions.
	}

	/** 
	 * Ustawienie stanu, przy czym wywołanie {@link #onStatusChangeListener} nastepuje
	 * tylko wtedy gdy stan jest nowy). 
	 */
	private void setStatus(MapToolStatus status) {
		if (this.status != status) {
			this.status = status;
			OnStatusChangeListener listener = onStatusChangeListener;
			if (listener!=null)
				listener.onStatusChange(this);
		}
	}
}
