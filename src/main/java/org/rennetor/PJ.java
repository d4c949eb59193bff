package org.rennetor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * A projection given by a PROJ.4 definition, worked out by proj4j. An "+init=file:id" parameter is
 * replaced, as PROJ does, by the definition "id" of the init file "file", which
 * Proj4FileFinder.findFilePath finds (lines "&lt;id&gt; +proj=... &lt;&gt;"). Geographic
 * coordinates are in degrees.
 */
public class PJ {

    private final String definition;
    private final CoordinateReferenceSystem crs;

    /**
     * @throws IllegalArgumentException when the definition or its init entry cannot be read.
     */
    public PJ(String definition) {
        StringBuilder params = new StringBuilder();
        // Splits on runs of whitespace, so each "+param" becomes one token. Leading blanks are
        // trimmed first, so no empty token is produced.
        for (String param : definition.trim().split("\\s+")) {
            if (param.startsWith("+init=")) {
                // substring(6) drops the 6 characters of "+init=", leaving "file:id". The entry
                // found in the file replaces the whole token.
                params.append(' ').append(readInit(param.substring(6)));
            } else {
                params.append(' ').append(param);
            }
        }
        // Keeps the leading space added by the first append, and getDefinition returns it that
        // way. Only the copy passed to the parser is trimmed.
        this.definition = params.toString();
        try {
            // The definition as given becomes the CRS name, and the expanded text is what gets
            // parsed.
            this.crs = new CRSFactory().createFromParameters(definition, this.definition.trim());
        } catch (Proj4jException ex) {
            throw new IllegalArgumentException(definition + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * The definition with its init entry expanded.
     */
    public String getDefinition() {
        return definition;
    }

    /**
     * Transforms numPts points from this projection to target, in place. The points are stored one
     * after another from offset, dimension values each (x, y and, with 3, z, which passes through).
     */
    public void transform(PJ target, int dimension, double[] coords, int offset, int numPts) throws PJException {
        // A new transform is built on every call; nothing is cached between calls.
        BasicCoordinateTransform transform = new BasicCoordinateTransform(crs, target.crs);
        ProjCoordinate src = new ProjCoordinate();
        ProjCoordinate dst = new ProjCoordinate();
        try {
            // Steps by dimension and reads only x and y, so z stays untouched. For example, offset
            // 0, dimension 3 and 2 points visit indexes 0 and 3.
            for (int i = offset; i < offset + numPts * dimension; i += dimension) {
                src.setValue(coords[i], coords[i + 1]);
                transform.transform(src, dst);
                coords[i] = dst.x;
                coords[i + 1] = dst.y;
            }
        } catch (Proj4jException ex) {
            // Only the message is carried over; the proj4j exception is not kept as cause.
            throw new PJException(ex.getMessage());
        }
    }

    private static String readInit(String init) {
        int colon = init.indexOf(':');
        // For "file:id" the key is "<id>". The file part before the colon is looked up by
        // Proj4FileFinder.
        String key = "<" + init.substring(colon + 1) + ">";
        String path = Proj4FileFinder.findFilePath(init.substring(0, colon));
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Lines are matched by prefix after trimming, and the first match wins.
                    if (line.startsWith(key)) {
                        // The definition is the text between "<id>" and the last "<>" of the line,
                        // trimmed.
                        return line.substring(key.length(), line.lastIndexOf("<>")).trim();
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("+init=" + init + ": " + ex.getMessage(), ex);
        }
        throw new IllegalArgumentException("+init=" + init + ": no such entry in " + path);
    }
}
