/*
 * Builds and refreshes the map's on-screen info panels for a measurement tool. These show a point
 * counter, the length or area of the measured shape, and optional coordinate readouts in PL1992
 * and WGS84. The constructor keeps references to the caller's point, line and polygon layers and
 * coordinate list, then creates the panels. Each refreshPanels call reads those shared objects
 * again and formats new text. The coordinate panels are created or removed on every refresh
 * according to the visible-panels setting in AppProperties. Lengths and areas are measured in
 * PL1992, after transforming when the layers use another SRID.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import android.content.Context;
import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;

public class LayerMeasurementToolPanels {

    /**
     * Created once in initPanels with text "0" and kept until clear.
     */
    private OnScreenInfoPanel pointsCounterPanel;
    /**
     * Null whenever the settings do not list COORDINATES_IN_PL; isCoordsInPlVisible creates and
     * removes it.
     */
    private OnScreenInfoPanel pointsCoordsPanelPL;
    private OnScreenInfoPanel pointsCoordsPanelWGS;
    private OnScreenInfoPanel geometryDimensionsPanel;

    private MemoryMapLayer<Point, Object> measurePointLayer;
    private MemoryMapLayer<LineString, Object> measureLineLayer;
    private MemoryMapLayer<Polygon, Object> measurePolygonLayer;

    /**
     * Held by reference, not copied, so points the caller adds later are seen on the next refresh;
     * the last element is treated as the newest point.
     */
    private List<Coordinate> measuredCoordinates;

    /**
     * Minimum widths given to setMinWidth when the coordinate panels are first created.
     */
    private static final float LAST_COORD_PL_PANEL_WIDTH = 110;
    private static final float LAST_COORD_WGS_PANEL_WIDTH = 135;

    /**
     * The polygon layer comes before the line layer in the parameter list, unlike the field order.
     */
    public LayerMeasurementToolPanels(MemoryMapLayer<Point, Object> measurePointLayer,
                                      MemoryMapLayer<Polygon, Object> measurePolygonLayer, MemoryMapLayer<LineString, Object> measureLineLayer, List<Coordinate> measuredCoordinates) {
        this.measurePointLayer = measurePointLayer;
        this.measureLineLayer = measureLineLayer;
        this.measurePolygonLayer = measurePolygonLayer;
        this.measuredCoordinates = measuredCoordinates;

        initPanels();

    }

    /**
     * The two visibility checks run here only for their side effect of creating the coordinate
     * panels the current settings ask for; their return values are ignored.
     */
    private void initPanels() {
        MapComponent mapComponent = MapComponent.getInstance();

        if (pointsCounterPanel == null) {
            pointsCounterPanel = mapComponent.getPanelsContainer().newPanel();
            pointsCounterPanel.setText("0");
        }

        if (geometryDimensionsPanel == null) {
            geometryDimensionsPanel = mapComponent.getPanelsContainer().newPanel();
        }

        isCoordsInPlVisible();
        isCoordsInWgsVisible();

    }


    /**
     * Method used to refresh/clear all view panels
     */
    public void refreshPanels(LayerMeasurementTool.OperationMode operationMode, Integer selectedCoordIndex,
                              PointF currentTouchPoint, String notificationPointsCnt) {

        // A non-null notificationPointsCnt replaces the layer-based count verbatim; null falls
        // back to the point layer's row count.
        if (pointsCounterPanel != null) {
            pointsCounterPanel.setText(notificationPointsCnt == null ? preparePointsCounterString() : notificationPointsCnt);
        }
        if (geometryDimensionsPanel != null) {
            geometryDimensionsPanel.setText(prepareDimensionString(operationMode));
        }
        // The visibility check runs before the null test, so a panel just enabled in settings is
        // created and filled in the same refresh, and a disabled one is removed.
        if (isCoordsInPlVisible() && pointsCoordsPanelPL != null) {
            pointsCoordsPanelPL.setText(preparePlCoordinate(selectedCoordIndex, currentTouchPoint));
        }
        if (isCoordsInWgsVisible() && pointsCoordsPanelWGS != null) {
            pointsCoordsPanelWGS.setText(prepareWgsCoordinate(selectedCoordIndex, currentTouchPoint));
        }
    }

    /**
     * Scans the settings array for the COORDINATES_IN_WGS name. On a match it creates the panel if
     * absent and returns true. With no match or a null array it removes any existing panel and
     * nulls the field, so a later match builds a fresh one.
     */
    private boolean isCoordsInWgsVisible() {
        MapComponent mapComponent = MapComponent.getInstance();
        String[] visibleInfoPanelsArr = getVisiblePointPanels();
        if (visibleInfoPanelsArr != null) {
            for (String visibleInfoPanelsTmp : visibleInfoPanelsArr) {

                if (visibleInfoPanelsTmp.equals(MeasurementToolSettingsDialog.InfoPanels.COORDINATES_IN_WGS.toString())) {
                    if (pointsCoordsPanelWGS == null) {
                        pointsCoordsPanelWGS = mapComponent.getPanelsContainer().newPanel();
                        pointsCoordsPanelWGS.setMinWidth(LAST_COORD_WGS_PANEL_WIDTH);
                    }
                    return true;
                }
            }
        }

        if (pointsCoordsPanelWGS != null) {
            mapComponent.getPanelsContainer().removePanel(pointsCoordsPanelWGS);
            pointsCoordsPanelWGS = null;
        }
        return false;
    }

    /**
     * Same scan as isCoordsInWgsVisible, but for COORDINATES_IN_PL and the PL panel.
     */
    private boolean isCoordsInPlVisible() {
        MapComponent mapComponent = MapComponent.getInstance();
        String[] visibleInfoPanelsArr = getVisiblePointPanels();
        if (visibleInfoPanelsArr != null) {
            for (String visibleInfoPanelsTmp : visibleInfoPanelsArr) {

                if (visibleInfoPanelsTmp.equals(MeasurementToolSettingsDialog.InfoPanels.COORDINATES_IN_PL.toString())) {
                    if (pointsCoordsPanelPL == null) {
                        pointsCoordsPanelPL = mapComponent.getPanelsContainer().newPanel();
                        pointsCoordsPanelPL.setMinWidth(LAST_COORD_PL_PANEL_WIDTH);
                    }
                    return true;
                }
            }
        }

        if (pointsCoordsPanelPL != null) {
            mapComponent.getPanelsContainer().removePanel(pointsCoordsPanelPL);
            pointsCoordsPanelPL = null;
        }
        return false;
    }

    private String[] getVisiblePointPanels() {
        AppProperties appProperties = AppProperties.getInstance();
        return appProperties.getMeasurementToolVisibleInfoPanels();
    }

    /**
     * Prepares text for points counter panel
     */
    public String preparePointsCounterString() {
        // With no layer the counter reads "0" rather than null.
        return measurePointLayer != null ? String.valueOf(measurePointLayer.getRowsCount()) : "0";
    }

    /**
     * Prepares text for coordinates PL92 panel
     *
     * @param selectedCoordIndex selected coordinates in list if can be null when last should be taken
     * @param currentTouchPoint  - current touch point if null use last
     */
    public String preparePlCoordinate(Integer selectedCoordIndex, PointF currentTouchPoint) {
        // With no measured points this returns null, and refreshPanels passes that null straight
        // to setText.
        if (measurePointLayer == null || measurePointLayer.getRowsCount() == 0) {
            return null;
        }

        Coordinate coordinate;
        MapComponent mapComponent = MapComponent.getInstance();
        MapPoint mapPoint;
        StringBuilder stringBuilder = new StringBuilder();

        // The source is chosen in priority order: the touch point, converted from screen to map
        // coordinates, then the selected index, then the last measured coordinate. The source SRID
        // always comes from the first point row's geometry.
        if (currentTouchPoint != null) {
            MapPoint currentPoint = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(currentTouchPoint.x, currentTouchPoint.y);
            SRSTransformation transformation = new SRSTransformation(
                    measurePointLayer.getRow(0).geometry.getSRID(), SpatialReferenceSystem.PL1992.srid);
            mapPoint = transformation.transform(currentPoint);
        } else if (selectedCoordIndex != null) {
            // The index must lie within measuredCoordinates; List.get throws otherwise.
            coordinate = measuredCoordinates.get(selectedCoordIndex);
            SRSTransformation transformation = new SRSTransformation(
                    measurePointLayer.getRow(0).geometry.getSRID(), SpatialReferenceSystem.PL1992.srid);
            mapPoint = transformation.transform(new MapPoint(coordinate.x, coordinate.y));
        } else {
            if (measuredCoordinates.size() <= 0) {
                return null;
            }
            coordinate = measuredCoordinates.get(measuredCoordinates.size() - 1);
            SRSTransformation transformation = new SRSTransformation(
                    measurePointLayer.getRow(0).geometry.getSRID(), SpatialReferenceSystem.PL1992.srid);
            mapPoint = transformation.transform(new MapPoint(coordinate.x, coordinate.y));
        }

        // DecimalFormat "#.#" keeps at most one decimal and drops a trailing zero: 567890.26 gives
        // "567890.3" and 500000.0 gives "500000". The separator follows the default locale. The x
        // label receives mapPoint.y and the y label receives mapPoint.x.
        stringBuilder.append(String.format(mapComponent.getAppContext().getString(R.string.gps_measurment_point_pl_panel_x),
                new DecimalFormat("#.#").format(mapPoint.y)));
        stringBuilder.append("\n");
        stringBuilder.append(String.format(mapComponent.getAppContext().getString(R.string.gps_measurment_point_pl_panel_y),
                new DecimalFormat("#.#").format(mapPoint.x)));
        return stringBuilder.toString();
    }

    /**
     * Prepares text for coordinates WGS84 panel
     *
     * @param selectedCoordIndex selected coordinates in list if can be null when last should be taken
     * @param currentTouchPoint  - current touch point if null use last
     */
    public String prepareWgsCoordinate(Integer selectedCoordIndex, PointF currentTouchPoint) {
        if (measurePointLayer == null || measurePointLayer.getRowsCount() == 0) {
            return null;
        }

        Coordinate coordinate;
        MapComponent mapComponent = MapComponent.getInstance();
        MapPoint mapPoint;
        StringBuilder stringBuilder = new StringBuilder();

        // Same source selection as preparePlCoordinate, but the target system is WGS84.
        if (currentTouchPoint != null) {
            MapPoint currentPoint = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(currentTouchPoint.x, currentTouchPoint.y);
            SRSTransformation transformation = new SRSTransformation(
                    measurePointLayer.getRow(0).geometry.getSRID(), SpatialReferenceSystem.WGS84.srid);
            mapPoint = transformation.transform(currentPoint);
        } else if (selectedCoordIndex != null) {
            coordinate = measuredCoordinates.get(selectedCoordIndex);
            SRSTransformation transformation = new SRSTransformation(
                    measurePointLayer.getRow(0).geometry.getSRID(), SpatialReferenceSystem.WGS84.srid);
            mapPoint = transformation.transform(new MapPoint(coordinate.x, coordinate.y));
        } else {
            if (measuredCoordinates.size() <= 0) {
                return null;
            }
            coordinate = measuredCoordinates.get(measuredCoordinates.size() - 1);
            SRSTransformation transformation = new SRSTransformation(
                    measurePointLayer.getRow(0).geometry.getSRID(), SpatialReferenceSystem.WGS84.srid);
            mapPoint = transformation.transform(new MapPoint(coordinate.x, coordinate.y));
        }

        // Latitude is taken from y and longitude from x. Each value is followed by the hemisphere
        // suffix string from resources, whatever the value's sign.
        stringBuilder.append(String.format(mapComponent.getAppContext().getString(R.string.gps_measurment_point_wgs_panel_lat),
                convertDecimalToDegreeString(mapPoint.y)));
        stringBuilder.append(mapComponent.getAppContext().getString(R.string.goto_point_add_coords_wgs84_n));
        stringBuilder.append("\n");
        stringBuilder.append(String.format(mapComponent.getAppContext().getString(R.string.gps_measurment_point_wgs_panel_lon),
                convertDecimalToDegreeString(mapPoint.x)));
        stringBuilder.append(mapComponent.getAppContext().getString(R.string.goto_point_add_coords_wgs84_e));

        return stringBuilder.toString();
    }

    /**
     * Prepares dimensions information text
     */
    public String prepareDimensionString(LayerMeasurementTool.OperationMode operationMode) {

        // Returns null for an empty point layer, for any mode other than the two measure modes,
        // and when fewer than two coordinates exist.
        if (measurePointLayer == null || measurePointLayer.getRowsCount() == 0) {
            return null;
        }

        SRSTransformation transformation = null;

        // A transformation is built only when the layer SRID differs from PL1992. Every length and
        // area below is therefore taken in PL1992 units, which the formatters treat as metres.
        if (measurePointLayer.getRow(0).geometry.getSRID() != SpatialReferenceSystem.PL1992.srid) {
            transformation = new SRSTransformation(measurePointLayer.getRow(0).geometry.getSRID(), SpatialReferenceSystem.PL1992.srid);
        }


        StringBuilder stringBuilder = new StringBuilder();
        if (operationMode == LayerMeasurementTool.OperationMode.MEASURE_LINE && measuredCoordinates.size() > 1) {

            // For lines, the last segment is shown only from three points upward. With two points
            // the single segment already equals the total length printed next.
            double lastLen = getLastLenght(operationMode, transformation);
            if (lastLen > -1) {
                stringBuilder.append(getLengthWithUnit(lastLen));
                stringBuilder.append("\n");
            }
            if (transformation != null) {
                // The total is the length of the line layer's last geometry, which must exist once
                // two coordinates do.
                stringBuilder.append(getLengthWithUnit(transformation.getTransformation().transform(measureLineLayer.getLastGeometry()).getLength()));
            } else {
                stringBuilder.append(getLengthWithUnit(measureLineLayer.getLastGeometry().getLength()));
            }

            return stringBuilder.toString();

        } else if (operationMode == LayerMeasurementTool.OperationMode.MEASURE_POLYGON && measuredCoordinates.size() > 1) {

            double lastLen = getLastLenght(operationMode, transformation);
            if (lastLen > -1) {
                stringBuilder.append(getLengthWithUnit(lastLen));
            }
            // The area line is added only when the polygon layer has a row. Otherwise the text
            // holds just the last segment length.
            if (measurePolygonLayer.getRowsCount() > 0) {
                stringBuilder.append("\n");

                if (transformation != null) {
                    stringBuilder.append(getAreaWithUnit(transformation.getTransformation().transform(measurePolygonLayer.getLastGeometry()).getArea()));
                } else {
                    stringBuilder.append(getAreaWithUnit(measurePolygonLayer.getLastGeometry().getArea()));
                }
            }

            return stringBuilder.toString();
        }

        return null;
    }

    /**
     * Gets the length of the last measured segment
     *
     * @return -1 if fail to get length or length
     */
    private double getLastLenght(LayerMeasurementTool.OperationMode operationMode, SRSTransformation transformation) {
        // -1 is the "no length" sentinel, which callers test with lastLen > -1.
        double len = -1;
        if (measurePointLayer == null || measurePointLayer.getRowsCount() == 0) {
            return len;
        }

        Coordinate lastCoord;
        Coordinate secondLastCoord;
        if (operationMode == LayerMeasurementTool.OperationMode.MEASURE_LINE) {
            // Line mode needs at least three coordinates. Example: in PL1992, points (0,0),
            // (10,0), (10,5) give a last segment of distance 5.0, printed as "5 m".
            if (measuredCoordinates.size() >= 3) {
                if (transformation != null) {
                    lastCoord = transformation.getTransformation().transform(measuredCoordinates.get(measuredCoordinates.size() - 1));
                    secondLastCoord = transformation.getTransformation().transform(measuredCoordinates.get(measuredCoordinates.size() - 2));
                } else {
                    lastCoord = measuredCoordinates.get(measuredCoordinates.size() - 1);
                    secondLastCoord = measuredCoordinates.get(measuredCoordinates.size() - 2);
                }
                len = lastCoord.distance(secondLastCoord);
            }
        } else if (operationMode == LayerMeasurementTool.OperationMode.MEASURE_POLYGON) {
            // Polygon mode needs only two coordinates, so its edge length appears from the second
            // point onward.
            if (measuredCoordinates.size() >= 2) {
                if (transformation != null) {
                    lastCoord = transformation.getTransformation().transform(measuredCoordinates.get(measuredCoordinates.size() - 1));
                    secondLastCoord = transformation.getTransformation().transform(measuredCoordinates.get(measuredCoordinates.size() - 2));
                } else {
                    lastCoord = measuredCoordinates.get(measuredCoordinates.size() - 1);
                    secondLastCoord = measuredCoordinates.get(measuredCoordinates.size() - 2);
                }
                len = lastCoord.distance(secondLastCoord);
            }
        }

        return len;
    }

    /**
     * Clears all view panels
     */
    public void clear() {

        MapComponent mapComponent = MapComponent.getInstance();

        // All four panels are removed from the shared container; the two coordinate panel fields
        // may be null here if those panels are hidden.
        mapComponent.getPanelsContainer().removePanel(geometryDimensionsPanel);
        mapComponent.getPanelsContainer().removePanel(pointsCounterPanel);
        mapComponent.getPanelsContainer().removePanel(pointsCoordsPanelPL);
        mapComponent.getPanelsContainer().removePanel(pointsCoordsPanelWGS);
    }


    /**
     * Prepares text for Notification
     */
    public String prepareNotificationPointsString(String notificationPointsCnt) {
        // The label is read through the map view's context rather than the app context used
        // elsewhere in this class.
        MapComponent mapComponent = MapComponent.getInstance();
        Context ctx = mapComponent.getMapView().getContext();

        // Null falls back to the point counter text. Otherwise each newline becomes the
        // lower-cased averaged-GPS label padded with spaces, so "3\n2" turns into "3 <label> 2".
        return notificationPointsCnt == null ?
                preparePointsCounterString() :
                notificationPointsCnt.replace("\n", " "
                        + ctx.getString(R.string.layerMeasurementTool_settings_averagedGps).toLowerCase(Locale.ENGLISH) + " ");
    }


    /**
     * Gets format length string
     *
     * @param len length
     * @return Formatted string
     */
    public static String getLengthWithUnit(double len) {

        // Formats with Locale.ENGLISH so the decimal separator is always a dot. For example, 1500
        // gives "1.50 km", 12.6 gives "13 m", 0.5 gives "50.0 cm", and exactly 1 gives "100.0 cm",
        // because the centimetre branch includes 1.
        if (len >= 1000) {
            return String.format(Locale.ENGLISH, "%.2f km", len / 1000);
        } else if (len <= 1) {
            return String.format(Locale.ENGLISH, "%.1f cm", len * 100);
        } else {
            return String.format(Locale.ENGLISH, "%.0f m", len);
        }
    }

    /**
     * Gets format area string
     *
     * @param area area
     * @return Formatted string
     */
    public static String getAreaWithUnit(double area) {

        // At 1000 m² and above the value is shown in hectares, so 1000 gives "0.10 ha". From 10 up
        // to that, it is shown in ares, so 250 gives "2.50 a". Below 10 it stays in square metres,
        // so 7.4 gives "7 m²".
        if (area >= 1000) {
            return String.format(Locale.ENGLISH, "%.2f ha", area / 10000);
        } else if (area >= 10) {
            return String.format(Locale.ENGLISH, "%.2f a", area / 100);
        } else {
            return String.format(Locale.ENGLISH, "%.0f m\u00B2", area);
        }
    }

    /**
     * Unicode degree sign used by convertDecimalToDegreeString.
     */
    private static final char DEGREE_CHAR = (char) 0x00B0;

    // Formats decimal degrees as degrees, minutes and seconds
    private String convertDecimalToDegreeString(double coord) {
        // Each part is cut separately from the whole value. For 52.5125, dd is 52, mm is (3150.75
        // % 60) truncated to 30, and ss is 189045 % 60 = 45, giving 52°30'45.00". For negative
        // input, truncation and Java's % keep the sign on every part, so -1.5 gives -1°-30'-0.00".
        int dd = (int) coord;
        int mm = (int) ((coord * 60) % 60);
        float ss = (float) ((coord * 3600) % 60);

        // Seconds are formatted with the default locale, so their decimal separator may differ
        // from the English-locale units above.
        return dd + String.valueOf(DEGREE_CHAR) + mm + "\'" + String.format("%.2f", ss) + "\"";
    }
}
