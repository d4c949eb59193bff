package pl.com.norveno.android.sld.filter;

/**
 * ogc:PropertyIsGreaterThan: the property is greater than the literal.
 */
public class PropertyIsGreaterThan extends BinaryComparisonOperator {
}
