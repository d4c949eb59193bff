package dorvoza;

/**
 * Thrown when a bitmap is invalid.
 * 
 */
public class InvalidBitmap extends Exception {

	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -1754877090315449621L;

	public InvalidBitmap(String message) {
		super(message);
	}
	
	public InvalidBitmap() {
		super("Invalid bitmap");
	}

}
