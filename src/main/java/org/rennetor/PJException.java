package org.rennetor;

/**
 * Thrown when a coordinate transformation between two projections fails.
 */
public class PJException extends Exception {

    /**
     * A fixed serial version keeps the serialized form stable.
     */
    private static final long serialVersionUID = -4312845932811287311L;

    /**
     * This is a checked exception, so callers of PJ.transform must handle it.
     */
    public PJException(String message) {
        super(message);
    }
}
