/*
 * Singleton helper that reports whether one bit of a byte is set, with index 0 as the least
 * significant bit.
 */
package justin.ble;

final public class BitUtils {
    public static final BitUtils INSTANCE = new BitUtils();

    private BitUtils() {
    }

    public final boolean isBitSet(byte value, int index) {
        return ((value >> index) & 1) == 1;
    }
}
