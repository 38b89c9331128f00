/*
 * Declares formatted logging and error logging with a cause.
 */
package justin.ble;

public interface FormatLogger {
    void logFormatted(String formatted, Object... args);

    void error(String msg, Throwable cause);
}
