package pl.com.norveno.android.mapview;

import android.graphics.PointF;

import java.util.ArrayList;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.tileproviders.UrlParser;

/**
 * View-port geometry of the map: canvas size, reference system, scale index and map centre, and
 * the conversions between screen, map and tile coordinates. Tile columns count from the left edge
 * of the full extent; rows count up from its bottom edge when the reference system aligns tiles
 * vertically (AML maps) and down from its top edge otherwise (OSM maps, as XYZ servers do).
 */
public class MapViewSettings {

	/** Sphere radius of Web Mercator. */
	private static final double EARTH_RADIUS = 6378137.0;

	public int canvasWidth;
	public int canvasHeight;
	public int tileSize = 256;
	public int metaTileSize = 2;
	public float xdpi = 160f;

	private final MapReferenceSystem mapReferenceSystem;
	private int scaleIndex;
	private MapPoint mapCenter;
	private final ArrayList<OnScaleChangeListener> scaleListeners = new ArrayList<OnScaleChangeListener>();

	public interface OnScaleChangeListener {
		void onScaleChange(int scaleIndex);
	}

	public MapViewSettings(MapReferenceSystem mapReferenceSystem) {
		this.mapReferenceSystem = mapReferenceSystem;
		this.mapCenter = mapReferenceSystem.getMapExtent().getCenter();
	}

	public MapReferenceSystem getMapReferenceSystem() {
		return mapReferenceSystem;
	}

	public int getScaleIndex() {
		return scaleIndex;
	}

	/** Sets the scale index (clamped to the levels of the reference system); listeners hear of a change. */
	public void setScaleIndex(int newScaleIndex) {
		// The value is clamped before the comparison, so 99 with a top index of 18 becomes 18.
		// Listeners hear only a real change.
		newScaleIndex = Math.max(0, Math.min(newScaleIndex, mapReferenceSystem.getMaxScaleIndex()));
		if (newScaleIndex == scaleIndex) {
			return;
		}
		scaleIndex = newScaleIndex;
		// Listeners are called over a copy, so one may remove itself during the call without
		// breaking the loop.
		for (OnScaleChangeListener l : new ArrayList<OnScaleChangeListener>(scaleListeners)) {
			l.onScaleChange(scaleIndex);
		}
	}

	public MapPoint getMapCenter() {
		return mapCenter;
	}

	public void setMapCenter(MapPoint center) {
		mapCenter = center;
	}

	public double getResolution() {
		return mapReferenceSystem.getScaleResolution(scaleIndex);
	}

	public MapExtent getMapExtent() {
		double halfW = canvasWidth * getResolution() / 2;
		double halfH = canvasHeight * getResolution() / 2;
		return new MapExtent(mapCenter.x - halfW, mapCenter.y - halfH, mapCenter.x + halfW, mapCenter.y + halfH);
	}

	public PointF getScreenCenter() {
		return new PointF(canvasWidth / 2f, canvasHeight / 2f);
	}

	public MapPoint mapCoordsFromScreenCoords(float x, float y) {
		double res = getResolution();
		// Screen y grows downwards and map y grows upwards, hence the minus. With a canvas of
		// 800×600, resolution 2 and centre (1000, 5000), screen (500, 200) gives map (1200, 5200).
		return new MapPoint(mapCenter.x + (x - canvasWidth / 2f) * res, mapCenter.y - (y - canvasHeight / 2f) * res);
	}

	public PointF screenCoordsFromMapCoords(double x, double y) {
		double res = getResolution();
		return new PointF((float) ((x - mapCenter.x) / res + canvasWidth / 2f),
				(float) ((mapCenter.y - y) / res + canvasHeight / 2f));
	}

	public double mapOffsetFromScreenOffset(float offset) {
		return offset * getResolution();
	}

	/**
	 * Screen length of a distance in metres on the ground. Web Mercator units stretch by
	 * 1/cos(latitude), taken at the map centre.
	 */
	public float screenOffsetFromMeterOffset(double meters) {
		double mapUnits = meters;
		if (mapReferenceSystem.getSRS() != SpatialReferenceSystem.PL1992) {
			// This is the inverse Web Mercator latitude. At 60° cos is 0.5, so 100 m spans 200 map
			// units. PL1992 units are taken as metres unchanged.
			double latitude = Math.atan(Math.sinh(mapCenter.y / EARTH_RADIUS));
			mapUnits = meters / Math.cos(latitude);
		}
		return (float) (mapUnits / getResolution());
	}

