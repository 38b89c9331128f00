/*
 * A callback that receives one DigitalKey as the result of a response.
 */
package justin.ble;

import keys.DigitalKey;

public interface ResponseCallback {
    void onResponse(DigitalKey digitalKey);
}
