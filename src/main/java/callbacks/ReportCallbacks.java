/*
 * Unlock callbacks that also receive the audit trail of the unlock.
 */
package callbacks;

import keys.AuditTrail;

public interface ReportCallbacks extends UnlockCallbacks {
    void onReport(AuditTrail auditTrail);
}
