package pl.com.norveno.android.mapview.maptools;

/**
 * Determines whether map views will be drawn on background thread.
 */
public enum DrawMapInBackgroundMode {

    /**
     * Use it if performance is gained more then quality.
     */
    DO_NOT_DRAW,
    /**
     * Use it if performance is gained more then quality.
     * Draw map only from memory cache.
     */
    DRAW_FROM_MEM_CACHE,
    /**
     * Use it if quality is gained more then performance.
     */
    FULL_DRAW
    
}
