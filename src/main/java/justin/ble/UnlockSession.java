/*
 * Binds a device, runs an unlock with a key and a retry count, and closes.
 */
package justin.ble;

import keys.DigitalKey;

public interface UnlockSession {

    void bindDevice(final DeviceInfo deviceInfo);
    void startUnlock(final DigitalKey digitalKey, final int retries, KeyCallback keyCallback);
    void close();
}
