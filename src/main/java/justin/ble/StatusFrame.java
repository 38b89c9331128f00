/*
 * Wraps a status frame that the constructor requires to be non-null and at least five bytes long:
 * byte 2 is the command, byte 4 the status byte read for proximity, and bytes 0 and 1 are matched
 * against fixed header values.
 */
package justin.ble;

public class StatusFrame {
    private final byte[] data;

    public StatusFrame(byte[] data) {
        this.data = data;
        if (data == null) {
            throw new IllegalArgumentException("Null argument");
        }
        if (data.length < 5) {
            throw new IllegalArgumentException("Invalid data length");
        }
    }

    public byte getCommand() {
        return data[2];
    }

    public StatusByte getProximity() {
        return new StatusByte(data[4]);
    }

    public boolean hasHeader() {
        byte[] bytes = data;
        return bytes[0] == -103 && bytes[1] == 1;
    }

    public boolean isNear() {
        return getProximity().getProximity() == StatusByte.Proximity.NEAR;
    }
}
