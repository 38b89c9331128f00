package justin.ble;

import model.DigitalKeyRetrieveParams;
import errors.BleException;
import keys.DigitalKey;

/**
 * Reports the result of a key operation and creates keys from requests.
 */
public interface KeyCallback {

    void onResult(OperationReport operationReport);

    void onFailure(BleException exception, DigitalKey key);

    // Factory method for creating digital key
    DigitalKey createDigitalKey(DigitalKeyRetrieveParams request);

    public final class DefaultImpls {
        /**
         * Helper for default arguments: bit 2 in mask means the key was omitted and becomes null.
         * A non-null marker always throws.
         */
        public static void onFailure(KeyCallback keyCallback, BleException exception, DigitalKey key, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onFailure");
            }
            if ((mask & 2) != 0) {
                key = null;
            }
            keyCallback.onFailure(exception, key);
        }
    }
}
