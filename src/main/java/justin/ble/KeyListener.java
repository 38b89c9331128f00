package justin.ble;

import errors.BleException;
import keys.AuditTrail;

/**
 * Receives either a key or an error from a BLE operation.
 */
public interface KeyListener {
    /**
     * Called when a key is received
     * @param key The received key
     */
    void onKeyReceived(AuditTrail key);

    /**
     * Called when an error occurs.
     */
    void onError(BleException error);
}
