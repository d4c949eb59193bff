/*
 * Converts between strings and their UTF-8 bytes, passing null through as null in both directions.
 */
package pl.com.norveno.android.libs.security.utils;

import java.nio.charset.Charset;

public class StringByteConverter {

    public static String fromBytes(byte[] bytes) {
        String s;
        if (bytes == null) {
            s = null;
        } else {
            Charset charset = Charset.forName("UTF-8");
            // Malformed UTF-8 is decoded with replacement characters, not an exception.
            s = new String(bytes, charset);
        }
        return s;
    }

    public static byte[] toBytes(String value) {
        byte[] bs;
        if (value == null) {
            bs = null;
        } else {
            Charset charset = Charset.forName("UTF-8");
            bs = value.getBytes(charset);
        }
        return bs;
    }
}
