package justin.ble;

/**
 * Enumerates the transport kinds None, HCE and BLE; declaration order fixes their ordinals.
 */
public enum TransportType {
    None,
    HCE,
    BLE
}
