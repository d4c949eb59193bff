package org.rennetor;

/**
 * The native methods need the dorvoza library, which the static block loads when the class first
 * loads.
 */
public class Proj4FileFinder {
    public static native void registerFileFinder(String path);

    public static native void unregisterFileFinder();

    public static native String findFilePath(String filename);

    static {
        System.loadLibrary("dorvoza");
    }
}
