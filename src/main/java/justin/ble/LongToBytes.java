/*
 * Exposes a static helper that turns a long into bytes through ByteUtils.
 */
package justin.ble;

public final class  LongToBytes{

    public static final byte[] toBytes(long s) {
        return ByteUtils.INSTANCE.longToBytes(s);
    }

}
