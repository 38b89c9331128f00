package justin.ble

import errors.BleException

/**
 * Turns a reader's status code into the error reported to the app.
 */
object ErrorCodes {
    /**
     * A null code, meaning no status from the reader, is reported as 400.
     */
    fun fromCode(code: Int?): BleException = BleException(code ?: 400)
}
