/*
 * Names the steps of the connection state machine; DeviceConnection moves through IDLE up to
 * HANDLE_PROTOCOL_VERSION.
 */
package justin.ble;

public enum BleState implements Describable {
    IDLE,
    CONNECTING,
    CONNECTED_WITH_SERVICES,
    WRITE_APP_PROTOCOL,
    READ_PROTOCOL_INFO,
    HANDLE_PROTOCOL_VERSION,
    WRITE_IDD_AND_AT,
    READ_RANDOM_NONCE,
    ENABLE_INDICATION,
    WRITE_SIGNED_RANDOM,
    PROCESS_OK;

    @Override
    public String describe() {
        return "";
    }
}
