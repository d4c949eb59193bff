/*
 * String constants for map server types; MapSchemaLoader compares a server's type with RWS to
 * choose default AML layers.
 */
package pl.com.norveno.android.mapschema;

public final class MapServerType {
    public static final String ARS = "ARS";
    public static final String WMS = "WMS";
    public static final String WMS_UNTILED = "WMS_UNTILED";
    public static final String RWS = "RWS";
    public static final String RWS_MEASURE = "RWS_MEASURE";
    public static final String OSM = "OSM";
    public static final String RASTER = "RASTER";
}
