/*
 * Draws and drives an on-map editor for a measurement shape: a bounding ring around it, a
 * crosshair at its centre for moving it, eight square handles for resizing it, and a dashed line
 * ending in a dot for rotating it. Each control is a pair of temporary memory layers, a black back
 * one and a light-blue front one. Touch handlers convert screen coordinates to map coordinates,
 * find which control was hit, then shift, rotate or resize the ring border together with the shape
 * points in cords and measuredObject. The handles are then moved or rebuilt from the new ring, and
 * feedback.onTransformObject() is called. Pixel sizes are stored in map units and recomputed when
 * the map scale changes, and static helpers build a rectangle or circle of a given area in
 * hectares at the map centre.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;
import com.vividsolutions.jts.util.GeometricShapeFactory;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Klasa odpowiedzialna za graficzną prezentację elementu który będzie edytowany
 */
public class LayerMeasurementToolObjectModification implements MapViewSettings.OnScaleChangeListener {

    private static  final  String TAG =  LayerMeasurementToolObjectModification.class.getSimpleName();
    private static final boolean DEBUG = false;
    public static final float MIN_POLYGON_SIZE = 0.1f; //in hectares
    public static final int MAX_POLYGON_SIZE = 24;
    /**
     * Area in hectares that generateGeometry uses when it is given -1 as the area.
     */
    private static final int  DEFAULT_POLYGON_SIZE = 2;
    /**
     * Square metres per hectare; areas in hectares are multiplied by this before they are turned
     * into side lengths or diameters.
     */
    private static final int HA_TO_METERS_FACTOR = 10000;

    /**
     * Distance in dp from the TOP handle to the rotate dot, along the line that runs out from the
     * centroid.
     */
    private static final int ROTATE_DOT_OFFSET  = 40;


    /**
     * Gap in dp between an edge of the bounding ring and its handle; at density 2 it is 90 px
     * before conversion to map units.
     */
    private static final int MOVE_POINT_OFFSET = ROTATE_DOT_OFFSET + 5;
    private static final int CROSSHAIR_LENGTH = 15;

    /**
     * Hit radius in dp around the centre, the rotate dot and the handles, a little larger than the
     * crosshair arm.
     */
    private static final int TOUCH_POINT_OFFSET = CROSSHAIR_LENGTH + 3;

    private static final String COLOR_BLACK = "#000000";
    private static final String COLOR_L_BLUE = "#B3B3FC";
    /**
     * These four lengths are first computed in pixels and then converted to map units by
     * calcOffsets, so they are only valid for the scale current at the last calcOffsets call.
     */
    private float fingerOffset;
    private float crosshairLength;
    private float marksOffset;
    private float marksLineLength;

    /**
     * Notified after every move, rotation, resize or SRID change so that the owner can redraw or
     * recalculate the measurement.
     */
    private LayerMeasurementToolObjectMoveFeedback feedback;

    /** Layer z krzyżem */
    private MemoryMapLayer<LineString, Object> crossLayerB;
    /**
     * B and F layers come in pairs that hold the same geometry; each F style is smaller or thinner
     * than its B twin (for example 1.5 dp against 4 dp for the cross), so both shapes show at
     * once.
     */
    private MemoryMapLayer<LineString, Object> crossLayerF;
    private LineSymbolizer crossStyleB;
    private LineSymbolizer crossStyleF;

    /** Punkt obrotowy */
    private MemoryMapLayer<Point, Object> rotateDotB;
    private MemoryMapLayer<Point, Object> rotateDotF;
    private PointSymbolizer rotateDotStyleB;
    private PointSymbolizer rotateDotStyleF;

    /** Linia obrotu  */
    private MemoryMapLayer<LineString, Object> rotateLine;
    private LineSymbolizer rotateLineStyle;

    /** Punkty kontrolne */
    private MemoryMapLayer<Point, Object> selectedObjectActiveB; // kolory czarny
    private MemoryMapLayer<Point, Object> selectedObjectActiveF; // kolor fioletywoniebieski
    private MemoryMapLayer<Point, Object> selectedObjectInactiveB;// czarny ale przeźroczysty
    private MemoryMapLayer<Point, Object> selectedObjectInactiveF; //fioletywoniebieski ale przeźroczysty
    private PointSymbolizer selectedObjectStyleActiveB;
    private PointSymbolizer selectedObjectStyleActiveF;
    private PointSymbolizer selectedObjectStyleInactiveB;
    private PointSymbolizer selectedObjectStyleInactiveF;


    /**
     * May be null, in which case calculateDipValue returns dp values unchanged, treating them as
     * pixels.
     */
    private DisplayMetrics metrics;

    /** Kąt obracania */
    private double geometryAngle = 0;
    /**
     * Angles are in radians; diffAngle is the step applied by the latest onRotate, and lastAngle
     * is the absolute angle it started from.
     */
    private double diffAngle = 0;
    private double lastAngle = 0;
    /**
     * The handle grabbed at the start of a resize gesture, kept until resetTouchPoint so that the
     * finger can leave the handle without switching edges.
     */
    private ResizePoints lastResizePoint = null;
    /**
     * null means every handle is shown inactive, so resizing cannot start; -1 means handles are
     * active and resizing is free; any other value keeps the area fixed at that many hectares.
     */
    private Double resizeArea;
    private GeometryShape resizeShape;

    /**
     * Built with the map SRID and rebuilt by updateGeoFactoryWithMapSchema; every line, ring and
     * point created by the instance methods comes from it.
     */
    private GeometryFactory geometryFactory;


    /**
     * Each id is both the position of that handle in the list built by initRectsBoundries and its
     * row index in the handle layers; the four edges use 0 to 3 and the corners use 4 to 7.
     */
    enum ResizePoints {
        NONE(-1),
        UPPER_LEFT(5),
        TOP(1),
        UPPER_RIGHT(6),
        RIGHT(2),
        LOWER_RIGHT(7),
        BOTTOM(3),
        LOWER_LEFT(4),
        LEFT(0);

        final int id;

        ResizePoints(int id) {
            this.id = id;
        }

        /**
         * Linear search over the nine constants; an id with no match, such as 8, throws
         * IllegalArgumentException instead of returning NONE.
         */
        public static ResizePoints getType(int id) {
            for (ResizePoints resizePoint : ResizePoints.values()) {
                if (resizePoint.id == id) return resizePoint;
            }
            throw new IllegalArgumentException("No ResizePoint with given id: " + id);
        }
    }


    /**
     * Positions of the corners in border.getCoordinates(): index 4 repeats index 0 to close the
     * ring, and the resize methods rely on this same 0 to 3 order.
     */
    private final class BoundingCorners {
        public static final int LEFT_BOTTOM = 0;
        public static final int LEFT_TOP = 1;
        public static final int RIGHT_TOP = 2;
        public static final int RIGHT_BOTTOM = 3;
    }

    /** Prostokąt otaczający zaznaczaną geometrię */
    private Polygon border;

    /** Geometria do zaznaczenia */
    private MemoryMapLayer<Point, Object> measuredObject;
    /**
     * The caller's list, changed in place by every move, rotation and resize; its entries stay
     * index-aligned with the rows of measuredObject.
     */
    private List<Coordinate> cords;

