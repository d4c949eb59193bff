/*
 * Encodes a UUID as 16 bytes by decoding its hex text without hyphens.
 */
package pl.com.norveno.android.libs.security.utils;

import java.util.UUID;

public class UUIDByteConverter {

    public static byte[] toBytes(UUID uuid) {
        return HexStringByteConverter.toBytes(uuid.toString().replace("-", ""));
    }
}
