package pl.com.norveno.android.mapview.maptools;

/**
 * Narzędzie do plynnego zmieniania skali mapy na obrazie ekranu za pomocą przycisków.
 */
public class ZoomButtonScreenTool extends ZoomScreenTool {

    /**
     * Advices {@link MapComponent} to change scale index and Map will be invalided.
     *
     * @param scaleIndexOffset przesunięcie indeksu skali - mogą to być wartości np. 1 lub -1 albo 0, jeśli mapa ma nie być zmniejszana ani powiększana. 
     */
    public ZoomButtonScreenTool(int scaleIndexOffset) {
        // Offset 1 or -1 moves one scale step; 0 ends the tool at once without animating.
        super(MapToolType.ZOOM_BUTTON, scaleIndexOffset);
    }
    
}
