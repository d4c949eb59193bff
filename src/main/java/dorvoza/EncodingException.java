package dorvoza;

/**
 * Thrown when the file encoding is invalid.
 * 
 */
public class EncodingException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 8182313237956382147L;

	public EncodingException() {
		super("Invalid file encoding");
	}

}
