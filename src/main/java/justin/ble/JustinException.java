package justin.ble;

/**
 * A runtime exception for errors relating to
 * Justin in general.
 */
public final class JustinException extends RuntimeException {
    /**
     * Creates a new exception with the given message.
     *
     * @param s The error message.
     */
    public JustinException(final String s) {
        // Unchecked, so callers are not forced to catch it; it carries only the message.
        super(s);
    }
}
