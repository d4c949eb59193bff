package pl.com.norveno.android.sld.filter;

/**
 * ogc:PropertyIsNotEqualTo: the property is not equal to the literal.
 */
public class PropertyIsNotEqualTo extends BinaryComparisonOperator {
}
