/*
 * Implements Logger with methods that record nothing; each one only checks its arguments.
 */
package justin.ble;

import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

/**
 * Logger that does nothing.
 */
public final class NoOpLogger implements Logger {
    /**
     * Each method still throws when a required argument is null, so callers must pass non-null
     * messages and causes even though nothing is logged.
     */
    @Override
    public void error(String msg, Throwable cause) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        Intrinsics.checkNotNullParameter(cause, "cause");
    }

    @Override
    public void debug(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    @Override
    public void info(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    @Override
    public void warn(String msg, Throwable cause) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        Intrinsics.checkNotNullParameter(cause, "cause");
    }

    @Override
    public void warn(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    @Override
    public void error(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    @Override
    public void verbose(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    @Override
    public void trace(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
    }
}
