/*
 * Two NFC and two BLE protocol versions. BleParameters checks input length per BLE version.
 */
package justin.ble;

public enum ProtocolVersion {
    VERSION_NFC_1,
    VERSION_NFC_2,
    VERSION_BLE_1,
    VERSION_BLE_2
}