	public PointF getOffsetFromScreenCenter(float x, float y) {
		return new PointF(canvasWidth / 2f - x, canvasHeight / 2f - y);
	}

	/** The largest scale index at which the whole extent fits on the canvas. */
	public int getScaleIndexForExtent(MapExtent extent) {
		// Index 0 is returned even when no level fits. The loop stops at the first level that
		// fails, so the result is the largest fitting index only while resolution shrinks as the
		// index grows.
		int index = 0;
		for (int i = 0; i <= mapReferenceSystem.getMaxScaleIndex(); i++) {
			double res = mapReferenceSystem.getScaleResolution(i);
			if (extent.getWidth() / res <= canvasWidth && extent.getHeight() / res <= canvasHeight) {
				index = i;
			} else {
				break;
			}
		}
		return index;
	}

	/** Map length of a tile side at the given zoom. */
	public double tileMapSize(int zoom) {
		return mapReferenceSystem.getScaleResolution(zoom) * tileSize;
	}

	public int tileXOfMapX(double x, int zoom) {
		// Math.floor, not truncation, so a point half a tile left of the full extent gets column
		// -1, not 0.
		return (int) Math.floor((x - mapReferenceSystem.getFullExtent().getMinX()) / tileMapSize(zoom));
	}

	public int tileYOfMapY(double y, int zoom) {
		MapExtent full = mapReferenceSystem.getFullExtent();
		// Rows count up from minY or down from maxY, matching the class comment.
		double d = mapReferenceSystem.getVerticalTilesAlignment() ? y - full.getMinY() : full.getMaxY() - y;
		return (int) Math.floor(d / tileMapSize(zoom));
	}

	/** Extent of tiles [x, x+nx) × [y, y+ny) at the given zoom. */
	private MapExtent extentOfTiles(int zoom, int x, int y, int n) {
		MapExtent full = mapReferenceSystem.getFullExtent();
		double size = tileMapSize(zoom);
		double minX = full.getMinX() + x * size;
		if (mapReferenceSystem.getVerticalTilesAlignment()) {
			double minY = full.getMinY() + y * size;
			return new MapExtent(minX, minY, minX + n * size, minY + n * size);
		}
		double maxY = full.getMaxY() - y * size;
		return new MapExtent(minX, maxY - n * size, minX + n * size, maxY);
	}

	public MapExtent calculateExtentOfTile(String tileUrl) {
		UrlParser url = new UrlParser(tileUrl);
		return extentOfTiles(url.getZoom(), url.getTileX(), url.getTileY(), 1);
	}

	public MapExtent calculateExtentOfMetaTile(UrlParser url) {
		// Both corners snap to the first tile of their meta tile. With metaTileSize 2, tile -3
		// gives floorDiv -2 and so tile -4.
		return extentOfTiles(url.getZoom(), floorDiv(url.getTileX(), metaTileSize) * metaTileSize,
				floorDiv(url.getTileY(), metaTileSize) * metaTileSize, metaTileSize);
	}

	public int metaTileOfTileX(int tileX) {
		return floorDiv(tileX, metaTileSize);
	}

	/**
	 * Meta-tile row of a tile row. AMLProvider numbers the cut tiles of a downward-counted meta tile
	 * from the row below it (metaTileOfTileY * metaTileSize + split_j - metaTileSize), so that row
	 * is one meta tile further down.
	 */
	public int metaTileOfTileY(int tileY) {
		int meta = floorDiv(tileY, metaTileSize);
		return mapReferenceSystem.getVerticalTilesAlignment() ? meta : meta + 1;
	}

	private static int floorDiv(int a, int b) {
		// This division rounds towards negative infinity: -3/2 gives -2, where int division would
		// give -1.
		return (int) Math.floor((double) a / b);
	}

	public void addOnScaleChangeListener(OnScaleChangeListener listener) {
		// Duplicates are ignored, so a listener hears each change once.
		if (!scaleListeners.contains(listener)) {
			scaleListeners.add(listener);
		}
	}

	public void removeOnScaleChangeListener(OnScaleChangeListener listener) {
		scaleListeners.remove(listener);
	}
}