    /**
     * Modyfikacja punktów w klasie odpowiedzialnej za modyfikację warstw
     *
     * @param feedback          Feedback
     * @param cords             Koordynaty geometrii
     * @param measuredObject    Geometria do zaznaczenia
     * @param metrics           Aktualne wartości DPI oraz density w wyświetlaczu
     * @param resizeShape       Kształt edytowanej geometrii
     * @param resizeArea        Powierzchnia edytowanej geometrii
     */
    public LayerMeasurementToolObjectModification(LayerMeasurementToolObjectMoveFeedback feedback, List<Coordinate> cords, MemoryMapLayer<Point, Object> measuredObject, DisplayMetrics metrics,GeometryShape resizeShape, Double resizeArea) {
        // The arguments are stored as given, and cords and measuredObject are later rewritten, so
        // the caller sees every change.
        this.measuredObject = measuredObject;
        this.resizeShape = resizeShape;
        this.metrics = metrics;
        this.feedback = feedback;
        this.cords = cords;
        this.resizeArea=resizeArea;

        // The factory gets the current map SRID so that every geometry built here matches the map
        // layers.
        MapSchema mapSchema = MapComponent.getInstance().getMapSchema();
        geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), mapSchema.getMapSrid());

        // The order is fixed: offsets and styles must exist before the layers are created with
        // those styles, and the ring must exist before the handles can be placed around it.
        calcOffsets();
        initDrawingStyles();
        initBoundingRect();

        // Registered so that onScaleChange can recompute the map-unit offsets; clear() removes
        // this listener again.
        MapComponent.getInstance().getMapViewSettings().addOnScaleChangeListener(this);

        // initMovementMarks fills the layers that initLayers has just created, so the two calls
        // cannot swap places.
        initLayers();
        initMovementMarks();

    }

    /**
     * Pobiera zakres aktualnie przesuwanej geometrii
     *
     * @param mapComponent Komponent mapy
     * @return Zakres
     */
    public MapExtent getGeometryExtent(MapComponent mapComponent) {
        // border may be rotated, so its envelope can be larger than the shape itself.
        Envelope envelope = border.getEnvelopeInternal();

        // Takes the axis-aligned envelope of the bounding ring, which also covers a rotated ring.
        MapExtent geometryExtent = new MapExtent(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY());

        // The scale index is chosen to fit the bare envelope, and its resolution then turns the
        // pixel margin into map units.
        int geometryIndex = mapComponent.getMapViewSettings().getScaleIndexForExtent(geometryExtent);

        // Przyjmuje że do prezentacji całej geometrii skala ekranowa jest wystarczająca
        // Zatem wykonany zakres użyje skali ekranowej aby wyliczyć zakres geometrii + linia dla wykonywania rotacji.
        double scaleRes = mapComponent.getMapViewSettings().getMapReferenceSystem().getScaleResolution(geometryIndex);

        // These mirror MOVE_POINT_OFFSET and ROTATE_DOT_OFFSET: 45 dp up to the handle and 85 dp
        // up to the rotate dot.
        double pointOffset = calculateDipValue(metrics, 45);
        double lineOffset = pointOffset + calculateDipValue(metrics, 40);

        // Doubled as a margin. Both axes are widened because after rotation the rotate line can
        // point in any direction.
        lineOffset = lineOffset * scaleRes * 2;

        // For example, at density 2 the margin is 170 px, and with a resolution of 0.5 it becomes
        // 170 × 0.5 × 2 = 170 map units added on every side.
        MapExtent geometryWithMarksExtent = new MapExtent(envelope.getMinX() - (lineOffset)
                , envelope.getMinY() - (lineOffset)
                , envelope.getMaxX() + (lineOffset)
                , envelope.getMaxY() + (lineOffset));

        return geometryWithMarksExtent;
    }

    /**
     * Wylicza liczby zastosowane do wyznaczania różnicy koordynat pomiędzy geometrią a selektami zaznaczenia itp.
     */
    private void calcOffsets() {
        // marksLineLength is the full distance from the edge to the rotate dot (45 dp + 40 dp = 85
        // dp), not the length of the dashed segment.
        marksOffset = calculateDipValue(metrics, MOVE_POINT_OFFSET);
        marksLineLength = marksOffset + calculateDipValue(metrics, ROTATE_DOT_OFFSET);
        crosshairLength = calculateDipValue(metrics, CROSSHAIR_LENGTH);
        fingerOffset = calculateDipValue(metrics, TOUCH_POINT_OFFSET);

        // The conversion uses the scale at the time of the call, which is why onScaleChange calls
        // this method again.
        fingerOffset = getLengthInMapUnits(fingerOffset);
        crosshairLength = getLengthInMapUnits(crosshairLength);
        marksOffset = getLengthInMapUnits(marksOffset);
        marksLineLength = getLengthInMapUnits(marksLineLength);
    }

    /**
     * Wyznacza prostokąt otaczający geometrię wybraną
     */
    private void initBoundingRect() {
        // The ring starts axis-aligned around the extent of the measured points; later moves and
        // rotations change its coordinates directly.
        border = JtsGeometryHelper.createPolygonFromExtent(measuredObject.getExtent());
        border.setSRID(MapComponent.getInstance().getMapSchema().getMapSrid());
    }

    /**
     * Zerowanie kątów obrotu przesuwanej geometrii
     */
    public void recalcExtent() {
        // Only the three angle fields are reset; the ring and handles are left as they are, so the
        // next onRotate measures its step from an angle of zero.
        geometryAngle = 0;
        diffAngle = 0;
        lastAngle = 0;
    }

    /**
     * Inicjalizowanie warstw prezentacji geometrii
     */
    private void initLayers() {
        // Nine layers are created, each with its own style, and they stay registered until clear()
        // removes them.
        TemporalMapLayerCollection temporalLayers = MapComponent.getInstance().getTemporalLayers();
        crossLayerB = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, crossStyleB);
        crossLayerF = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, crossStyleF);
        rotateLine = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, rotateLineStyle);
        selectedObjectActiveB = temporalLayers.addMemoryLayer(GeometryType.POINT, selectedObjectStyleActiveB);
        selectedObjectActiveF = temporalLayers.addMemoryLayer(GeometryType.POINT, selectedObjectStyleActiveF);
        selectedObjectInactiveB = temporalLayers.addMemoryLayer(GeometryType.POINT, selectedObjectStyleInactiveB);
        selectedObjectInactiveF = temporalLayers.addMemoryLayer(GeometryType.POINT, selectedObjectStyleInactiveF);
        rotateDotB = temporalLayers.addMemoryLayer(GeometryType.POINT, rotateDotStyleB);
        rotateDotF = temporalLayers.addMemoryLayer(GeometryType.POINT, rotateDotStyleF);

    }

    /**
     * Inicjalizacja elementów prezentacyjnych używanych przy przesuwaniu geometrii pomiaru
     */
    private void initMovementMarks() {
        // Every layer is emptied first, so calling this again, for example on a scale change,
        // rebuilds the controls instead of adding duplicates.
        crossLayerB.clear();
        crossLayerF.clear();
        rotateLine.clear();
        rotateDotB.clear();
        rotateDotF.clear();

        selectedObjectActiveB.clear();
        selectedObjectActiveF.clear();
        selectedObjectInactiveF.clear();
        selectedObjectInactiveB.clear();

        // The list has eight points, in ResizePoints id order.
        ArrayList<Point> rectPoints = initRectsBoundries();
        // With no area setting (null), all eight handles go to the inactive layers; isResizePoint
        // and getResizePoint search only selectedObjectActiveB.
        if (resizeArea == null) {
            selectedObjectInactiveB.addAllGeometries(rectPoints);
            selectedObjectInactiveF.addAllGeometries(rectPoints);
        } else {
            // The first four points are the edge handles; only these become active, so LEFT, TOP,
            // RIGHT and BOTTOM are the only handles a resize can find.
            for (int i = 0; i < 4; i++) {
                selectedObjectActiveB.addGeometry(rectPoints.get(i));
                selectedObjectActiveF.addGeometry(rectPoints.get(i));
            }
            // Corner handles are always drawn inactive.
            for (int i = 4; i < rectPoints.size(); i++) {

                selectedObjectInactiveB.addGeometry(rectPoints.get(i));
                selectedObjectInactiveF.addGeometry(rectPoints.get(i));
            }
        }

        // The same LineString objects are added to both cross layers.
        ArrayList<LineString> crossLines = initCrossLines();
        crossLayerB.addAllGeometries(crossLines);
        crossLayerF.addAllGeometries(crossLines);

        // initRotateLine reads the TOP handle from the handle layers, so the handles must be
        // filled before this line.
        rotateLine.addGeometry(initRotateLine());

        // The rotate dot is taken from the second coordinate of the dashed line, so this depends
        // on rotateLine having been filled just above.
        if (rotateDotB.getRowsCount() == 0) {
            Point rotateDot = initRotateDot();
            rotateDotB.addGeometry(rotateDot);
            rotateDotF.addGeometry(rotateDot);
        }
    }

    /**
     * Modyfikowanie elementów prezentacyjnych utworzonych w initMovementMarks
     * o zadane przesunięcie lub transformację
     */
    private void modifyGui(Double xOffset, Double yOft, AffineTransformation at) {
        // The cross is rebuilt from the centroid of the current ring, not shifted, so border must
        // already be updated by modifyMeasurement before this runs.
        modCrossLines();
        // The handles, dot and line are shifted first and then transformed by at; callers pass
        // either an offset or a transformation.
        modRectsBoundries(xOffset, yOft, at);
        modRotateDot(xOffset, yOft, at);
        modRotateLine(xOffset, yOft, at);
    }

    /**
     * Modyfikacja koła po którym odbywa się zmiana kąta obrotu
     */
    private void modRotateDot(Double xOffset, Double yOffset, AffineTransformation at) {
        // Each point is replaced, not edited: a shifted point is created, and the rotated result
        // is then written to the same row. Both offsets must be non-null for a shift.
        for (int index = 0; index < rotateDotB.getRowsCount(); index++) {
            if (xOffset != null && yOffset != null)
                rotateDotB.setGeometry(index, JtsGeometryHelper.createPoint(rotateDotB.getGeometry(index).getX() + xOffset, rotateDotB.getGeometry(index).getY() + yOffset));
            if (at != null) {
                rotateDotB.setGeometry(index, (Point) at.transform(rotateDotB.getGeometry(index)));
            }
        }
        for (int index = 0; index < rotateDotF.getRowsCount(); index++) {
            if (xOffset != null && yOffset != null)
                rotateDotF.setGeometry(index, JtsGeometryHelper.createPoint(rotateDotF.getGeometry(index).getX() + xOffset, rotateDotF.getGeometry(index).getY() + yOffset));
            if (at != null) {
                rotateDotF.setGeometry(index, (Point) at.transform(rotateDotF.getGeometry(index)));
            }
        }
    }

    /**
     * Inicjalizowanie koła po którym odbywa się zmiana kąta obrotu
     */
    private Point initRotateDot() {
        // The point lies on the outer end of the dashed line.
        Point rotateDot = geometryFactory.createPoint(rotateLine.getGeometry(0).getCoordinateN(1));
        return rotateDot;
    }

    /**
     * Modyfikacja linii którą sterowany jest kąt obrotu
     */
    private void modRotateLine(Double xOffset, Double yOffset, AffineTransformation at) {
        // Each row's coordinates are shifted by the offset and then passed through at, and the
        // results go into new LineStrings built by geometryFactory.
        for (MemoryMapLayerRow<LineString, Object> row : rotateLine.getRows()) {
            if (xOffset != null && yOffset != null) {
                Coordinate[] coords = row.geometry.getCoordinates();
                for (int index = 0; index < coords.length; index++) {
                    coords[index] = new Coordinate(coords[index].x + xOffset, coords[index].y + yOffset);
                }
                row = new MemoryMapLayerRow<LineString, Object>(geometryFactory.createLineString(coords));
            }
            if (at != null) {
                Coordinate[] coords = row.geometry.getCoordinates();
                for (int index = 0; index < coords.length; index++) {
                    Coordinate tempCoord = new Coordinate();
                    at.transform(coords[index], tempCoord);
                    coords[index] = new Coordinate(tempCoord);
                }
                row = new MemoryMapLayerRow<LineString, Object>(geometryFactory.createLineString(coords));
            }
        }
    }

    /**
     * Inicjalizowanie linii którą sterowany jest kąt obrotu
     */
    private LineString initRotateLine() {
        // The line starts at the TOP handle and runs away from the centroid, so after a rotation
        // it follows the rotated top edge.
        Coordinate centroid = JtsGeometryHelper.createCoordinate(this.border.getCentroid());
        Coordinate secondPoint;
        // The TOP handle is read from the active layer when it has rows, which happens when
        // resizeArea is set, and from the inactive layer otherwise.
        if (selectedObjectActiveB.getRowsCount() > 0) {
            secondPoint = JtsGeometryHelper.createCoordinate(selectedObjectActiveB.getGeometry(ResizePoints.TOP.id));
        } else {
            secondPoint = JtsGeometryHelper.createCoordinate(selectedObjectInactiveB.getGeometry(ResizePoints.TOP.id));
        }
        // The target distance from the centroid is the centroid-to-handle distance plus
        // marksLineLength. For example, with the handle 60 units from the centroid and
        // marksLineLength 85, the end point lies 145 units out, so the line itself is 85 units
        // long.
        Coordinate thirdPoint = getThirdCoord(centroid, secondPoint, marksLineLength + JtsGeometryHelper.getDistanceBetween(centroid, secondPoint));
        return geometryFactory.createLineString(new Coordinate[]{secondPoint, thirdPoint});
    }

    /**
     * Modyfikacja krzyża służącego do przesuwania geometrii pomiaru
     */
    private void modCrossLines() {
        // The cross is always drawn axis-aligned at the centroid of border, whatever the rotation.
        crossLayerB.clear();
        crossLayerF.clear();
        ArrayList<LineString> crossLines = initCrossLines();
        crossLayerB.addAllGeometries(crossLines);
        crossLayerF.addAllGeometries(crossLines);
    }

    /**
     * Inicjalizacja krzyża służącego do przesuwania całej geometrii pomiaru
     */
    private ArrayList<LineString> initCrossLines() {
        // Corner points of the X: each arm reaches crosshairLength along both axes from the
        // centre.
        Point center = border.getCentroid();
        Coordinate LB = new Coordinate(center.getX() - crosshairLength, center.getY() - crosshairLength);
        Coordinate RB = new Coordinate(center.getX() + crosshairLength, center.getY() - crosshairLength);
        Coordinate LT = new Coordinate(center.getX() - crosshairLength, center.getY() + crosshairLength);
        Coordinate RT = new Coordinate(center.getX() + crosshairLength, center.getY() + crosshairLength);
        // Arrowhead barb offset (3 dp) and barb length (8 dp), converted with the current scale.
        double aoffset = getLengthInMapUnits(calculateDipValue(metrics, 3));
        double alength = getLengthInMapUnits(calculateDipValue(metrics, 8));
        ArrayList<LineString> lines = new ArrayList<LineString>();
        // l1 and l2 are the two diagonals of the X.
        LineString l1 = geometryFactory.createLineString(new Coordinate[]{LB, RT});
        LineString l2 = geometryFactory.createLineString(new Coordinate[]{LT, RB});

        // Each arrowhead is a three-point line through one tip of the X, with its two barbs
        // pointing back toward the centre. For example, at LT the barbs go right and down.
        LineString a1 = geometryFactory.createLineString(new Coordinate[]{new Coordinate(LT.x + aoffset, LT.y - alength), LT, new Coordinate(LT.x + alength, LT.y - aoffset)});
        LineString a2 = geometryFactory.createLineString(new Coordinate[]{new Coordinate(RT.x - alength, RT.y - aoffset), RT, new Coordinate(RT.x - aoffset, RT.y - alength)});
        LineString a3 = geometryFactory.createLineString(new Coordinate[]{new Coordinate(RB.x - alength, RB.y + aoffset), RB, new Coordinate(RB.x - aoffset, RB.y + alength)});
        LineString a4 = geometryFactory.createLineString(new Coordinate[]{new Coordinate(LB.x + aoffset, LB.y + alength), LB, new Coordinate(LB.x + alength, LB.y + aoffset)});

        lines.add(a1);
        lines.add(a2);
        lines.add(a3);
        lines.add(a4);
        lines.add(l1);
        lines.add(l2);

        return lines;
    }

    /**
     * Modyfikacja punktow selektujących edytowaną geometrię
     */
    private void modRectsBoundries( Double xOffset, Double yOffset,AffineTransformation at) {
        // The four handle layers are handled the same way, each on its own rows, because the B and
        // F layers keep separate row lists.
        for (int index = 0; index < selectedObjectActiveB.getRowsCount(); index++) {
            if (xOffset != null && yOffset != null)
                selectedObjectActiveB.setGeometry(index, JtsGeometryHelper.createPoint(selectedObjectActiveB.getGeometry(index).getX() + xOffset, selectedObjectActiveB.getGeometry(index).getY() + yOffset));
            if (at != null) {
                selectedObjectActiveB.setGeometry(index, (Point) at.transform(selectedObjectActiveB.getGeometry(index)));
            }

        }
        for (int index = 0; index < selectedObjectActiveF.getRowsCount(); index++) {
            if (xOffset != null && yOffset != null)
                selectedObjectActiveF.setGeometry(index, JtsGeometryHelper.createPoint(selectedObjectActiveF.getGeometry(index).getX() + xOffset, selectedObjectActiveF.getGeometry(index).getY() + yOffset));
            if (at != null) {
                selectedObjectActiveF.setGeometry(index, (Point) at.transform(selectedObjectActiveF.getGeometry(index)));
            }
        }
        for (int index = 0; index < selectedObjectInactiveB.getRowsCount(); index++) {
            if (xOffset != null && yOffset != null)
                selectedObjectInactiveB.setGeometry(index, JtsGeometryHelper.createPoint(selectedObjectInactiveB.getGeometry(index).getX() + xOffset, selectedObjectInactiveB.getGeometry(index).getY() + yOffset));
            if (at != null) {
                selectedObjectInactiveB.setGeometry(index, (Point) at.transform(selectedObjectInactiveB.getGeometry(index)));
            }
        }
        for (int index = 0; index < selectedObjectInactiveF.getRowsCount(); index++) {
            if (xOffset != null && yOffset != null)
                selectedObjectInactiveF.setGeometry(index, JtsGeometryHelper.createPoint(selectedObjectInactiveF.getGeometry(index).getX() + xOffset, selectedObjectInactiveF.getGeometry(index).getY() + yOffset));
            if (at != null) {
                selectedObjectInactiveF.setGeometry(index, (Point) at.transform(selectedObjectInactiveF.getGeometry(index)));
            }
        }
    }

    /**
     * Wyznaczenie punktu na prostej przechodzącej przez punkty 1 i 2 w zadanej odległości od punktu 1
     *
     * @param point1   Koordynata pierwszego punktu
     * @param point2   Koordynata drugiego punktu
     * @param distance Odleglość od punktu 1
     * @return Koordynaty trzeciego punktu
     */
    private Coordinate getThirdCoord(Coordinate point1, Coordinate point2, double distance) {
        // Returns the point at the given distance from point1 along the direction toward point2,
        // or away from it for a negative distance. The two points must differ, or the division
        // gives NaN coordinates.
        double deltaX, deltaY;
        double distanceBetweenOrgPoints, newX, newY;
        deltaX = point2.x - point1.x;
        deltaY = point2.y - point1.y;
        // This is a ratio, not a distance: the wanted length divided by the length of
        // point1→point2. For example, from (0,0) toward (3,4) with distance 10 the ratio is
        // √(100/25) = 2, giving (6,8).
        distanceBetweenOrgPoints = Math.sqrt(Math.pow(distance, 2) / (Math.pow(deltaX, 2) + Math.pow(deltaY, 2)));
        newX = point1.x + (deltaX * distanceBetweenOrgPoints);
        newY = point1.y + (deltaY * distanceBetweenOrgPoints);
        return new Coordinate(newX, newY);
    }

    /**
     * Wyznaczenie punktu czwartego na podstawie pozostałych trzech
     *
     * @param centroid Punkt szkieletowy prostokąta
     * @param left     Punkt 1
     * @param right    Punkt 2
     * @return Koordynaty punktu 4
     */
    private Coordinate getFourth(Coordinate centroid, Coordinate left, Coordinate right) {
        // Completes a parallelogram: left + (right − centroid). For example, with centroid (0,0),
        // bottom (0,−5) and left (−7,0), the lower-left corner is (−7,−5).
        return new Coordinate(left.x + (right.x - centroid.x), left.y + (right.y - centroid.y));

    }

    /**
     * Builds the eight handle positions from the current, possibly rotated, ring: each edge
     * midpoint is pushed outward along the ray from the centroid by marksOffset, and the corners
     * are derived from pairs of those.
     */
    private ArrayList<Point> initRectsBoundries() {
        ArrayList<Point> points = new ArrayList<Point>();
        Coordinate rect4[] = new Coordinate[4];
        Coordinate rect[] = new Coordinate[4];


        // This local array hides the field border; only this.border refers to the polygon.
        Coordinate border[] = this.border.getCoordinates();
        Coordinate centroid = JtsGeometryHelper.createCoordinate(this.border.getCentroid());

        // dist is the centroid-to-midpoint distance, so adding marksOffset puts the handle exactly
        // marksOffset beyond the edge on the same ray.
        double dist = JtsGeometryHelper.getDistanceBetween(centroid, getCenterCoord(border[BoundingCorners.LEFT_BOTTOM], border[BoundingCorners.LEFT_TOP]));
        rect[0] = (getThirdCoord(centroid, getCenterCoord(border[BoundingCorners.LEFT_BOTTOM], border[BoundingCorners.LEFT_TOP]), marksOffset + dist));

        dist = JtsGeometryHelper.getDistanceBetween(centroid, getCenterCoord(border[BoundingCorners.LEFT_TOP], border[BoundingCorners.RIGHT_TOP]));
        rect[1] = (getThirdCoord(centroid, getCenterCoord(border[BoundingCorners.LEFT_TOP], border[BoundingCorners.RIGHT_TOP]), marksOffset + dist));

        dist = JtsGeometryHelper.getDistanceBetween(centroid, getCenterCoord(border[BoundingCorners.RIGHT_TOP], border[BoundingCorners.RIGHT_BOTTOM]));
        rect[2] = (getThirdCoord(centroid, getCenterCoord(border[BoundingCorners.RIGHT_TOP], border[BoundingCorners.RIGHT_BOTTOM]), marksOffset + dist));

        dist = JtsGeometryHelper.getDistanceBetween(centroid, getCenterCoord(border[BoundingCorners.RIGHT_BOTTOM], border[BoundingCorners.LEFT_BOTTOM]));
        rect[3] = (getThirdCoord(centroid, getCenterCoord(border[BoundingCorners.RIGHT_BOTTOM], border[BoundingCorners.LEFT_BOTTOM]), marksOffset + dist));

        // Points are added in id order LEFT=0, TOP=1, RIGHT=2, BOTTOM=3, so list index equals
        // ResizePoints.id.
        points.add(JtsGeometryHelper.createPoint(rect[ResizePoints.LEFT.id].x, rect[ResizePoints.LEFT.id].y));
        points.add(JtsGeometryHelper.createPoint(rect[ResizePoints.TOP.id].x, rect[ResizePoints.TOP.id].y));
        points.add(JtsGeometryHelper.createPoint(rect[ResizePoints.RIGHT.id].x, rect[ResizePoints.RIGHT.id].y));
        points.add(JtsGeometryHelper.createPoint(rect[ResizePoints.BOTTOM.id].x, rect[ResizePoints.BOTTOM.id].y));

        //rect4 - punkty narożne
        rect4[0] = (getFourth(centroid, rect[3], rect[0]));
        // Each corner handle is the sum of two neighbouring edge-handle offsets, so it stays
        // aligned with the edge handles after a rotation.
        rect4[1] = (getFourth(centroid, rect[1], rect[0]));
        rect4[2] = (getFourth(centroid, rect[1], rect[2]));
        rect4[3] = (getFourth(centroid, rect[3], rect[2]));

        // Corner ids run from 4 to 7, and subtracting 4 indexes rect4; they are added as
        // LOWER_LEFT, UPPER_LEFT, UPPER_RIGHT, LOWER_RIGHT, which again keeps list index equal to
        // id.
        points.add(JtsGeometryHelper.createPoint(rect4[ResizePoints.LOWER_LEFT.id - 4].x, rect4[ResizePoints.LOWER_LEFT.id - 4].y));
        points.add(JtsGeometryHelper.createPoint(rect4[ResizePoints.UPPER_LEFT.id - 4].x, rect4[ResizePoints.UPPER_LEFT.id - 4].y));
        points.add(JtsGeometryHelper.createPoint(rect4[ResizePoints.UPPER_RIGHT.id - 4].x, rect4[ResizePoints.UPPER_RIGHT.id - 4].y));
        points.add(JtsGeometryHelper.createPoint(rect4[ResizePoints.LOWER_RIGHT.id - 4].x, rect4[ResizePoints.LOWER_RIGHT.id - 4].y));

        return points;
    }

    /**
     * All nine symbolizers are created with a scale range from 0 to Float.MAX_VALUE, and every
     * size goes through calculateDipValue.
     */
    private void initDrawingStyles() {

        // Cross back stroke: black, 4 dp wide, with bevel joins and round caps, wider than the 1.5
        // dp light-blue front stroke drawn from the same lines.
        crossStyleB = new LineSymbolizer(null, 0, Float.MAX_VALUE);
        Stroke arrowsStyle = new Stroke();
        arrowsStyle.setStrokeJoinType("bevel");
        arrowsStyle.setStrokeCapType("round");
        arrowsStyle.setStrokeColor(COLOR_BLACK);
        arrowsStyle.setStrokeWidth(calculateDipValue(metrics, 4));
        crossStyleB.setStroke(arrowsStyle);

        crossStyleF = new LineSymbolizer(null, 0, Float.MAX_VALUE);
        Stroke arrowsStyle1 = new Stroke();
        arrowsStyle1.setStrokeJoinType("bevel");
        arrowsStyle1.setStrokeCapType("round");
        arrowsStyle1.setStrokeColor(COLOR_L_BLUE);
        arrowsStyle1.setStrokeWidth(calculateDipValue(metrics, 1.5f));
        crossStyleF.setStroke(arrowsStyle1);


        // The dashed rotate line is the only control with a single layer and no back/front pair.
        rotateLineStyle = new LineSymbolizer(null, 0, Float.MAX_VALUE);
        Stroke dashedLine = new Stroke();
        dashedLine.setStrokeColor(COLOR_BLACK);
        dashedLine.setStrokeDashArray(new float[]{8, 4});
        dashedLine.setStrokeWidth(calculateDipValue(metrics, 1));
        rotateLineStyle.setStroke(dashedLine);

        // Rotate dot: a filled circle of 18 dp in black behind one of 15 dp in light blue.
        rotateDotStyleB = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        rotateDotStyleB.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
        rotateDotStyleB.setPointSize(calculateDipValue(metrics, 18), null);
        rotateDotStyleB.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
        rotateDotStyleB.setPointColor(COLOR_BLACK);

        rotateDotStyleF = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        rotateDotStyleF.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
        rotateDotStyleF.setPointSize(calculateDipValue(metrics, 15), null);
        rotateDotStyleF.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
        rotateDotStyleF.setPointColor(COLOR_L_BLUE);

        // Active handles: squares of 14 dp in black and 11 dp in light blue.
        selectedObjectStyleActiveB = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        selectedObjectStyleActiveB.setPointStyle(PointSymbolizer.Marks.SQUARE);
        selectedObjectStyleActiveB.setPointSize(calculateDipValue(metrics, 14), null);
        selectedObjectStyleActiveB.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
        selectedObjectStyleActiveB.setPointColor(COLOR_BLACK);

        selectedObjectStyleActiveF = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        selectedObjectStyleActiveF.setPointStyle(PointSymbolizer.Marks.SQUARE);
        selectedObjectStyleActiveF.setPointSize(calculateDipValue(metrics, 11), null);
        selectedObjectStyleActiveF.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
        selectedObjectStyleActiveF.setPointColor(COLOR_L_BLUE);

        // Inactive handles use the same squares with an opacity of 75 set on both layers.
        selectedObjectStyleInactiveB = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        selectedObjectStyleInactiveB.setPointOpacity(75);
        selectedObjectStyleInactiveB.setPointStyle(PointSymbolizer.Marks.SQUARE);
        selectedObjectStyleInactiveB.setPointSize(calculateDipValue(metrics, 14), null);
        selectedObjectStyleInactiveB.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
        selectedObjectStyleInactiveB.setPointColor(COLOR_BLACK);

        selectedObjectStyleInactiveF = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        selectedObjectStyleInactiveF.setPointOpacity(75);
        selectedObjectStyleInactiveF.setPointStyle(PointSymbolizer.Marks.SQUARE);
        selectedObjectStyleInactiveF.setPointSize(calculateDipValue(metrics, 11), null);
        selectedObjectStyleInactiveF.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
        selectedObjectStyleInactiveF.setPointColor(COLOR_L_BLUE);
    }

    /**
     * Sprawdzenie czy użytkownik przesnął punkt do przesunięcia
     *
     * @param x Koordynta X dotknięcia
     * @param y Koordynta Y dotknięcia
     * @return True - jeożeli użytkownik przesunął punkt do przesunięcia, false jeżeli nie
     */
    public boolean isMovePoint(float x, float y) {
        // The move test is a hit within fingerOffset of the centroid of border, measured in map
        // units.
        MapPoint touchGeoPoint = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        MapPoint pointToCheck = JtsGeometryHelper.createMapPoint(border.getCentroid());
        return GeometryUtility.distance(touchGeoPoint, pointToCheck) <= fingerOffset;
    }

    /**
     * Sprawdzenie czy użytkownik przesnął punkt do modyfikacji
     *
     * @param x Koordynta X dotknięcia
     * @param y Koordynta Y dotknięcia
     * @return True - jeożeli użytkownik przesunął punkt do modyfikacji punktu, false jeżeli nie
     */
    public boolean isRoatatePoint(float x, float y) {
        MapPoint touchGeoPoint = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        // Reads row 0 of rotateDotB, so the dot layer must hold a point; initMovementMarks always
        // adds one.
        MapPoint pointToCheck = new MapPoint(rotateDotB.getGeometry(0).getX(), rotateDotB.getGeometry(0).getY());
        return GeometryUtility.distance(touchGeoPoint, pointToCheck) <= fingerOffset;
    }

    /**
     * Sprawdzenie czy użytkownik przesnął kwadracik resize
     *
     * @param x Koordynta X dotknięcia
     * @param y Koordynta Y dotknięcia
     * @return True - jeożeli użytkownik przesunął punkt do przesunięcia, false jeżeli nie
     */
    public boolean isResizePoint(float x, float y) {
        MapPoint geoPoint = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        // Only active handles are searched, so with resizeArea null this never finds a handle.
        Integer resizePointIndex = selectedObjectActiveB.findNearestGeometryIndexInRange(geoPoint.x, geoPoint.y, fingerOffset);

        return resizePointIndex != null;
    }

    /**
     * Pobranie punktu zmiany rozmiaru znajdującego się w miejscu dotknięcia
     *
     * @param x Koordynta X dotknięcia
     * @param y Koordynta Y dotknięcia
     * @return Lewy, Prawy, Górny lub Dolny; NONE gdy nie znaleziono
     */
    private ResizePoints getResizePoint(float x, float y) {
        MapPoint geoPoint = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        // The returned row index is turned into a handle through ResizePoints.getType, which works
        // because the row order in initRectsBoundries matches the ids.
        Integer pointIndex = selectedObjectActiveB.findNearestGeometryIndexInRange(geoPoint.x, geoPoint.y, fingerOffset);

        return pointIndex == null ? ResizePoints.NONE : ResizePoints.getType(pointIndex);
    }

    /**
     * Wyzerowanie ostatnio podanego punktu na geometri
     * Bez wywołania nie działa prawidłowo resize
     */
    public void resetTouchPoint() {
        // Must be called between gestures; otherwise onResize keeps resizing the edge chosen at
        // the start of the previous gesture.
        lastResizePoint = null;
    }

    /**
     * Zmiana wymiarów edytowanego obiektu przez przesunięcie prawej krawędzi
     *
     * @param point punkt dotknięcia
     * @return tablica koordynatów po zmianie
     */
    private Coordinate[] resizeRight(Coordinate point) {
        // Moves the edge through ring coordinates 2 and 3 while the edge through 0 and 1 stays
        // fixed. Only the coordinates are used, so this works on a rotated ring.
        Coordinate coords[] = border.getCoordinates();
        Coordinate centroid = JtsGeometryHelper.createCoordinate(border.getCentroid());
        // Despite the names, right is the midpoint of the fixed edge 0–1 and left is the midpoint
        // of the moving edge 3–2.
        Coordinate right = getCenterCoord(coords[0], coords[1]);
        Coordinate left = getCenterCoord(coords[3], coords[2]);
        // The touch distance from the fixed edge midpoint is laid along the axis through the
        // centroid; removing marksOffset gives the new width. For example, a square from (0,0) to
        // (10,10) touched at (20,5) with marksOffset 2 gives dist 18.
        Coordinate angle = getThirdCoord(right, centroid, JtsGeometryHelper.getDistanceBetween(point, right));
        double dist = JtsGeometryHelper.getDistanceBetween(right, angle) - marksOffset;

        Coordinate right_top = new Coordinate(coords[2]);
        Coordinate right_bottom = new Coordinate(coords[3]);
        // Free resize: corners 2 and 3 are placed dist away from corners 1 and 0 along the
        // existing edges, and the closing coordinate is reset to coords[0]; in the example above
        // this gives RT (18,10) and RB (18,0).
        if (resizeArea == null || resizeArea == -1) {
            coords[2] = getThirdCoord(coords[1], getCenterCoord(coords[1], right_top), dist);
            coords[3] = getThirdCoord(coords[0], getCenterCoord(right_bottom, coords[0]), dist);
            coords[coords.length - 1] = new Coordinate(coords[0]);
        } else {
            // Area-locked resize: the width becomes dist, and the other side is recomputed so that
            // the shape keeps resizeArea hectares.
            double h = JtsGeometryHelper.getDistanceBetween(coords[1], coords[0]);
            Coordinate tmpRB, tmpRT, tmpLB, tmpLT;
            double w = JtsGeometryHelper.getDistanceBetween(coords[1], getThirdCoord(coords[1], getCenterCoord(coords[1], right_top), dist));
            double newH;
            if (resizeShape == GeometryShape.RECTANGLE) {
                // For example, with 0.1 ha (1000 m²) and a width of 20 in PL1992 units, a
                // rectangle gets a height of 50, and an ellipse gets 63.66, because π × 10 × 31.83
                // ≈ 1000.
                newH = calcNewRectSide(resizeArea * HA_TO_METERS_FACTOR, centroid, w, border.getSRID());
            } else {
                newH = calcNewEllipseSide(resizeArea * HA_TO_METERS_FACTOR, centroid, w, border.getSRID());
            }
            // Each corner is pushed past its edge midpoint by half the new side, which recentres
            // the new height on the midpoints of both side edges.
            tmpLT = getThirdCoord(coords[0], right, h / 2 + newH / 2);
            tmpLB = getThirdCoord(coords[1], right, h / 2 + newH / 2);
            tmpRT = getThirdCoord(coords[3], left, h / 2 + newH / 2);
            tmpRB = getThirdCoord(coords[2], left, h / 2 + newH / 2);
            // The corners that move are then pulled back to exactly dist from the fixed edge.
            tmpRT = getThirdCoord(tmpLT, getCenterCoord(tmpLT, tmpRT), dist);
            tmpRB = getThirdCoord(tmpLB, getCenterCoord(tmpRB, tmpLB), dist);
            coords[0] = new Coordinate(tmpLB);
            coords[1] = new Coordinate(tmpLT);
            coords[3] = new Coordinate(tmpRB);
            coords[2] = new Coordinate(tmpRT);
            // The ring is closed again with the new first coordinate.
            coords[coords.length - 1] = new Coordinate(tmpLB);
        }
        return coords;
    }

    /**
     * Zmiana wymiarów edytowanego obiektu przez przesunięcie górnej krawędzi
     *
     * @param point punkt dotknięcia
     * @return tablica koordynatów po zmianie
     */
    private Coordinate[] resizeTop(Coordinate point) {
        // Moves the edge through coordinates 1 and 2 while the edge through 0 and 3 (midpoint b)
        // stays fixed; the height is derived from the touch as in resizeRight.
        Coordinate coords[] = border.getCoordinates();
        Coordinate centroid = JtsGeometryHelper.createCoordinate(border.getCentroid());
        // b is the midpoint of the fixed edge 0–3 and t is the midpoint of the moving edge 1–2.
        Coordinate b = getCenterCoord(coords[0], coords[3]);
        Coordinate t = getCenterCoord(coords[1], coords[2]);
        Coordinate angle = getThirdCoord(b, centroid, JtsGeometryHelper.getDistanceBetween(point, b));
        double dist = JtsGeometryHelper.getDistanceBetween(b, angle) - marksOffset;

        Coordinate right_top = new Coordinate(coords[2]);
        Coordinate left_top = new Coordinate(coords[1]);
        // Free resize: corners 1 and 2 are placed dist away from corners 0 and 3, keeping the
        // width unchanged.
        if (resizeArea == null || resizeArea == -1) {
            coords[2] = getThirdCoord(coords[3], getCenterCoord(coords[3], right_top), dist);
            coords[1] = getThirdCoord(coords[0], getCenterCoord(left_top, coords[0]), dist);
            coords[coords.length - 1] = new Coordinate(coords[0]);
        } else {
            // Area-locked resize: the height becomes dist, and the width is recomputed to keep the
            // area, then recentred on b and t.
            double w = JtsGeometryHelper.getDistanceBetween(coords[1], coords[2]);
            double newW;
            double h = JtsGeometryHelper.getDistanceBetween(getThirdCoord(coords[3], getCenterCoord(coords[3], right_top), dist), coords[3]);
            if (resizeShape == GeometryShape.RECTANGLE) {
                newW = calcNewRectSide(resizeArea * HA_TO_METERS_FACTOR, centroid, h, border.getSRID());
            } else {
                newW = calcNewEllipseSide(resizeArea * HA_TO_METERS_FACTOR, centroid, h, border.getSRID());
            }
            Coordinate tmpRB, tmpRT, tmpLB, tmpLT;
            // Names follow the side each corner lands on: starting from coords[0] and passing b by
            // newW/2 gives the new right-bottom corner.
            tmpRB = getThirdCoord(coords[0], b, w / 2 + newW / 2);
            tmpRT = getThirdCoord(coords[1], t, w / 2 + newW / 2);
            tmpLB = getThirdCoord(coords[3], b, w / 2 + newW / 2);
            tmpLT = getThirdCoord(coords[2], t, w / 2 + newW / 2);
            // The top corners are then set at dist from the fixed bottom corners.
            tmpLT = getThirdCoord(tmpLB, getCenterCoord(tmpLT, tmpLB), dist);
            tmpRT = getThirdCoord(tmpRB, getCenterCoord(tmpRB, tmpRT), dist);
            coords[0] = new Coordinate(tmpLB);
            coords[1] = new Coordinate(tmpLT);
            coords[3] = new Coordinate(tmpRB);
            coords[2] = new Coordinate(tmpRT);
            coords[coords.length - 1] = new Coordinate(tmpLB);
        }
        return coords;
    }

    /**
     * Zmiana wymiarów edytowanego obiektu przez przesunięcie dolnej krawędzi
     *
     * @param point punkt dotknięcia
     * @return tablica koordynatów po zmianie
     */
    private Coordinate[] resizeBottom(Coordinate point) {
        // Mirror of resizeTop: the edge through 1 and 2 (midpoint t) stays fixed, and the edge
        // through 0 and 3 moves.
        Coordinate coords[] = border.getCoordinates();
        Coordinate centroid = JtsGeometryHelper.createCoordinate(border.getCentroid());
        Coordinate t = getCenterCoord(coords[1], coords[2]);
        Coordinate b = getCenterCoord(coords[0], coords[3]);
        Coordinate angle = getThirdCoord(t, centroid, JtsGeometryHelper.getDistanceBetween(point, t));
        double dist = JtsGeometryHelper.getDistanceBetween(t, angle) - marksOffset;

        Coordinate right_bottom = new Coordinate(coords[3]);
        Coordinate left_bottom = new Coordinate(coords[0]);
        // Free resize: corners 0 and 3 move along the side edges to dist from corners 1 and 2, and
        // the closing coordinate follows coords[0].
        if (resizeArea == null || resizeArea == -1) {
            coords[3] = getThirdCoord(coords[2], getCenterCoord(coords[2], right_bottom), dist);
            coords[0] = getThirdCoord(coords[1], getCenterCoord(left_bottom, coords[1]), dist);
            coords[coords.length - 1] = new Coordinate(coords[0]);
        } else {
            double w = JtsGeometryHelper.getDistanceBetween(coords[1], coords[2]);
            double newW;
            double h = JtsGeometryHelper.getDistanceBetween(getThirdCoord(coords[2], getCenterCoord(coords[2], right_bottom), dist), coords[2]);
            if (resizeShape == GeometryShape.RECTANGLE) {
                newW = calcNewRectSide(resizeArea * HA_TO_METERS_FACTOR, centroid, h, border.getSRID());
            } else {
                newW = calcNewEllipseSide(resizeArea * HA_TO_METERS_FACTOR, centroid, h, border.getSRID());
            }
            Coordinate tmpRB, tmpRT, tmpLB, tmpLT;
            tmpRB = getThirdCoord(coords[0], b, w / 2 + newW / 2);
            tmpRT = getThirdCoord(coords[1], t, w / 2 + newW / 2);
            tmpLB = getThirdCoord(coords[3], b, w / 2 + newW / 2);
            tmpLT = getThirdCoord(coords[2], t, w / 2 + newW / 2);
            // In area-locked mode the bottom corners are set at dist from the fixed top corners
            // after the width has been recentred.
            tmpLB = getThirdCoord(tmpLT, getCenterCoord(tmpLB, tmpLT), dist);
            tmpRB = getThirdCoord(tmpRT, getCenterCoord(tmpRT, tmpRB), dist);
            coords[0] = new Coordinate(tmpLB);
            coords[1] = new Coordinate(tmpLT);
            coords[3] = new Coordinate(tmpRB);
            coords[2] = new Coordinate(tmpRT);
            coords[coords.length - 1] = new Coordinate(tmpLB);
        }
        return coords;
    }

    /**
     * Zmiana wymiarów edytowanego obiektu przez przesunięcie lewej krawędzi
     *
     * @param point punkt dotknięcia
     * @return tablica koordynatów po zmianie
     */
    private Coordinate[] resizeLeft(Coordinate point) {
        // Mirror of resizeRight: the edge through 3 and 2 (midpoint r) stays fixed, and the edge
        // through 0 and 1 (midpoint l) moves.
        Coordinate coords[] = border.getCoordinates();
        Coordinate centroid = JtsGeometryHelper.createCoordinate(border.getCentroid());
        Coordinate r = getCenterCoord(coords[3], coords[2]);
        Coordinate l = getCenterCoord(coords[0], coords[1]);
        Coordinate angle = getThirdCoord(r, centroid, JtsGeometryHelper.getDistanceBetween(point, r));
        double dist = JtsGeometryHelper.getDistanceBetween(r, angle) - marksOffset;

        Coordinate left_top = new Coordinate(coords[1]);
        Coordinate left_bottom = new Coordinate(coords[0]);
        // Free resize: corners 0 and 1 are placed dist away from corners 3 and 2 along the top and
        // bottom edges.
        if (resizeArea == null || resizeArea == -1) {
            coords[1] = getThirdCoord(coords[2], getCenterCoord(coords[2], left_top), dist);
            coords[0] = getThirdCoord(coords[3], getCenterCoord(left_bottom, coords[3]), dist);
            coords[coords.length - 1] = new Coordinate(coords[0]);
        } else {
            double h = JtsGeometryHelper.getDistanceBetween(coords[1], coords[0]);
            Coordinate tmpRB, tmpRT, tmpLB, tmpLT;
            double w = JtsGeometryHelper.getDistanceBetween(coords[2], getThirdCoord(coords[2], getCenterCoord(coords[2], left_top), dist));
            double newH;
            if (resizeShape == GeometryShape.RECTANGLE) {
                newH = calcNewRectSide(resizeArea * HA_TO_METERS_FACTOR, centroid, w, border.getSRID());
            } else {
                newH = calcNewEllipseSide(resizeArea * HA_TO_METERS_FACTOR, centroid, w, border.getSRID());
            }
            tmpLT = getThirdCoord(coords[0], l, h / 2 + newH / 2);
            tmpLB = getThirdCoord(coords[1], l, h / 2 + newH / 2);
            tmpRT = getThirdCoord(coords[3], r, h / 2 + newH / 2);
            tmpRB = getThirdCoord(coords[2], r, h / 2 + newH / 2);
            // In area-locked mode the left corners are set at dist from the fixed right corners
            // once the new height has been recentred on l and r.
            tmpLT = getThirdCoord(tmpRT, getCenterCoord(tmpRT, tmpLT), dist);
            tmpLB = getThirdCoord(tmpRB, getCenterCoord(tmpLB, tmpRB), dist);
            coords[0] = new Coordinate(tmpLB);
            coords[1] = new Coordinate(tmpLT);
            coords[3] = new Coordinate(tmpRB);
            coords[2] = new Coordinate(tmpRT);
            coords[coords.length - 1] = new Coordinate(tmpLB);
        }
        return coords;
    }

    /**
     * Zmiana wymiarów edytowanego obiektu
     *
     * @return true - w przypadku gdy odnaleziono kształt
     */
    public boolean onResize(float x, float y) {
        // The touch is converted to map coordinates once and then passed to the edge-specific
        // method.
        Coordinate point = JtsGeometryHelper.createCoordinate(MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y));
        // Only the first call of a gesture hit-tests; later calls keep that handle even when the
        // finger is no longer over it.
        if (lastResizePoint == null) {
            lastResizePoint = getResizePoint(x, y);
        }
        LinearRing lr;
        // Only the four edge handles resize; a corner id or NONE leaves lr null, so the call
        // returns false and changes nothing.
        switch (lastResizePoint) {
            case LEFT:
                lr = geometryFactory.createLinearRing(resizeLeft(point));
                break;
            case RIGHT:
                lr = geometryFactory.createLinearRing(resizeRight(point));
                break;
            case TOP:
                lr = geometryFactory.createLinearRing(resizeTop(point));
                break;
            case BOTTOM:
                lr = geometryFactory.createLinearRing(resizeBottom(point));
                break;
            default:
                lr = null;
                break;
        }

        boolean result = false;
        if (lr != null) {
            // The new ring replaces border before the handles are rebuilt, because
            // initMovementMarks reads border.
            border = geometryFactory.createPolygon(lr, null);

            // clearLayers empties the layers, which initMovementMarks would also do, before all
            // handles, the cross, the line and the dot are rebuilt around the new ring.
            clearLayers();

            initMovementMarks();
            // The measured shape is regenerated to fit the new ring, which rewrites cords and
            // measuredObject.
            stretchGeometryToBounding();

            feedback.onTransformObject();
            result = true;
        }
        return result;
    }

    /**
     * Modyfikacja koordynat geometrii do koordynat szkieletowych
     */
    private void stretchGeometryToBounding() {
        // Width is the length of edge 0–3 and height the length of edge 0–1, measured on the
        // possibly rotated ring.
        double distanceLeftBottomRightBottom = GeometryUtility.distance(JtsGeometryHelper.createMapPoint(border.getCoordinates()[0]), JtsGeometryHelper.createMapPoint(border.getCoordinates()[3]));
        double distanceLeftBottomLeftTop = GeometryUtility.distance(JtsGeometryHelper.createMapPoint(border.getCoordinates()[0]), JtsGeometryHelper.createMapPoint(border.getCoordinates()[1]));
        // Passing the ring's SRID as both source and target skips the distance conversion. Rows −
        // 1 keeps the vertex count, since the first point is repeated at the end: a rectangle has
        // 5 rows, so 4 points are requested.
        Polygon poly = createShapeGeometry(resizeShape, border.getSRID(), JtsGeometryHelper.createCoordinate(border.getCentroid()), geometryAngle, measuredObject.getRowsCount() - 1, distanceLeftBottomRightBottom, distanceLeftBottomLeftTop, border.getSRID());
        // Both the caller's list and the layer are emptied and refilled point by point, so they
        // stay index-aligned.
        cords.clear();
        measuredObject.clear();
        for (Coordinate c : poly.getCoordinates()) {

            cords.add(c);
            Point point = geometryFactory.createPoint(c);
            point.setSRID(MapComponent.getInstance().getMapSchema().getMapSrid());
            measuredObject.addGeometry(point);
        }

        feedback.onTransformObject();
    }

    /**
     * Zwraca punkt środkowy między dwiema koordynatami
     *
     * @param c1 koordynata pierwszego punktu
     * @param c2 koordynata drugiego punktu
     * @return koordynata punktu środkowego
     */
    private Coordinate getCenterCoord(Coordinate c1, Coordinate c2) {
        // Plain average of x and y; for (0,0) and (10,4) the result is (5,2).
        double centroidX = (c1.x + c2.x) / 2;
        double centroidY = (c1.y + c2.y) / 2;
        return new Coordinate(centroidX, centroidY);
    }


    /**
     * Wylicza dłujość boku dla obiektów takich jak obrys pomiaru w wielkości pola otrzymanej przez parametr
     * odległość w zależności od srid
     */
    private double calcNewRectSide(double expectedArea, Coordinate edgeOfSide, double distanceFromCentroid, int srid) {
        // Returns the side that, multiplied by the given side, gives expectedArea, measured in
        // PL1992 units and returned in the units of srid. The parameter distanceFromCentroid
        // receives the side length that was already fixed.
        double result;
        // In PL1992 no conversion is needed: for example, 20000 m² with a side of 100 gives 200.
        if (SpatialReferenceSystem.PL1992.srid == srid) {
            result = expectedArea / distanceFromCentroid;
        } else {
            // Otherwise a horizontal segment of the given length at edgeOfSide is projected into
            // PL1992 to measure it, the new side is computed there, and a horizontal segment of
            // that length is projected back to measure it in srid.
            final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), SpatialReferenceSystem.PL1992.srid);
            Coordinate w1 = new Coordinate(edgeOfSide.x + distanceFromCentroid, edgeOfSide.y);
            LineString lsW = geometryFactory.createLineString(new Coordinate[]{edgeOfSide, w1});
            SRSTransformation t = new SRSTransformation(srid, SpatialReferenceSystem.PL1992.srid);
            double newD = expectedArea / t.getTransformation().transform(lsW).getLength();
            SRSTransformation t2 = new SRSTransformation(SpatialReferenceSystem.PL1992.srid, srid);
            Coordinate sEdgeOfSide = t.getTransformation().transform(edgeOfSide);
            LineString lsW1 = geometryFactory.createLineString(new Coordinate[]{sEdgeOfSide, new Coordinate(sEdgeOfSide.x + newD, sEdgeOfSide.y)});
            result = t2.getTransformation().transform(lsW1).getLength();
        }
        return result;
    }



    /**
     * Wylicza dłujość średnicy dla obiektów takich jak obrys pomiaru w wielkości pola otrzymanej przez parametr
     * odległość w zależności od srid
     */
    private double calcNewEllipseSide(double expectedArea, Coordinate edgeOfSide, double distanceFromCentroid, int srid) {
        // Returns the diameter that, together with the given diameter, makes an ellipse of
        // expectedArea = π·a·b, using the same PL1992 round trip as calcNewRectSide.
        double result;
        if (SpatialReferenceSystem.PL1992.srid == srid) {
            // For example, a given diameter of 100 gives a = 50, and 20000 m² gives b = 20000 /
            // (50π) ≈ 127.32, so the result is about 254.65.
            double rad = distanceFromCentroid / 2.0d;
            rad = expectedArea / (Math.PI * rad);
            result = 2.0d * rad;
        } else {
            final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), SpatialReferenceSystem.PL1992.srid);
            Coordinate w1 = new Coordinate(edgeOfSide.x + distanceFromCentroid, edgeOfSide.y);
            LineString lsW = geometryFactory.createLineString(new Coordinate[]{edgeOfSide, w1});
            SRSTransformation t = new SRSTransformation(srid, SpatialReferenceSystem.PL1992.srid);
            // Here the PL1992 length is measured first, and the semi-axis is half of it.
            double rad = t.getTransformation().transform(lsW).getLength() / 2.0d;
            double newD = expectedArea / (Math.PI * rad) * 2.0d;
            SRSTransformation t2 = new SRSTransformation(SpatialReferenceSystem.PL1992.srid, srid);
            Coordinate sEdgeOfSide = t.getTransformation().transform(edgeOfSide);
            LineString lsW1 = geometryFactory.createLineString(new Coordinate[]{sEdgeOfSide, new Coordinate(sEdgeOfSide.x + newD, sEdgeOfSide.y)});
            result = t2.getTransformation().transform(lsW1).getLength();
        }
        return result;
    }

    /**
     * Przesuwanie edytowanej geometrii tak, aby jej środek znalazł się w punkcie dotknięcia
     *
     * @param x Koordynaty punkty gdzie przesunięto
     * @param y Koordynaty punktu gdzie przesunięto
     * @return zawsze true
     */
    public boolean onMove(float x, float y) {
        // The shift is computed so that the centroid lands exactly under the finger, not moved by
        // the finger's change since the last event.
        MapPoint touchGeoPoint = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        MapPoint centroid = JtsGeometryHelper.createMapPoint(border.getCentroid());
        double diffX = touchGeoPoint.x - centroid.x;
        double diffY = touchGeoPoint.y - centroid.y;
        // The measurement and border must be shifted before modifyGui, because the cross is
        // rebuilt from the new centroid of border.
        modifyMeasurement(diffX, diffY, null);
        //modyfikowanie warstwy wizualnej w zależności od pozycji
        modifyGui(diffX, diffY, null);
        feedback.onTransformObject();
        return true;
    }

    /**
     * Obracanie geometrii wokół jej środka
     *
     * @param x Koordynaty x punktu
     * @param y Koordynaty y punktu
     * @return true po wykorzystaniu
     */
    public boolean onRotate(float x, float y) {
        // The rotation centre is the centroid of border, recomputed on each call.
        MapPoint now = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        MapPoint centroid = JtsGeometryHelper.createMapPoint(border.getCentroid());

        // The result is absolute and does not depend on where the gesture started.
        double result = getAngle(JtsGeometryHelper.createPoint(centroid), JtsGeometryHelper.createPoint(now));
        geometryAngle = result;
        // Only the difference from the last angle is applied, because the geometry already carries
        // all earlier rotations.
        diffAngle = geometryAngle - lastAngle;
        lastAngle = result;

        // AffineTransformation angles are in radians, with positive values turning
        // counter-clockwise about the given point.
        AffineTransformation at = AffineTransformation.rotationInstance(diffAngle, centroid.x, centroid.y);

        modifyMeasurement(null, null, at);
        modifyGui(null, null, at);

        feedback.onTransformObject();
        return true;
    }

    /**
     * Pobranie kąta obrotu geometrii
     *
     * @param centroid Punkt szkieletowy w relacji do którego wyliczany jest odchył
     * @param now      Aktualny stan obrotu
     * @return Kąt wyrażony w radianach
     */
    private double getAngle(Point centroid, Point now) {
        // Adding 90° makes a touch straight above the centroid give 0, matching the rotate dot's
        // starting place above the top edge. A touch at (0,10) with the centroid at (0,0) gives
        // −π/2 + π/2 = 0, and a touch at (10,0) gives π + π/2 = 3π/2, which is 90° clockwise.
        return Math.atan2(centroid.getY() - now.getY(), centroid.getX() - now.getX()) + Math.toRadians(90);
    }

    /**
     * Modyfikacja koordynat geometrii pomiaru w zależności od zmian aktualnie zaznaczonej koordynaty
     *
     * @param diffX Zmiana koordynaty X
     * @param diffY Zmiana koordynaty Y
     * @param at    Transformacja określona przez AffineTransformation dla rotacji.  Dopuszczalny znak null.
     *              Jeżeli ta wartość jest określona dokonuje się transformacji wszystkich elementów
     */
    private void modifyMeasurement(Double diffX, Double diffY, AffineTransformation at) {
        // cords and measuredObject are written by the same index, so they must have the same size
        // and order.
        for (int i = 0; i < cords.size(); i++) {
            final Coordinate cc = cords.get(i);

            // A shift needs both diffX and diffY; if only one is given, nothing is shifted.
            if (diffX != null && diffY != null) {
                Coordinate tempC = new Coordinate(cc.x + diffX, cc.y + diffY);
                cords.set(i, tempC);
                Point point = geometryFactory.createPoint(tempC);
                point.setSRID(MapComponent.getInstance().getMapSchema().getMapSrid());
                measuredObject.setGeometry(i,point);
            }

            // The transformation starts from cc, the value read before any shift, so a call with
            // both an offset and at would keep only the rotation; onMove and onRotate each pass
            // just one.
            if (at != null) {
                Coordinate tempC = new Coordinate();
                at.transform(cc, tempC);
                cords.set(i, tempC);
                Point point = geometryFactory.createPoint(tempC);
                point.setSRID(MapComponent.getInstance().getMapSchema().getMapSrid());
                measuredObject.setGeometry(i, point);
            }
        }
        //tablica koordynatów wybranych z obrysu
        final Coordinate[] borderCoords = border.getCoordinates();

        // Every ring coordinate is changed, including the closing one, so the ring stays closed.
        for (int i = 0; i < borderCoords.length; i++) {
            if (diffX != null && diffY != null) {
                borderCoords[i] = new Coordinate(borderCoords[i].x + diffX, borderCoords[i].y + diffY);
            }
            if (null != at) {
                Coordinate tempCoord = new Coordinate();
                at.transform(borderCoords[i], tempCoord);
                borderCoords[i] = new Coordinate(tempCoord);
            }
        }
        //tworzenie obrysu ze zmienionych koordynat
        final LinearRing lr = geometryFactory.createLinearRing(borderCoords);
        // The ring is replaced as a new polygon from the instance factory, so it takes the
        // factory's current SRID.
        border = geometryFactory.createPolygon(lr, null);
        feedback.onTransformObject();
    }

    /**
     * Przeliczanie dp na px
     *
     * @param metrics obiekt DisplayMetrics pobrany z interfejsu
     * @param value   wartość określona wartością X dp
     * @return wartość wyrażona w pikselach
     */
    private float calculateDipValue(DisplayMetrics metrics, float value) {
        // TypedValue.applyDimension with COMPLEX_UNIT_DIP multiplies by metrics.density; for
        // example, 45 dp at density 2 gives 90 px.
        if (null != metrics) {
            value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
        }
        return value;
    }

    /**
     * Przeliczenie długości ekranowej na jednostki mapy
     *
     * @param screenLength parametr wyrażony w koordynatach ekranowych
     * @return Długość wyrażona w jednostkach projekcji mapy
     */
    private float getLengthInMapUnits(float screenLength) {
        // The value is narrowed to float, as all the offset fields are floats.
        return (float) MapComponent.getInstance().getMapViewSettings().mapOffsetFromScreenOffset(screenLength);
    }

    /**
     *  Update GeometryFactoru poprzez sprawdzenie mapSchema
     */
    public void updateGeoFactoryWithMapSchema(MapSchema mapSchema) {
        // The old SRID is read from the factory before it is replaced, because the ring still has
        // coordinates in that system.
        final int newSrid = mapSchema.getMapSrid();
        final int oldSrid = geometryFactory.getSRID();

        geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), newSrid);

        // The ring is reprojected only when the SRID actually changed.
        updateLayersWithSrid(oldSrid, newSrid);

        feedback.onTransformObject();

        MapComponent.getInstance().getMapViewSettings().addOnScaleChangeListener(this);
    }

    /**
     * Przeliczenie obrysu do nowego SRID i odświeżenie elementów prezentacyjnych
     */
    private void updateLayersWithSrid(int oldSrid, int newSrid) {
            // The return happens when the cross layer is missing or empty, for example after
            // clear().
            if (crossLayerB == null || crossLayerB.getRowsCount() == 0) {
                return;
            }

            // Only border is projected here; the handles, cross, line and dot are then rebuilt
            // from it by initMovementMarks.
            if (oldSrid != newSrid) {
                SRSTransformation t = new SRSTransformation(oldSrid, newSrid);
                Coordinate[] borderCoords = t.getTransformation().transform(border.getCoordinates());
                LinearRing lr = geometryFactory.createLinearRing(borderCoords);
                border = geometryFactory.createPolygon(lr, null);

                initMovementMarks();
            }

    }


