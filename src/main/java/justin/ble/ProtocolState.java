/*
 * Holds the state of one session (an operation report and a session id) and clears both, along
 * with the inherited lastError, on reset.
 */
package justin.ble;

public final class ProtocolState extends BaseSession {
    private OperationReport session;
    private String sessionId;

    public final OperationReport getSession() {
        return this.session;
    }

    public final void setSessionId(String str) {
        this.sessionId = str;
    }

    public final void setSession(OperationReport operationReport) {
        this.session = operationReport;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    @Override // justin.ble.BaseSession
    public void reset() {
        this.sessionId = null;
        this.lastError = null;
        this.session = null;
    }
}
