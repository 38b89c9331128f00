/*
 * Unlock callbacks that are also told when the device is found.
 */
package callbacks;

public interface ConnectionCallbacks extends UnlockCallbacks {
    void onDeviceFound();
}
