/*
 * Gives a tag's raw bytes value semantics, so ids work as hash keys and sort consistently with
 * equals.
 */
package justin.ble;

import java.util.Arrays;

/**
 * The identifier of a tag: its bytes, compared by content, unsigned and shorter first.
 */
public final class TagId implements Comparable<TagId> {
    private final byte[] bytes;

    public TagId(byte[] bytes) {
        // The array is kept as given, not copied, and getBytes returns that same array.
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int compareTo(TagId other) {
        if (bytes.length != other.bytes.length) {
            // Length decides first: a 2-byte id such as FFFF sorts before any 3-byte id, even
            // 000000.
            return Integer.compare(bytes.length, other.bytes.length);
        }
        // Unsigned, so 80 sorts after 7F, although as a signed byte 0x80 is -128.
        return Arrays.compareUnsigned(bytes, other.bytes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TagId && Arrays.equals(bytes, ((TagId) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return ByteUtilsKt.bytesToHex(bytes);
    }
}
