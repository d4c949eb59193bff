package pl.com.norveno.android.sld.filter;

/**
 * Comparison of one property with a literal; the subclass tells FilterExpression which operator.
 */
public abstract class BinaryComparisonOperator {

	private String propertyName;
	/**
	 * The literal is kept as the text it was given, whatever the type of the property.
	 */
	private String propertyValue;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
