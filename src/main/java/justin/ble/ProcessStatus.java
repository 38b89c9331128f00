package justin.ble;

/**
 * The running and connected flags of one unlock, shared by a session and its key handler.
 */
public final class ProcessStatus {
    /**
     * Volatile so a write on one thread is seen on another; the two flags change separately.
     */
    private volatile boolean running;
    private volatile boolean connected;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
