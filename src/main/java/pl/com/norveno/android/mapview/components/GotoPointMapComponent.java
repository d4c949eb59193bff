/*
 * Keeps the map's go-to points in step with the point store. Reads go through a list cached per
 * map reference system. Every write goes to the service and then to pointsChanged, which drops the
 * cache, tells the listeners and redraws the map. Points are read in the map's SRID, or 2180
 * without a schema, so their geometry can be compared with map extents and passed to centerMapTo
 * directly. The selected id lives in the service and is matched against the cached list on each
 * call.
 */
package pl.com.norveno.android.mapview.components;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.app.AlertDialog;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.com.norveno.android.amldata.gotopoint.MLasGotoPoint;
import pl.com.norveno.android.amldata.gotopoint.MLasGotoPointService;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.gotopoint.GotoPointEditDescriptionDialog;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Go-to points of the map: the points stored by {@link MLasGotoPointService}, kept in the map's
 * reference system, with the selected point (the target of the go-to arrow).
 */
public class GotoPointMapComponent implements MapViewComponent {

	/** Points stored in the database, in PUWG 1992. */
	private static final int DB_SRID = 2180;

	/**
	 * Called after each change of the stored points or of the selection, once the cache is
	 * dropped, so a listener that calls getGotoPointsList reads fresh data.
	 */
	public interface OnPointListChangeListener {
		void onPointListChange();
	}

	private final MapComponent mapComponent;
	private final ArrayList<OnPointListChangeListener> listeners = new ArrayList<OnPointListChangeListener>();
	/**
	 * Cached list from the service; null means the next getGotoPointsList reads it again.
	 */
	private List<MLasGotoPoint> points = null;
	/**
	 * SRID the cached list was read in; if the map SRID differs, the list is read again even
	 * though the cache is set.
	 */
	private Integer pointsSrid = null;

	public GotoPointMapComponent(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
	}

	/** Most points kept; negative: no limit. */
	public int getMaxGotoPointsLimit() {
		// With -1, checkIfNewPointCanBeAdded always returns true and -1 is passed as the limit to
		// selectAllPoints.
		return -1;
	}

	@Override
	public boolean isComponentActive() {
		return mapComponent.isInitialized();
	}

	private int getMapSrid() {
		MapSchema schema = mapComponent.getMapSchema();
		// Without a loaded schema, reads and inserts use the SRID of the stored points.
		return schema != null ? schema.getMapSrid() : DB_SRID;
	}

	private MLasGotoPointService getService() {
		return MLasGotoPointService.getInstance();
	}

	/** The points in the map's reference system, read again after a change or a new map. */
	public synchronized List<MLasGotoPoint> getGotoPointsList() {
		// The map SRID is read once, so the check and the reread use the same value. Example:
		// after a switch from a 2180 map to a 3857 map, pointsSrid 2180 differs from 3857 and the
		// list is read again in 3857.
		int srid = getMapSrid();
		if (points == null || pointsSrid == null || pointsSrid != srid) {
			points = getService().selectAllPoints(srid, getMaxGotoPointsLimit());
			pointsSrid = srid;
		}
		// Returns a copy of the list, so callers can change it without touching the cache; the
		// point objects are the same ones.
		return new ArrayList<MLasGotoPoint>(points);
	}

	private void pointsChanged() {
		// Only the cache reset holds the lock; the listeners and the redraw run without it.
		synchronized (this) {
			points = null;
		}
		// Iterates over a copy, so a listener may register or remove listeners while it is being
		// called.
		for (OnPointListChangeListener l : new ArrayList<OnPointListChangeListener>(listeners)) {
			l.onPointListChange();
		}
		mapComponent.invalidateMapView();
	}

	public int getGotoPointsCount() {
		return getGotoPointsList().size();
	}

	public boolean checkIfNewPointCanBeAdded() {
		int limit = getMaxGotoPointsLimit();
		// A negative limit means no limit. Otherwise a count of 10 against a limit of 10 refuses
		// the new point.
		return limit < 0 || getGotoPointsCount() < limit;
	}

	public int getMaxPointNumber() {
		return getService().getMaxPointNumber();
	}

	/** Stores a point given in the map's reference system. */
	public void addGotoPoint(Point point, String description, Integer pointNumber, boolean select) {
		// Unlike addMapPoint, which returns false, a full list here is an error.
		if (!checkIfNewPointCanBeAdded()) {
			throw new IllegalStateException("Go-to points limit reached.");
		}
		// The point is stored in the same SRID the list is read in. A null result skips selecting
		// the point, but the cache is still dropped.
		MLasGotoPoint added = getService().insertPoint(point, getMapSrid(), description, new Date(), true, pointNumber);
		if (select && added != null) {
			getService().setSelectedPointId(added.gotoPointId);
		}
		pointsChanged();
	}

	/** Adds and selects a point of the map's reference system under a default numbered description. */
	private boolean addMapPoint(MapPoint p, boolean select) {
		if (!checkIfNewPointCanBeAdded()) {
			return false;
		}
		// Numbers continue from the highest stored number: with 7 stored, the new point gets 8,
		// and 8 is also put into the description format.
		int number = getMaxPointNumber() + 1;
		String description = String.format(mapComponent.getAppContext().getString(
				R.string.goto_point_description_format), number);
		Point point = new GeometryFactory().createPoint(new Coordinate(p.x, p.y));
		addGotoPoint(point, description, number, select);
		return true;
	}

