package dorvoza;

/**
 * Unsupported shape exception for multi-geometries.
 * 
 */
public class InvalidShapeExceptionMultigeometry extends InvalidShapeException  {

}
