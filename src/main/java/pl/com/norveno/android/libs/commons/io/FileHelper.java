package pl.com.norveno.android.libs.commons.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Zawiera metody pozwalające na operację na plikach.
 */
public final class FileHelper {

    /**
     * Kopiowanie pliku
     *
     * @param srcFile Plik źródłowy
     * @param dstFile Plik docelowy
     * @throws IOException (StreamHelper)
     */
    public static void copy(File srcFile, File dstFile) throws IOException {
        // A missing source fails fast here, before any stream is opened or the destination
        // directory is created.
        if (!srcFile.exists()) {
            throw new IllegalArgumentException("Source file does not exist.");
        }
        // A destination that does not exist yet passes; only an existing read-only file is
        // rejected.
        if (dstFile.exists() && !dstFile.canWrite()) {
            throw new IllegalArgumentException("Destination file cannot be written.");
        }

        // The input stream is opened outside the outer try, so its finally block only ever closes
        // a stream that was actually opened.
        final FileInputStream inStream;
        try {
            inStream = new FileInputStream(srcFile);
        } catch (FileNotFoundException ex) {
            throw new IllegalStateException("copy() - FileNotFoundException: " + ex.getMessage(), ex);
        }

        try {
            // Missing parent directories are created first; without them the FileOutputStream
            // constructor throws.
            if (!dstFile.getAbsoluteFile().getParentFile().exists()) {
            	dstFile.getAbsoluteFile().getParentFile().mkdirs();
            }
            // The false flag truncates an existing destination, so the file is overwritten rather
            // than appended to.
            final FileOutputStream outStream = new FileOutputStream(dstFile, false);
            try {
                StreamHelper.copyStream(inStream, outStream);
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * Przenoszenie pliku
     *
     * @param srcFile Plik źródłowy
     * @param dstFile Plik docelowy
     * @throws IOException (StreamHelper)
     * @see #copy(File, File)
     */
    public static void move(File srcFile, File dstFile) throws IOException {
        // The move is a copy followed by a delete, so the source is removed only if the copy
        // completed without throwing.
        copy(srcFile, dstFile);
        // The result of delete is ignored, so a failed delete leaves both files in place without
        // any error.
        srcFile.delete();
    }

    /**
     * Usuwanie katalogu z zawartością
     *
     * @param path Ścieżka do folderu
     * @return true jeżeli operacja zakończona sukcesem
     */
    public static boolean deleteDirectoryWithContent(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            // Subdirectories are emptied recursively before the final delete, because a directory
            // is only removed when it is empty.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectoryWithContent(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        // Returns true only when the top-level path itself was removed; failures on individual
        // children do not show up except through this result.
        return (path.delete());
    }

    /**
     * Zmiana nazwy z weryfikacją (File.renameTo)
     *
     * @param src Plik źródłowy
     * @param dst Plik docelowy
     * @return true jeśli zmiana zakończona sukcesem
     */
    public static boolean renameFile(File src, File dst) {
        if (!src.exists()) {
            throw new IllegalArgumentException("Source file does not exist.");
        }
        if (dst.exists() && !dst.canWrite()) {
            throw new IllegalArgumentException("Destination file cannot be written.");
        }
        // Unlike copy, no parent directories are created, and failure is reported through the
        // boolean result instead of an exception.
        return src.renameTo(dst);
    }

    /**
     * Pobieranie nazwy pliku bez rozszerzenia
     *
     * @param file ścieżka pliku
     * @return ścieżka pliku bez rozszerzenia
     */
    public static File getFileWithoutExtension(File file) {
        if (file == null) {
            throw new IllegalArgumentException("Can not process null pointer");
        }
        // Only a dot in the file name counts, so "dir.v2/file" stays as it is.
        int lastDot = file.getPath().lastIndexOf(".");
        if (lastDot <= file.getPath().lastIndexOf(File.separatorChar)) {
            return file;
        }
        return new File(file.getPath().substring(0, lastDot));
    }

    /**
     * Pobieranie rozszerzenia pliku
     *
     * @param file ścieżka pliku
     * @return nazwa rozszerzenia bez kropki (np.: "png")
     */
    public static String getExtensionOfFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("Can not process null pointer");
        }
        int lastDot = file.getPath().lastIndexOf(".");
        if (lastDot <= file.getPath().lastIndexOf(File.separatorChar)) {
            return "";
        }
        // A trailing dot gives an empty extension; for "a.png" lastDot is 1 and the result is
        // "png".
        return (lastDot == file.getPath().length() - 1) ? "" : file.getPath().substring(lastDot + 1);
    }
}
