package pl.com.norveno.android.libs.security.utils;

import java.nio.ByteBuffer;

/**
 * Use this class if you want to write/read bytes with length.
 */

public final class BytesWithLength {

    private final byte[] bytesWithLength;

    /**
     * Create from byte array with length.
     * @param bytesWithLength Data.
     */
    public BytesWithLength(byte[] bytesWithLength) {
        // At least the 4-byte length prefix must be present before it can be read.
        if (bytesWithLength == null || bytesWithLength.length < 4) {
            throw new IllegalArgumentException("Bytes with length cannot be shorter than 4 bytes");
        }
        // Prefix is a big-endian int, the ByteBuffer default order; e.g. 00 00 00 05 means 5 data
        // bytes.
        int length = getIntFromBytes(bytesWithLength, 0);
        // Lengths above 10000 are rejected, so fromBytes with more data fails here.
        if (length < 0 || length > 10000) {
            throw new IllegalArgumentException("Bytes has ivalid length: "+length);
        }
        // Bytes past length+4 in the source are dropped, but a source shorter than length+4 makes
        // the copy throw.
        this.bytesWithLength = new byte[length+4];
        System.arraycopy(bytesWithLength, 0, this.bytesWithLength, 0, length + 4);
    }

    /**
     * Copy constructor.
     * @param src Data to copy.
     */
    public BytesWithLength(BytesWithLength src) {
        this(src.bytesWithLength);
    }

    /**
     * Returns length of internal data (not including first 4 bytes).
     * @return Data length.
     */
    public int length() {
        // Read from the stored prefix, which the constructors keep equal to the array length minus
        // 4.
        return getIntFromBytes(bytesWithLength, 0);
    }

    private static int getIntFromBytes(byte[] bytesWithLength, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(bytesWithLength, offset, 4);
        int intVal = buffer.getInt();
        return intVal;
    }

    /**
     * Creates object from byte array (whole array).
     * @param bytes Byte array.
     * @return This class.
     */
    public static BytesWithLength fromBytes(byte[] bytes) {
        return fromBytes(bytes, 0, bytes.length);
    }

    /**
     * Creates object from byte array.
     * @param bytes Byte array.
     * @param offset Offset of data (internal data, without first 4 bytes with data lenght)
     * @param length Length of data.
     * @return This class.
     */
    public static BytesWithLength fromBytes(byte[] bytes, int offset, int length) {
        if (offset < 0) {
            throw new IllegalArgumentException("Offset cannot be less than zero");
        }
        if (length < 0) {
            throw new IllegalArgumentException("Length cannot be less than zero");
        }
        if (bytes == null || bytes.length < offset + length) {
            throw new IllegalArgumentException("Bytes array cannot be shorter than (offset+length)");
        }
        // Builds prefix plus payload, e.g. length 3 gives a 7-byte array with 00 00 00 03 first.
        byte[] bytesWithLength = new byte[4+length];
        ByteBuffer lengthBuffer = putIntToByteBuffer(length);
        // putInt left the position at 4, so it must be reset before reading the prefix back.
        lengthBuffer.rewind();
        lengthBuffer.get(bytesWithLength, 0, 4);
        System.arraycopy(bytes, offset, bytesWithLength, 4, length);
        return new BytesWithLength(bytesWithLength);
    }

    /**
     * Returns internal data (without first 4 bytes with data lenght).
     * @return Internal data.
     */
    public byte[] toBytes() {
        int length = length();
        byte[] bytes = new byte[length];
        System.arraycopy(bytesWithLength, 4, bytes, 0, length);
        return bytes;
    }

    /**
     * Returns data (first 4 bytes with data lenght and internal data)
     * @return Data.
     */
    public byte[] getData() {
        // Returns a copy so callers cannot alter the stored bytes.
        byte[] data = new byte[bytesWithLength.length];
        System.arraycopy(bytesWithLength, 0, data, 0, bytesWithLength.length);
        return data;
    }

    private static final ByteBuffer putIntToByteBuffer(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4).putInt(value);
        return buffer;
    }
}
