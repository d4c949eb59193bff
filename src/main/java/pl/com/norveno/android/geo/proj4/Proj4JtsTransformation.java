package pl.com.norveno.android.geo.proj4;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.Arrays;
import java.util.List;

import org.rennetor.PJ;
import org.rennetor.PJException;

/**
 * Allows transformation of JTS geometry objects (supports 3D) using PROJ.4.
 *
 * @see JtsTransformation
 */
public class Proj4JtsTransformation implements JtsTransformation {

    private GeometryFactory geoFactory;
    private PJ srcProj, dstProj;

    /**
     * Creates a JTS geometry objects transformation using PROJ.4.
     *
     * @param srcProjDef source projection definition.
     * @param dstProjDef destination projection definition.
     */
    public Proj4JtsTransformation(String srcProjDef, String dstProjDef) {
        geoFactory = new GeometryFactory();
        this.srcProj = new PJ(srcProjDef);
        this.dstProj = new PJ(dstProjDef);
    }

    /**
     * Creates a JTS geometry objects transformation using PROJ.4.
     *
     * @param srcProjDef source projection definition.
     * @param dstProjDef destination projection definition.
     * @param precisionModel The precision model to use for the destination geometries.
     * @param SRID SRID of the destination geometries.
     * @throws IllegalArgumentException if precisionModel is null
     */
    public Proj4JtsTransformation(String srcProjDef, String dstProjDef, PrecisionModel precisionModel, int SRID) {
        if (precisionModel == null) {
            throw new IllegalArgumentException("Argument precisionModel cannot be null");
        }
        geoFactory = new GeometryFactory(precisionModel, SRID);
        this.srcProj = new PJ(srcProjDef);
        this.dstProj = new PJ(dstProjDef);
    }

    /**
     * Gets destination projection definition essential information.
     * @return destination projection information.
     * @see org.rennetor.PJ#getDefinition()
     */
    @Override
    public String getDestinationProjectionInfo() {
        return this.dstProj.getDefinition();
    }

    /**
     * Gets the {@link PrecisionModel} of this Geometries (points, lines, etc) created with transformation.
     *
     * @return precision model of the created geometries.
     */
    @Override
    public PrecisionModel getPrecisionModel() {
        return this.geoFactory.getPrecisionModel();
    }

    /**
     * Gets source projection definition essential information.
     * @return source projection information.
     * @see org.rennetor.PJ#getDefinition()
     */
    @Override
    public String getSourceProjectionInfo() {
        return this.srcProj.getDefinition();
    }

    /**
     * Transforms a {@link Coordinate} from source point do destination projection.
     * @param srcCoord source coordinate
     * @return transformed copy of coordinate
     * @see #transform(com.vividsolutions.jts.geom.Coordinate[])
     */
    @Override
    public Coordinate transform(Coordinate srcCoord) {
        if (srcCoord == null) {
            throw new IllegalArgumentException("Argument srcCoord cannot be null");
        }
        // PROJ.4 is always asked for three dimensions, so a missing (NaN) z goes in as 0 and comes
        // back as a real height, never as NaN.
        double z = srcCoord.z;
        if (Double.isNaN(z)) {
            z = 0;
        }
        // Single point packed as x, y, z, so this is the three-dimension, one-point case of the
        // array layout used below.
        double[] projData = new double[]{srcCoord.x, srcCoord.y, z};
        try {
            this.srcProj.transform(dstProj, 3, projData, 0, 1);
        } catch (PJException ex) {
            // The checked PJException is rethrown unchecked, so callers of every transform
            // overload see an IllegalStateException; only the message is carried over.
            throw new IllegalStateException("PJException: " + ex.getMessage());
        }
        return new Coordinate(projData[0], projData[1], projData[2]);
    }

    /**
     * Transforms an array of {@link Coordinate} from source area to destination projection.
     * Missing z values are treated as 0.
     * 
     * @param srcCoords coordinate set in the source coordinate system.
     * @return coordinate set in the destination coordinate system.
     * @throws IllegalArgumentException if srcCoords is null
     * @throws IllegalStateException if the PROJ.4 transformation fails
     */
    @Override
    public Coordinate[] transform(Coordinate[] srcCoords) {
        if (srcCoords == null) {
            throw new IllegalArgumentException("Argument srcCoords cannot be null");
        }
        // Coordinates are packed interleaved, three doubles per point: point i sits at i*3, i*3+1,
        // i*3+2. Two points give a buffer of 6. An empty array gives an empty buffer and an empty
        // result.
        double[] projData = new double[srcCoords.length * 3];
        for (int i = 0; i < srcCoords.length; i++) {
            Coordinate coord = srcCoords[i];
            projData[i * 3] = coord.x;
            projData[i * 3 + 1] = coord.y;
            projData[i * 3 + 2] = (Double.isNaN(coord.z)) ? 0 : coord.z;
        }
        try {
            // All points go to PROJ.4 in one call with dimension 3; the count passed must match
            // the packing above or the buffer would be read past what was filled.
            this.srcProj.transform(dstProj, 3, projData, 0, srcCoords.length);
        } catch (PJException ex) {
            throw new IllegalStateException("PJException: " + ex.getMessage());
        }
        // New Coordinate objects are built from the buffer, so the input array and its coordinates
        // are left as they were.
        Coordinate[] dstCoords = new Coordinate[srcCoords.length];
        for (int i = 0; i < dstCoords.length; i++) {
            dstCoords[i] = new Coordinate(projData[i * 3], projData[i * 3 + 1], projData[i * 3 + 2]);
        }
        return dstCoords;
    }

