/*
 * Builds Logger instances that pass each call straight to android.util.Log, all under one tag that
 * LogTags.forClass derives from the given class.
 */
package logging;

import android.util.Log;

import justin.ble.LogTags;

/**
 * Makes loggers that write to android.util.Log under the class's tag.
 */
public final class LoggerFactory {
    private LoggerFactory() {
    }

    /**
     * Each call makes a new anonymous Logger; the tag is computed once here and captured, so every
     * message from that logger carries it.
     */
    public static Logger getLogger(Class<?> cls) {
        final String tag = LogTags.forClass(cls);
        return new Logger() {
            @Override
            public void debug(String msg) {
                Log.d(tag, msg);
            }

            @Override
            public void info(String msg) {
                Log.i(tag, msg);
            }

            @Override
            public void verbose(String msg) {
                Log.v(tag, msg);
            }

            @Override
            public void trace(String msg) {
                // android.util.Log has no trace level, so trace goes to verbose and the two cannot
                // be told apart in logcat.
                Log.v(tag, msg);
            }

            @Override
            public void warn(String msg) {
                Log.w(tag, msg);
            }

            @Override
            public void warn(String msg, Throwable cause) {
                Log.w(tag, msg, cause);
            }

            @Override
            public void error(String msg) {
                Log.e(tag, msg);
            }

            @Override
            public void error(String msg, Throwable cause) {
                Log.e(tag, msg, cause);
            }
        };
    }
}
