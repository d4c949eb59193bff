package pl.com.norveno.android.geo.proj4;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.List;

/**
 * Allows transformation of JTS geometry objects (supports 3D).
 */
public interface JtsTransformation {

    /**
     * Gets destination projection definition essential information.
     * @return destination projection information.
     */
    public String getDestinationProjectionInfo();

    /**
     * Gets the {@link PrecisionModel} of this Geometries (points, lines, etc) created with transformation.
     *
     * @return precision model of the created geometries.
     */
    public PrecisionModel getPrecisionModel();

    /**
     * Gets source projection definition essential information.
     * @return source projection information.
     */
    public String getSourceProjectionInfo();

    /**
     * Transforms a {@link Coordinate} from source point do destination projection.
     * @param srcCoord source coordinate
     * @return transformed copy of coordinate
     */
    public Coordinate transform(Coordinate srcCoord);

    /**
     * Transforms a {@link LineString} from source line to destination projection.
     * @param srcLine source line.
     * @return transformed copy of line.
     */
    public LineString transform(LineString srcLine);

    /**
     * Transforms a {@link LinearRing} from source ring to destination projection.
     *
     * @param srcRing source ring.
     * @return transformed copy of ring.
     */
    public LinearRing transform(LinearRing srcRing);

    /**
     * Transforms a {@link MultiLineString} from source multiline to destination projection.
     * @param srcMultiLine source multiline.
     * @return transformed copy of multiline.
     */
    public MultiLineString transform(MultiLineString srcMultiLine);

    /**
     * Transforms a {@link MultiPolygon} from source geometry to destination projection.
     * @param srcMpoly source geometry.
     * @return transformed copy of geometry.
     */
    public MultiPolygon transform(MultiPolygon srcMpoly);

    /**
     * Transforms a {@link Point} from source geometry to destination projection.
     * @param srcPoint source geometry.
     * @return transformed copy of geometry.
     */
    public Point transform(Point srcPoint);

    /**
     * Transforms a {@link Polygon} from source geometry to destination projection.
     * @param srcPolygon source geometry.
     * @return transformed copy of geometry.
     */
    public Polygon transform(Polygon srcPolygon);
    
    /**
     * Transforms a list of {@link Coordinate} from source area to destination projection.
     * 
     * @param coords coordinate set in the source coordinate system.
     * @return coordinate set in the destination coordinate system.
     */
    public List<Coordinate> transform(List<Coordinate> coords);
    
    /**
     * Transforms an array of {@link Coordinate} from source area to destination projection.
     * 
     * @param coords coordinate set in the source coordinate system.
     * @return coordinate set in the destination coordinate system.
     */
    public Coordinate[] transform(Coordinate[] coords);
}
