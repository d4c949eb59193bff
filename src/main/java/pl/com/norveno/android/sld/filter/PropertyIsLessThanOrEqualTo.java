package pl.com.norveno.android.sld.filter;

/**
 * ogc:PropertyIsLessThanOrEqualTo: the property is less than or equal to the literal.
 */
public class PropertyIsLessThanOrEqualTo extends BinaryComparisonOperator {
}