/*OD TUTAJ ZACZYNA SIĘ CZĘŚĆ ZWIĄZANA Z WYLICZANIEM DISTANCE*/

    /**
     * Generuje geometrię
     *
     * @param shape         kształt generowanej geometrii
     * @param dstSrid       Zastosowana projekcja obiektu wyjściowego
     * @param center        punkt centralny obiektu
     * @param rotation      kąt obrotu
     * @param numberOfDots  liczba punktów
     * @param width         szerokość
     * @param height        wysokość
     * @param measurementsSrid      SRID opisujący projekcje jakiej używano przy pomiarze
     * @return geometria określonego kształtu
     */
    private static Polygon createShapeGeometry(GeometryShape shape, int dstSrid, Coordinate center, double rotation, int numberOfDots, double width, double height, int measurementsSrid) {
        // The output factory always uses the current map SRID, whatever dstSrid is.
        MapSchema mapSchema = MapComponent.getInstance().getMapSchema();
        GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), mapSchema.getMapSrid());
        // Width and height are given in measurementsSrid units and converted to dstSrid at the
        // centre point.
        double calculatedWidth = calcDistanceBySrid(dstSrid, center, width, measurementsSrid);
        // Equal sides reuse the first conversion, which saves a second projection round trip for
        // squares and circles.
        double calculatedHeight = (width == height) ? calculatedWidth : calcDistanceBySrid(dstSrid, center, height, measurementsSrid);
        GeometricShapeFactory gsf = new GeometricShapeFactory(geometryFactory);
        gsf.setCentre(center);
        gsf.setRotation(rotation);
        gsf.setNumPoints(numberOfDots);
        gsf.setHeight(calculatedHeight);
        gsf.setWidth(calculatedWidth);
        // Any shape other than RECTANGLE, including CIRCLE, becomes an ellipse, which is a circle
        // when width equals height.
        Polygon poly = GeometryShape.RECTANGLE.equals(shape) ? gsf.createRectangle() : gsf.createEllipse();

        return poly;
    }

    /**
     * Przelicza odległość podaną w SRID pomiaru na projekcję obiektu wyjściowego (przez PL1992)
     *
     * @param dstSrid        Zastosowana projekcja obiektu wyjściowego
     * @param startPoint      punkt początkowy obiektu wyjściowego
     * @param dist           Odległość wyjściowa
     * @param distanceSrid   SRID opisujący projekcje jakiej używano przy pomiarze
     * @return Odleglość w projekcji obiektu wyjściowego
     */
    private static double calcDistanceBySrid(int dstSrid, Coordinate startPoint, double dist, int distanceSrid) {

        // With equal SRIDs the distance is returned as given.
        if (dstSrid != distanceSrid) {
            final SRSTransformation transformation_92 = new SRSTransformation(dstSrid, SpatialReferenceSystem.PL1992.srid);
            final GeometryFactory geometryFactory_92 = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), SpatialReferenceSystem.PL1992.srid);
            // The start point is taken into PL1992, a horizontal segment of dist is laid there,
            // and the projected length of that segment back in dstSrid is the result. dist is
            // therefore read in PL1992 units, whatever distanceSrid is.
            Coordinate center92 = transformation_92.getTransformation().transform(startPoint);
            Coordinate w1 = new Coordinate(center92.x + dist, center92.y);
            LineString lsW = geometryFactory_92.createLineString(new Coordinate[]{center92, w1});
            SRSTransformation transformation = new SRSTransformation(SpatialReferenceSystem.PL1992.srid, dstSrid);
            dist = transformation.getTransformation().transform(lsW).getLength();
        }
        return dist;
    }

    /**
     * Generuje geometrię o określonych parametrach
     *
     * @param shape     kształt geometrii
     * @param area      powierzchnia geometrii
     */
    public static Polygon generateGeometry(GeometryShape shape, double area) {
        // -1 marks a missing area and falls back to DEFAULT_POLYGON_SIZE (2 ha).
        if (area == -1) {
            area = DEFAULT_POLYGON_SIZE;
        }
        MapSchema mapSchema = MapComponent.getInstance().getMapSchema();
        GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), mapSchema.getMapSrid());
        GeometricShapeFactory gsf = new GeometricShapeFactory(geometryFactory);
        gsf.setNumPoints(calcNumberOfPoints(shape, area));
        Coordinate center = JtsGeometryHelper.createCoordinate(MapComponent.getInstance().getMapCenter());
        // For any shape not listed, side stays 0.
        double side = 0;
        switch (shape) {
            case RECTANGLE:
                // A square of the area: 2 ha gives √20000 ≈ 141.42 m per side.
                side = Math.sqrt(area * HA_TO_METERS_FACTOR);
                break;
            case CIRCLE:
                // The diameter of a circle of the area: 2 ha gives 2·√(20000/π) ≈ 159.58 m.
                side = 2 * Math.sqrt((area * HA_TO_METERS_FACTOR) / Math.PI);
                break;
            default:
                break;
        }
        // The sizes are given in PL1992 and converted to the map SRID at the map centre, with no
        // rotation.
        Polygon poly = createShapeGeometry(shape, mapSchema.getMapSrid(), center, 0, calcNumberOfPoints(shape, area), side, side, SpatialReferenceSystem.PL1992.srid);
        return poly;
    }

    /**
     * Generuje liczbę punktów dla zadanego obiektu
     */
    private static int calcNumberOfPoints(GeometryShape shape, double area) {
        // A rectangle needs 4 points; for a circle the count is chosen so that no chord is farther
        // than err (0.1 m) from the true circle.
        int numberOfPoints;
        if (shape.equals(GeometryShape.RECTANGLE)) {
            numberOfPoints = 4;
        } else {
            // Radius of a circle with the given area in square metres: 2 ha gives about 79.79 m.
            double r = Math.sqrt((area * HA_TO_METERS_FACTOR) / Math.PI);
            double err = 0.1f;
            // cos(α/2) = 1 − err/r for the chord angle α, and the double-angle formula turns that
            // into cos α = 2(1 − err/r)² − 1.
            double alpha = Math.acos(2 * ((1 - (err / r)) * (1 - (err / r))) - 1);
            // For 2 ha, α ≈ 0.1001 rad, so 2π/α ≈ 62.75, which rounds up to 63 points; larger
            // areas need more points.
            numberOfPoints = (int) Math.ceil(2 * Math.PI / alpha);
        }
        return numberOfPoints;
    }

    /**
     * Czyszczenie layerów
     */
    public void clear() {
        // The listener is removed first, so that onScaleChange cannot refill layers that are being
        // removed.
        MapComponent.getInstance().getMapViewSettings().removeOnScaleChangeListener(this);
        TemporalMapLayerCollection tempLayers = MapComponent.getInstance().getTemporalLayers();
        // Rows are cleared before the nine layers are removed from the temporary layer collection.
        clearLayers();
        tempLayers.removeLayer(crossLayerB);
        tempLayers.removeLayer(crossLayerF);
        tempLayers.removeLayer(selectedObjectActiveB);
        tempLayers.removeLayer(selectedObjectActiveF);
        tempLayers.removeLayer(selectedObjectInactiveB);
        tempLayers.removeLayer(selectedObjectInactiveF);
        tempLayers.removeLayer(rotateLine);
        tempLayers.removeLayer(rotateDotB);
        tempLayers.removeLayer(rotateDotF);
    }

    /**
     * Czyszczenie warst
     */
    private void clearLayers() {
        // The null checks let this run even if some layers were never created.
        if (crossLayerB != null) crossLayerB.clear();
        if (crossLayerF != null) crossLayerF.clear();
        if (selectedObjectActiveB != null) selectedObjectActiveB.clear();
        if (selectedObjectActiveF != null) selectedObjectActiveF.clear();
        if (selectedObjectInactiveB != null) selectedObjectInactiveB.clear();
        if (selectedObjectInactiveF != null) selectedObjectInactiveF.clear();
        if (rotateLine != null) rotateLine.clear();
        if (rotateDotB != null) rotateDotB.clear();
        if (rotateDotF != null) rotateDotF.clear();
    }

    /**
     * Na zmianę skali przeliczamy odstępy i elementy prezentacyjne edytowanej geometrii
     * @param scaleIndex - ekranowa
     */
    @Override
    public void onScaleChange(int scaleIndex) {
        // The map-unit offsets depend on the scale, so they are recomputed first;
        // initMovementMarks then redraws every control at its new distance from the ring.
        calcOffsets();
        initMovementMarks();
    }


    /**
     * The shape is used to choose between the rectangle and ellipse formulas; everything that is
     * not RECTANGLE is treated as an ellipse.
     */
    enum GeometryShape {
        /** Prostokąt */
        RECTANGLE,
        /** Koło */
        CIRCLE
    }
}
