package justin.ble;

import fe.l_2;

import pb.Logger;

/**
 * Logger that does nothing.
 */
public final class NoOpLogger implements Logger {
    /**
     * Every method still rejects null arguments through the checks even though nothing is logged.
     */
    @Override
    public void error(String msg, Throwable cause) {
        l_2.e(msg, "msg");
        l_2.e(cause, "cause");
    }

    @Override
    public void debug(String msg) {
        l_2.e(msg, "msg");
    }

    @Override
    public void info(String msg) {
        l_2.e(msg, "msg");
    }

    @Override
    public void warn(String msg, Throwable cause) {
        l_2.e(msg, "msg");
        l_2.e(cause, "cause");
    }

    @Override
    public void verbose(String msg) {
        l_2.e(msg, "msg");
    }

    @Override
    public void trace(String msg) {
        l_2.e(msg, "msg");
    }
}
