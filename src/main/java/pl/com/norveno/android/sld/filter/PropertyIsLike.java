package pl.com.norveno.android.sld.filter;

/**
 * ogc:PropertyIsLike: the property matches the literal pattern.
 */
public class PropertyIsLike extends BinaryComparisonOperator {
}
