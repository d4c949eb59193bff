package pl.com.norveno.android.libs.security.utils;

/**
 * This class consists exclusively of static methods that operate on byte arrays.
 */

public final class ByteArrays {

    /**
     * The method allows joining any number of byte arrays (bytes arrays should not be null).
     * @param inputs All byte arrays to join.
     * @return New byte array (result of joining).
     */
    public static byte[] append(byte[]... inputs) {
        // Stays null when inputs is null or any element is null, so callers must handle a null
        // result.
        byte[] output = null;
        if (inputs != null) {
            int outputLength = 0;
            // First pass only sums lengths so the output is allocated once; a null element aborts
            // before any copying.
            for (byte[] input : inputs) {
                if (input == null) {
                    return output;
                }
                outputLength += input.length;
            }
            // No inputs gives an empty array, not null.
            output = new byte[outputLength];
            int outputOffset = 0;
            for(byte[] input : inputs) {
                System.arraycopy( input, 0, output, outputOffset, input.length );
                outputOffset += input.length;
            }
        }
        return output;
    }
}
