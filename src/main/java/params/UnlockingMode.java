/*
 * Unlocking modes, each with the byte code that getCode returns: 0 or 1.
 */
package params;

public enum UnlockingMode {
    STANDARD_MODE((byte) 0),
    OFFICE_MODE((byte) 1);

    private final byte code;

    UnlockingMode(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
