/*
 * Holds fixed flags, both off, and default values for tile size, meta-tile size and database SRID.
 */
package pl.com.norveno.android.libs.mlas.commons;

public final class AppConstants {
    public static final boolean ENABLE_STRICT_MODE = false;
    public static final boolean DEBUG_MODE = false;

    public static final int TILE_SIZE_DEFAULT = 256;
    public static final int META_TILE_SIZE_DEFAULT = 4;
    public static final int AML_DB_SRID_DEFAULT = 2180;
}
