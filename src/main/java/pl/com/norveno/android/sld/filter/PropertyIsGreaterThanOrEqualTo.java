package pl.com.norveno.android.sld.filter;

/**
 * ogc:PropertyIsGreaterThanOrEqualTo: the property is greater than or equal to the literal.
 */
public class PropertyIsGreaterThanOrEqualTo extends BinaryComparisonOperator {
}
