package errors;

/**
 * Error of a BLE or NFC operation, identified by its numeric code.
 */
public class BleException extends Exception {
    private final int code;

    public BleException(int code) {
        // The message carries only the code, so code 410 gives "BLE error 410".
        super("BLE error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
