/*
 * Holds one layer to export: its table name, description, object count and DBF field specs, all
 * set once in the constructor. Equality and hashing use only the table name, so two items for the
 * same table match in list lookups whatever their counts or fields.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import dorvoza.AttributeMaxLength;

public class MeasurementExportItem {
	private final String tableName;
	private final String tableDescription;
	private final int objectsCounter;
	private final AttributeMaxLength[] attributesLength;

	public String getTableName() {
		return tableName;
	}

	public String getTableDescription() {
		return tableDescription;
	}

	public int getObjectsCounter() {
		return objectsCounter;
	}

	public AttributeMaxLength[] getAttributesLength() {
		return attributesLength;
	}

	public MeasurementExportItem(String tableName, String tableDescription, int objectsCounter,
			AttributeMaxLength[] attributesLength) {
		this.tableName = tableName;
		this.tableDescription = tableDescription;
		this.objectsCounter = objectsCounter;
		this.attributesLength = attributesLength;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Computed as 31 * 1 + the name's hash, and 31 for a null name; this keeps it consistent
		// with equals.
		result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		MeasurementExportItem other = (MeasurementExportItem) obj;
		// Two items whose table names are both null count as equal.
		if (tableName == null) {
			if (other.tableName != null)
				return false;
		} else if (!tableName.equals(other.tableName))
			return false;
		return true;
	}
}
