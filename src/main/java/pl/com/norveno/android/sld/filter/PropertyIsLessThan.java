package pl.com.norveno.android.sld.filter;

/**
 * ogc:PropertyIsLessThan: the property is less than the literal.
 */
public class PropertyIsLessThan extends BinaryComparisonOperator {
}
