/*
 * Measures the seconds since start() as a two-decimal string, using one process-wide start time;
 * before start() it reports zero.
 */
package justin.ble;


import kotlin.jvm.internal.Intrinsics;

/**
 * Boilerplate to measure elapsed time
 */
public final class ElapsedTimer {
    public static final ElapsedTimer instance = new ElapsedTimer();

    /**
     * Null until start() is called; each start() call resets it.
     */
    private static Long startMillis;

    public final String getElapsedSeconds() {
        long elapsed;
        if (startMillis == null) {
            elapsed = 0L;
        } else {
            long now = System.currentTimeMillis();
            Long start = startMillis;
            Intrinsics.checkNotNull(start);
            elapsed = now - start;
        }

        // Milliseconds become seconds with two decimals, for example 1234 ms gives 1.23; the
        // default locale picks the decimal separator.
        String formatted = String.format("%.2f", (double) elapsed / 1000);
        Intrinsics.checkNotNullExpressionValue(formatted, "format(format, *args)");
        return formatted;
    }

    public final void start() {
        startMillis = System.currentTimeMillis();
    }

    private ElapsedTimer() {
    }
}
