/*
 * Produces automatic values for attribute types. CREATE_DATE and MOD_DATE get the current time,
 * UUID gets a random UUID only when blank, and USER gets "public". Every other type returns an
 * empty string, and the passed value is discarded.
 */
package pl.com.norveno.android.amldata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public final class AttributeTypeValue {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getAttributeValue(AttributeTypes attributeType, String value) {
        switch (attributeType) {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // The time is rendered in the default time zone.
            case CREATE_DATE: {
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
                value = formatter.format(new Date());
                break;
            }
            case MOD_DATE: {
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
                value = formatter.format(new Date());
                break;
            }
            case UUID:
                // An existing non-empty UUID is kept. Only a null or empty value is replaced.
                if (StringUtils.isNullOrEmpty(value)) {
                    UUID uuid = UUID.randomUUID();
                    value = uuid.toString();
                }
                break;
            case USER:
                value = "public";
                break;
            // STRING, INTEGER, geometry and multimedia types all end here and return an empty
            // string.
            default:
                value = "";
                break;
        }
        return value;
    }

}
