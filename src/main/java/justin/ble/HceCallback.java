package justin.ble;

import keys.DigitalKey;
import model.DigitalKeyRetrieveParams;

// The interface for reporting results of interacting with the lock using NFC
public interface HceCallback extends KeyListener {
    /**
     * Called before the audit result, only when the key id changed since decode.
     */
    void onResult(DigitalKey key, DigitalKeyRetrieveParams request);
}
