package dorvoza;

/**
 * Thrown when an error happen during file compression.
 * 
 */
public class CompressionException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 7974743079072507621L;

	public CompressionException(String message) {
		super(message);
	}

}
