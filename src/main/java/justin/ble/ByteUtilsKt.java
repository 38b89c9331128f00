/*
 * Static helpers that forward byte conversions to the ByteUtils singleton; the two hex helpers
 * upper-case the result with Locale.ROOT, so the letters do not change with the device's default
 * locale.
 */
package justin.ble;

import java.util.Locale;

public final class ByteUtilsKt {
    public static final long bytesToLong(byte[] bytes) {
        return ByteUtils.INSTANCE.toLong(bytes);
    }

    public static final String byteToHex(byte value) {
        return ByteUtils.INSTANCE.toHexByte(value).toUpperCase(Locale.ROOT);
    }

    public static final String bytesToHex(byte[] bytes) {
        return ByteUtils.INSTANCE.toHexString(bytes).toUpperCase(Locale.ROOT);
    }

    public static final byte[] stripLeadingZeros(byte[] bytes) {
        return ByteUtils.INSTANCE.stripLeadingZeros(bytes);
    }

    public static final byte[] concat(byte[] bytes, byte[] data) {
        return ByteUtils.INSTANCE.concat(bytes, data);
    }
}
