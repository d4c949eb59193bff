/*
 * Lists the attribute types. Each has a fixed numeric index, used for example when parcelling, and
 * a flag saying whether it may be edited. Static helpers look types up by index or by name and
 * classify them as multimedia or geometry.
 */
package pl.com.norveno.android.amldata;

import java.util.Locale;

public enum AttributeTypes {
    UUID(1, false),
    STRING(2, true),
    INTEGER(3, true),
    DOUBLE(4, true),
    PHOTO(5, true),
    MOVIE(6, true),
    RECORD(7, true),
    CREATE_DATE(8, false),
    MOD_DATE(9, true),
    USER(10, false),
    POINT(11, true),
    MULTIPOLYGON(12, true),
    MULTILINESTRING(13, true);

    public final boolean canBeEdited;
    public final int index;

    private AttributeTypes(int index, boolean canBeEdited) {
        this.canBeEdited = canBeEdited;
        this.index = index;
    }

    /**
     * A linear scan over the constants. Indexes outside 1 to 13, such as 0 or 14, throw
     * IllegalArgumentException.
     */
    public final static AttributeTypes getAttibuteType(int index) {
        for (AttributeTypes type : AttributeTypes.values()) {
            if (type.index == index)
                return type;
        }
        throw new IllegalArgumentException("No such attribute with index: " + index);
    }

    public final static boolean isMultimediaAttribute(AttributeTypes attribute) {
        return attribute.equals(PHOTO) || attribute.equals(MOVIE) || attribute.equals(RECORD);
    }

    /**
     * Upper-casing with Locale.ENGLISH keeps the match independent of the device locale, so
     * "point" finds POINT. A null name throws NullPointerException.
     */
    public final static AttributeTypes getAttr(String name) {
        for (AttributeTypes type : AttributeTypes.values()) {
            if (type.toString().equals(name.toUpperCase(Locale.ENGLISH)))
                return type;
        }
        throw new IllegalArgumentException("No such attribute type: " + name);
    }

    public final static boolean isGeometryAttribute(AttributeTypes attribute) {
        return attribute.equals(POINT) || attribute.equals(MULTILINESTRING) || attribute.equals(MULTIPOLYGON);
    }
}
