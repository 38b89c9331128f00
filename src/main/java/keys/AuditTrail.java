package keys;

/**
 * Outcome of one unlock: the reader's result code and its audit trail in Base64, or null.
 */
public class AuditTrail {
    /**
     * When built by OperationReport it is a signed status byte, so 0xFF arrives as -1.
     */
    private final int resultCode;
    private final String auditTrail;

    public AuditTrail(int resultCode, String auditTrail) {
        this.resultCode = resultCode;
        this.auditTrail = auditTrail;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getAuditTrail() {
        return auditTrail;
    }
}
