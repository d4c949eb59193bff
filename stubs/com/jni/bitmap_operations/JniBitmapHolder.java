package com.jni.bitmap_operations;

/**
 * Stand-in for the JniBitmapOperations library's bitmap holder, which no registry serves. The app
 * only passes holders between dorvoza.CacheDatabase and dorvoza.JniTileWrapper and calls no member
 * of them, so the type alone is given here.
 */
public class JniBitmapHolder {
}
