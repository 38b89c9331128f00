/*
 * Reads two bits of one status byte through BitUtils: bit position 0 set means REMOTE proximity
 * and clear means NEAR, while position 1 answers hasFlag.
 */
package justin.ble;

public final class StatusByte {
    private final byte value;

    public StatusByte(byte value) {
        this.value = value;
    }

    public final Proximity getProximity() {
        return BitUtils.INSTANCE.isBitSet(value, 0) ? Proximity.REMOTE : Proximity.NEAR;
    }

    public final boolean hasFlag() {
        return BitUtils.INSTANCE.isBitSet(value, 1);
    }

    public enum Proximity {
        NEAR,
        REMOTE
    }
}
