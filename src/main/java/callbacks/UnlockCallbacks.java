/*
 * Base callbacks of an unlock, told of each failure as a BleException.
 */
package callbacks;

import errors.BleException;

public interface UnlockCallbacks {
    void onError(BleException exception);
}
