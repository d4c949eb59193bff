/*
 * Converts between byte arrays and hexadecimal text. fromBytes writes each byte as two lowercase
 * digits, and toBytes reads digits back through the shared lookup table in either case. Null input
 * gives null output both ways.
 */
package pl.com.norveno.android.libs.security.utils;

import java.util.HashMap;

public final class HexStringByteConverter {

    /**
     * Maps each hex digit, upper or lower case, to its value 0 to 15; charToInteger rejects any
     * character missing from it.
     */
    private static HashMap<Character, Integer> charToByte = new HashMap<>();

    static {
        charToByte.put('0', 0);
        charToByte.put('1', 1);
        charToByte.put('2', 2);
        charToByte.put('3', 3);
        charToByte.put('4', 4);
        charToByte.put('5', 5);
        charToByte.put('6', 6);
        charToByte.put('7', 7);
        charToByte.put('8', 8);
        charToByte.put('9', 9);
        charToByte.put('a', 10);
        charToByte.put('b', 11);
        charToByte.put('c', 12);
        charToByte.put('d', 13);
        charToByte.put('e', 14);
        charToByte.put('f', 15);
        charToByte.put('A', 10);
        charToByte.put('B', 11);
        charToByte.put('C', 12);
        charToByte.put('D', 13);
        charToByte.put('E', 14);
        charToByte.put('F', 15);
    }

    public static String fromBytes(byte[] keyBytes) {
        String s;
        if (keyBytes == null) {
            s = null;
        } else {
            StringBuilder strBld = new StringBuilder();
            for (int byteIndex = 0; byteIndex < keyBytes.length; byteIndex++) {
                strBld.append(byteToChars(keyBytes[byteIndex]));
            }
            s = strBld.toString();
        }
        return s;
    }

    public static byte[] toBytes(CharSequence key) {
        byte[] bytes;
        if (key == null) {
            bytes = null;
        } else {
            int keyChars = key.length();
            // An odd digit count rounds up, so "abc" with 3 characters gives 2 bytes.
            bytes = new byte[(keyChars + 1) / 2];
            int charIndex = 0;
            for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
                // With an odd count the first byte takes one digit alone, so "abc" becomes 0x0a
                // then 0xbc.
                if (byteIndex == 0 && keyChars % 2 == 1) {
                    bytes[byteIndex] = (byte)charToInteger(key.charAt(charIndex));
                    charIndex++;
                } else {
                    // High digit times 16 plus low digit; "ff" gives 255, which the cast stores as
                    // -1.
                    bytes[byteIndex] = (byte)(charToInteger(key.charAt(charIndex)) * 16 + charToInteger(key.charAt(charIndex + 1)));
                    charIndex += 2;
                }
            }
        }
        return bytes;
    }

    private static String byteToChars(byte val) {
        // Masking yields 0 to 255, so a negative byte such as -1 prints as "ff" instead of a
        // sign-extended value.
        int intVal = (int)(val & 0x000000ff);
        String str = Integer.toHexString(intVal);
        // Values below 16 give one digit, so the zero pad keeps every byte at two characters; 10
        // becomes "0a".
        if (intVal < 16) {
            str = "0" + str;
        }
        return str;
    }

    private static int charToInteger(char chr) {
        Integer val = charToByte.get(chr);
        if (val == null) {
            throw new IllegalArgumentException(String.format("Unexpected character '%c'", chr));
        }
        return val;
    }
}
