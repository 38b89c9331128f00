/*
 * Session state for a BLE exchange. reset sets both the parsed BleParameters and the inherited
 * last error back to null.
 */
package justin.ble;

/**
 * BLE session holding the parsed BLE parameters.
 */
public final class BleSession extends BaseSession {
    private BleParameters bleParameters;

    public final BleParameters getBleParameters() {
        return bleParameters;
    }

    public final void setBleParameters(BleParameters bleParameters) {
        this.bleParameters = bleParameters;
    }

    @Override
    public void reset() {
        lastError = null;
        bleParameters = null;
    }
}
