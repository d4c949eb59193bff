/*
 * Parses and builds tile keys of the form type/zoom/x/y. For example, "OSM/12/2275/1388" gives
 * type OSM, zoom 12, x 2275 and y 1388, and getUrlString rebuilds the same text. Fields are final,
 * so the change methods and clone return new objects.
 */
package pl.com.norveno.android.tileproviders;

import android.text.TextUtils;

public class UrlParser {

    private final String mapType;
    private final int zoom, tileX, tileY;

    public UrlParser(String url) {
        // Reads the segments in order and ignores any after the fourth; a non-numeric zoom or
        // coordinate throws NumberFormatException.
        final TextUtils.SimpleStringSplitter ss = new TextUtils.SimpleStringSplitter('/');
        ss.setString(url);
        mapType = ss.next();
        zoom = Integer.valueOf(ss.next());
        tileX = Integer.valueOf(ss.next());
        tileY = Integer.valueOf(ss.next());
    }

    public UrlParser(String mapType, int zoom, int tileX, int tileY) {
        this.mapType = mapType;
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public UrlParser changeMapType(String newMapType) {
        return new UrlParser(newMapType, this.zoom, this.tileX, this.tileY);
    }

    public UrlParser changeTilePosition(int newX, int newY) {
        return new UrlParser(this.mapType, this.zoom, newX, newY);
    }

    @Override
    public UrlParser clone() {
        return new UrlParser(this.mapType, this.zoom, this.tileX, this.tileY);
    }

    public String getMapType() {
        return mapType;
    }

    public String getUrlString() {
        return mapType + "/" + String.valueOf(zoom) + "/" + String.valueOf(tileX) + "/" + String.valueOf(tileY);
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public String toString() {
        return getUrlString();
    }
}
