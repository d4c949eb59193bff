package dorvoza;

/**
 * Thrown when a shape in the file is unsupported.
 * 
 */
public class InvalidShapeException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 5299064874960237001L;

	public InvalidShapeException() {
		super("Unsupported shape in file");
	}

}
