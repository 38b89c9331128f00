/*
 * Maps the four ASN.1 tag classes to their class numbers, 0 through 3, stored as bytes.
 */
package justin.ble;

public enum Asn1TagClass {
    Universal((byte) 0),
    Application((byte) 1),
    ContextSpecific((byte) 2),
    Private((byte) 3);

    private final byte bits;

    Asn1TagClass(byte bits) {
        this.bits = bits;
    }

    public final byte getBits() {
        return bits;
    }
}
