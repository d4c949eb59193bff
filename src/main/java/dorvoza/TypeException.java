package dorvoza;

/**
 * Thrown when a type is invalid.
 * 
 */
public class TypeException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1494921127817771556L;

	public TypeException(String message) {
		super(message);
	}

}
