package justin.ble;

import java.util.Arrays;

/**
 * The key token a reader sends: the key id in its first 8 bytes, then, for the second protocol
 * versions, the device id.
 */
public final class KeyData {
    private static final int KEY_ID_LENGTH = 8;
    private final byte[] data;
    private final ProtocolVersion version;

    public KeyData(byte[] data, ProtocolVersion version) {
        // Fewer than 8 bytes are rejected; exactly 8 leaves an empty device id.
        if (data.length < KEY_ID_LENGTH) {
            throw new IllegalArgumentException("Key data too short: " + data.length);
        }
        this.data = data;
        this.version = version;
    }

    public String getKeyId() {
        return ByteUtilsKt.bytesToHex(Arrays.copyOf(data, KEY_ID_LENGTH));
    }

    public String getDeviceId() {
        if (version != ProtocolVersion.VERSION_NFC_2 && version != ProtocolVersion.VERSION_BLE_2) {
            // First-version tokens carry no device id, so this is null rather than empty.
            return null;
        }
        return ByteUtilsKt.bytesToHex(Arrays.copyOfRange(data, KEY_ID_LENGTH, data.length));
    }
}
