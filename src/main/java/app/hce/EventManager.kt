package app.hce

import errors.BleException
import keys.AuditTrail

/**
 * Supplied by the app: told the result of each card emulation session.
 */
interface EventManager {

    fun onKeyReceived(auditTrail: AuditTrail)

    /**
     * Receives the error a session ended with, carrying its numeric code.
     */
    fun onError(exception: BleException)
}
