/*
 * Lists the cache database kinds, each pairing a file-name suffix with a string resource that
 * holds its display name.
 */
package pl.com.norveno.android.tileproviders;

import pl.com.norveno.android.libs.mlas.R;

public enum CacheDbExtensions {
	AML("", R.string.cache_db_extension_aml_name),
	ARS(".ars", R.string.cache_db_extension_ars_name),
	OSM(".osm", R.string.cache_db_extension_osm_name),
	WMS(".wms", R.string.cache_db_extension_wms_name);

    public final String dbExtension;
    public final int nameResId;

    private CacheDbExtensions(String dbExtension, int name) {
        this.dbExtension = dbExtension;
        this.nameResId = name;
    }
}
