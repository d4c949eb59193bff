package pl.com.norveno.android.mapview;

/**
 * Color filters for use in map view.
 */
public enum MapViewColorFilter {
    /** No view color filter */
    NO_FILTER(-1),
    /** High contrast view filter */
    HIGH_CONTRAST(0),
    /** Gray color scale view filter */
    GRAY_SCALE(1);

    /**
     * Identifier of the color filter.
     */
    public final int filterId;

    /**
     * Ids must stay unique because valueOf(int) returns the first constant with a matching id.
     */
    private MapViewColorFilter(int viewId) {
        filterId = viewId;
    }

    /**
     * Get color filter description by filter identifier
     * @param id Color filter identifier.
     * @return Accurate description mode.
     * @throws IllegalArgumentException when there is undefined color filter identifier.
     */
    public static MapViewColorFilter valueOf(int id) {
        // Because of the different parameter type, this overloads rather than replaces the
        // generated valueOf(String); it performs a linear search over the three constants.
        for (MapViewColorFilter colorFilter : MapViewColorFilter.values()) {
            if (colorFilter.filterId == id) {
                return colorFilter;
            }
        }
        // Any id other than -1, 0 or 1 ends up here.
        throw new IllegalArgumentException(String.format("Unknown color filter with filterId=%d.", id));
    }
}
