/*
 * Primitive or constructed TLV content, with codes 0 and 1.
 */
package justin.ble;

public enum EncodingType {
    Primitive((byte) 0),
    Constructed((byte) 1);

    private final byte code;

    EncodingType(byte code) {
        this.code = code;
    }

    public final byte getCode() {
        return this.code;
    }
}
