/*
 * Unchecked exception for protocol failures, with an optional cause.
 */
package justin.ble;

public class ProtocolException extends RuntimeException {
    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
