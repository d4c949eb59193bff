/*
 * A comparison rendered as "name IS NULL" from its property name only; both overrides just call
 * the parent.
 */
package pl.com.norveno.android.sld.filter;

public class PropertyIsNull extends BinaryComparisonOperator {

	@Override
	public String getPropertyName() {
		return super.getPropertyName();
	}

	@Override
	public void setPropertyName(String propertyName) {
		super.setPropertyName(propertyName);
	}
}
