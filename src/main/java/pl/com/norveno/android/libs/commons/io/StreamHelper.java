package pl.com.norveno.android.libs.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Zawiera metody operacji na strumieniach takich jak np.: kopiowanie danych.
 */
public final class StreamHelper {
	
	/**
	 * Default buffer size used by the two-argument copyStream, in bytes.
	 */
	public static final int BUFFER_LENGTH_DEFAULT = 64000;
	
	/**
	 * Kopiowanie strumieni.
	 *
	 * @param inStream Strumień wejściowy.
	 * @param outStream Strumień wyjściowy.
	 * @throws IOException Wyjątek IO
	 *
	 * @see #copyStream(InputStream, OutputStream, int) 
	 */
	public static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
		copyStream(inStream, outStream, BUFFER_LENGTH_DEFAULT);
	}

    /**
     * Kopiowanie strumienia z Buforowaniem.
     *
     * @param inStream Strumień wejściowy.
     * @param outStream Strumień wyjściowy.
     * @param bufferLength Rozmiar bufora.
     * @throws IOException Wyjątek IO
     */
    public static void copyStream(InputStream inStream, OutputStream outStream, int bufferLength) throws IOException {
        // A zero-length buffer would make read return 0 on every call, so lengths below 1 are
        // rejected.
        if (bufferLength < 1) {
            throw new IllegalArgumentException("Buffer length cannot be less than one.");
        }
        final byte[] buf = new byte[bufferLength];
        while (true) {
            int dataLength = inStream.read(buf);
            // The loop stops on -1 (end of stream) and also on a read of 0; neither stream is
            // closed here, that is left to the caller.
            if (dataLength > 0) {
                outStream.write(buf, 0, dataLength);
            } else {
                break;
            }
        }
    }
}
