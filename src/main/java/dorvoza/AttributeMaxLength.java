/*
 * Holds a field's name, its length and its one-character DBF type code, all set once by the
 * constructor and then only read back through the getters.
 */
package dorvoza;

public class AttributeMaxLength
{
	private String attributeName;
	private int attributeLength;
	private char dbfType;

	public AttributeMaxLength(String fieldName, int fieldLength, char fieldType) {

		attributeName=fieldName;
		attributeLength=fieldLength;
		dbfType=fieldType;
	}//AttributeMaxLength

	public String getAttributeName() {

		return attributeName;
	}//getAttributeName

	public int getAttributeLength() {

		return attributeLength;
	}//getAttributeLength

	// DBF field type code
	public char getAttributeType() {
		return dbfType;
	}//getAttributeType

}
