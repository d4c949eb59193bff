package pl.com.norveno.android.mapschema;

public enum MapLayerType {

    /**
     * Each code equals its constant name, so valueByCode matches what valueOf would accept.
     */
    point_layer("point_layer"),         // Warstwa punktowa
    line_layer("line_layer"),           // Warstwa liniowa
    poly_layer("poly_layer"),           // Warstwa poligonowa
    gugik_layer("gugik_layer"),         // Orto/Topo GUGiK
    google_layer("google_layer"),       // Google
    gdos_layer("gdos_layer"),           // Orto/Topo GDOŚ
    default_layer("default_layer"),     // Inne
    panoramio_layer("panoramio_layer"), // Panoramio
    raster_layer("raster_layer"),       // Warstwa georastrowa
    text_layer("text_layer"),           // Warstwa podpowiedzi
    photo_layer("photo_layer"),         // Warstwa zdjęc
    osm_layer("osm_layer"),             // OpenStreetMap
    point_measure("point_measure"),     // Narzędzie pomiaru odległości
    line_measure("line_measure"),       // Narzędzie pomiaru obwodu
    poly_measure("poly_measure");       // Narzędzie pomiaru powierzchni

    public final String code;

    private MapLayerType(String code) {
        this.code = code;
    }

    /**
     * Match is exact and case-sensitive; an unknown or null code throws IllegalArgumentException
     * rather than returning null.
     */
    public static MapLayerType valueByCode(String code) {
        for (MapLayerType type: values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("Unexpected code for map layer: \"%s\".", code));
    }
}