    /**
     * Transforms a list of {@link Coordinate} from source area to destination projection.
     * 
     * @param srcCoords coordinate set in the source coordinate system.
     * @return coordinate set in the destination coordinate system.
     * @throws IllegalStateException if the PROJ.4 transformation fails
     */
    @Override
    public List<Coordinate> transform(List<Coordinate> srcCoords) {
        // The result is a fixed-size list backed by the new array, so adding to or removing from
        // it throws. A null list fails here before the null check of the array overload.
        return Arrays.asList(this.transform(srcCoords.toArray(new Coordinate[srcCoords.size()])));
    }

    /**
     * Transforms a {@link LinearRing} from source ring to destination projection.
     *
     * @param srcRing source ring.
     * @return transformed copy of ring.
     */
    @Override
    public LinearRing transform(LinearRing srcRing) {
        // The ring goes through the same factory as everything else, so it gets this
        // transformation's precision model and SRID, not those of the source.
        LinearRing dstRing = this.geoFactory.createLinearRing(this.transform(srcRing.getCoordinates()));
        return dstRing;
    }

    /**
     * Transforms a {@link LineString} from source line to destination projection.
     * @param srcLine source line.
     * @return transformed copy of line.
     */
    @Override
    public LineString transform(LineString srcLine) {
        if (srcLine == null) {
            throw new IllegalArgumentException("Argument srcLine cannot be null");
        }
        LineString dstLine = this.geoFactory.createLineString(this.transform(srcLine.getCoordinates()));
        return dstLine;
    }

    /**
     * Transforms a {@link MultiLineString} from source multiline to destination projection.
     * @param srcMultiLine source multiline.
     * @return transformed copy of multiline.
     */
    @Override
    public MultiLineString transform(MultiLineString srcMultiLine) {
        if (srcMultiLine == null) {
            throw new IllegalArgumentException("Argument srcMultiLine cannot be null");
        }
        LineString[] dstLines = new LineString[srcMultiLine.getNumGeometries()];
        for (int i = 0; i < dstLines.length; i++) {
            // Each part goes through the LineString overload, which also builds it with this
            // factory.
            dstLines[i] = this.transform((LineString) srcMultiLine.getGeometryN(i));
        }
        MultiLineString dstMultiLine = this.geoFactory.createMultiLineString(dstLines);
        return dstMultiLine;
    }

    /**
     * Transforms a {@link MultiPolygon} from source geometry to destination projection.
     * @param srcMpoly source geometry.
     * @return transformed copy of geometry.
     */
    @Override
    public MultiPolygon transform(MultiPolygon srcMpoly) {
        if (srcMpoly == null) {
            throw new IllegalArgumentException("Argument srcMpoly cannot be null");
        }
        Polygon[] polygons = new Polygon[srcMpoly.getNumGeometries()];
        for (int i = 0; i < polygons.length; i++) {
            // Each part goes through the Polygon overload, so shell and holes are transformed ring
            // by ring.
            polygons[i] = this.transform((Polygon) srcMpoly.getGeometryN(i));
        }
        MultiPolygon dstMpoly = this.geoFactory.createMultiPolygon(polygons);
        return dstMpoly;
    }

    /**
     * Transforms a {@link Point} from source geometry to destination projection.
     * @param srcPoint source geometry.
     * @return transformed copy of geometry.
     */
    @Override
    public Point transform(Point srcPoint) {
        if (srcPoint == null) {
            throw new IllegalArgumentException("Argument srcPoint cannot be null");
        }
        Coordinate srcCoord = srcPoint.getCoordinate();
        Point dstPoint = this.geoFactory.createPoint(this.transform(srcCoord));
        return dstPoint;
    }

    /**
     * Transforms a {@link Polygon} from source geometry to destination projection.
     * @param srcPolygon source geometry.
     * @return transformed copy of geometry.
     */
    @Override
    public Polygon transform(Polygon srcPolygon) {
        // Shell and holes are transformed one ring at a time, one PROJ.4 call per ring; a null
        // polygon fails here with a NullPointerException rather than the IllegalArgumentException
        // of the other overloads.
        LinearRing shell = this.geoFactory.createLinearRing(this.transform(srcPolygon.getExteriorRing().getCoordinates()));
        LinearRing[] holes = new LinearRing[srcPolygon.getNumInteriorRing()];
        for (int i = 0; i < holes.length; i++) {
            LineString interiorRing = srcPolygon.getInteriorRingN(i);
            holes[i] = this.geoFactory.createLinearRing(this.transform(interiorRing.getCoordinates()));
        }
        Polygon dstPolygon = this.geoFactory.createPolygon(shell, holes);
        return dstPolygon;
    }
}
