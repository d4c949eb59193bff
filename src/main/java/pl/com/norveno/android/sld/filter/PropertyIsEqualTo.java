package pl.com.norveno.android.sld.filter;

/**
 * ogc:PropertyIsEqualTo: the property is equal to the literal.
 */
public class PropertyIsEqualTo extends BinaryComparisonOperator {
}