	/** Adds and selects a point given in a reference system (x easting/longitude, y northing/latitude). */
	public boolean addRealCoords(SpatialReferenceSystem srs, double x, double y) {
		MapPoint p = new MapPoint(x, y);
		// Coordinates already in the map SRID are used as given; any others are transformed first,
		// because addMapPoint takes map coordinates.
		if (srs.getSRID() != getMapSrid()) {
			p = new SRSTransformation(srs.getSRID(), getMapSrid()).transform(p);
		}
		return addMapPoint(p, true);
	}

	/** Offers the point under a screen position to be added and selected under the description the user gives. */
	public boolean addScreenPointAndSelect(float x, float y) {
		// The limit is checked before the dialog opens. A true result only means the dialog was
		// shown; nothing is stored here.
		if (!checkIfNewPointCanBeAdded()) {
			return false;
		}
		MapPoint p = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(x, y);
		GotoPointEditDescriptionDialog dialog = new GotoPointEditDescriptionDialog();
		dialog.setupAddNew(new GeometryFactory().createPoint(new Coordinate(p.x, p.y)), true);
		dialog.show(mapComponent.getMapView().getSupportFragmentManager(), GotoPointEditDescriptionDialog.TAG);
		return true;
	}

	public Integer getSelectedPointId() {
		return getService().getSelectedPointId();
	}

	public void setSelectedPointId(Integer pointId) {
		getService().setSelectedPointId(pointId);
		// The cache is dropped and the map redrawn even though only the selection changed, so
		// anything that shows the selected point is updated.
		pointsChanged();
	}

	public MLasGotoPoint getSelectedPoint() {
		return findPoint(getSelectedPointId());
	}

	/**
	 * Linear search of the cached list; returns null for a null id or an id that is not in the
	 * list.
	 */
	private MLasGotoPoint findPoint(Integer pointId) {
		if (pointId != null) {
			for (MLasGotoPoint p : getGotoPointsList()) {
				if (pointId.equals(p.gotoPointId)) {
					return p;
				}
			}
		}
		return null;
	}

	public boolean isPointVisible(Integer pointId) {
		MLasGotoPoint p = findPoint(pointId);
		return p != null && p.visible;
	}

	public void setPointVisibility(int pointId, boolean visible) {
		getService().updatePointVisible(pointId, visible);
		pointsChanged();
	}

	public void setAllPointsVisibility(boolean visible) {
		getService().updateAllPointsVisible(visible);
		pointsChanged();
	}

	public void setPointDescription(Integer pointId, String description) {
		getService().updatePointDescription(pointId, description);
		pointsChanged();
	}

	public void removeAllPoints() {
		getService().deleteAllPoints();
		pointsChanged();
	}

	public void centerToPointOnMap(Integer pointId) {
		MLasGotoPoint p = findPoint(pointId);
		if (p != null) {
			// Geometry is in the map SRID, as read by getGotoPointsList.
			mapComponent.centerMapTo(p.geometry.getX(), p.geometry.getY());
		}
	}

	/** The visible points inside an extent, tagged with their point. */
	public Collection<MemoryMapLayerRow<Point, MLasGotoPoint>> selectVisiblePointsInExtent(MapExtent extent) {
		// The bounds are inclusive: a visible point with x exactly equal to maxX is kept.
		ArrayList<MemoryMapLayerRow<Point, MLasGotoPoint>> rows = new ArrayList<MemoryMapLayerRow<Point, MLasGotoPoint>>();
		for (MLasGotoPoint p : getGotoPointsList()) {
			double x = p.geometry.getX(), y = p.geometry.getY();
			if (p.visible && x >= extent.getMinX() && x <= extent.getMaxX() && y >= extent.getMinY() && y <= extent.getMaxY()) {
				rows.add(new MemoryMapLayerRow<Point, MLasGotoPoint>(p.geometry, p));
			}
		}
		return rows;
	}

	/** Asks for a new description of a point. */
	public void showEditPointDescriptionDialog(FragmentManager fragmentManager, int pointId) {
		// An unknown id still opens the dialog, with a null current description.
		MLasGotoPoint p = findPoint(pointId);
		GotoPointEditDescriptionDialog dialog = new GotoPointEditDescriptionDialog();
		dialog.setUpdateParams(pointId, p != null ? p.description : null);
		dialog.show(fragmentManager, GotoPointEditDescriptionDialog.TAG);
	}

	/** Asks whether to remove a point; runs onRemoved after removing it. */
	public void showRemovePointDialog(final int pointId, final Runnable onRemoved) {
		new AlertDialog.Builder(mapComponent.getMapView().getContext())
				.setTitle(R.string.dialog_title_question)
				.setMessage(R.string.goto_point_confirm_remove)
				.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletion happens only on the positive button. onRemoved may be null; if
						// set, it runs after the listeners have been told.
						getService().deletePoint(pointId);
						pointsChanged();
						if (onRemoved != null) {
							onRemoved.run();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	public void addOnPointListChangeListener(OnPointListChangeListener listener) {
		// A listener registered twice is still called only once per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeOnPointListChangeListener(OnPointListChangeListener listener) {
		listeners.remove(listener);
	}
}
