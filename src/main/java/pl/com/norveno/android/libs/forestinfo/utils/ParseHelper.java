/*
 * Converts strings to numbers or dates, returning null instead of throwing when the input is null
 * or cannot be parsed.
 */
package pl.com.norveno.android.libs.forestinfo.utils;

import java.util.Date;

public class ParseHelper {
    public static Integer parseInt(String str) {
        Integer i = null;
        if (str != null) {
            try {
                // Integer.parseInt accepts no surrounding spaces, so " 12" or an empty string
                // gives null.
                i = Integer.parseInt(str);
            } catch (NumberFormatException ignored) {
            }
        }

        return i;
    }

    public static Long parseLong(String str) {
        Long i = null;
        if (str != null) {
            try {
                i = Long.parseLong(str);
            } catch (NumberFormatException ignored) {
            }
        }

        return i;
    }

    public static Float parseFloat(String str) {
        Float i = null;
        if (str != null) {
            // Float.parseFloat trims whitespace first, so " 1.5 " gives 1.5.
            try {
                i = Float.parseFloat(str);
            } catch (NumberFormatException ignored) {
            }
        }

        return i;
    }
    public static Date parseDate(String str) {
        java.sql.Date i = null;
        if (str != null) {
            try {
                // valueOf accepts only a year-month-day form separated by hyphens; any other text
                // throws IllegalArgumentException, and the method returns null.
                i = java.sql.Date.valueOf(str);
            } catch (IllegalArgumentException ignored) {
            }
        }

        return i;
    }
}
