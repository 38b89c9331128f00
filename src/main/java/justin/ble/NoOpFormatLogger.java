/*
 * FormatLogger implementation whose methods discard every message, format string and throwable.
 */
package justin.ble;

public class NoOpFormatLogger implements FormatLogger {
    @Override
    public void error(String message, Throwable throwable) {
    }

    @Override
    public void logFormatted(String formatString, Object... params) {
        // Do nothing
    }
}
