package app.hce

import keys.DigitalKey
import model.DigitalKeyRetrieveParams

/**
 * An event manager that is also told when a reader wrote a tag of the key.
 */
interface ResultWithKeyUpdateCallbacks : EventManager {

    /**
     * Receives the key after a reader wrote a tag of it, with the request params.
     */
    fun onKeyUpdated(digitalKey: DigitalKey, params: DigitalKeyRetrieveParams)
}
