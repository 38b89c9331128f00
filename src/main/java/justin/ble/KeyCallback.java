/*
 * Callback for a key operation. It receives a report on success, or the error and the key on
 * failure, and it builds the DigitalKey from retrieve parameters.
 */
package justin.ble;

import model.DigitalKeyRetrieveParams;
import errors.BleException;
import keys.DigitalKey;

public interface KeyCallback {

    void onResult(OperationReport operationReport);

    void onFailure(BleException exception, DigitalKey key);

    // Factory method for creating digital key
    DigitalKey createDigitalKey(DigitalKeyRetrieveParams request);
}
