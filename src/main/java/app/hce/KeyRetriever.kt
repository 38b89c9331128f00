package app.hce

import errors.BleException
import keys.DigitalKey
import model.DigitalKeyRetrieveParams

/**
 * Supplied by the app: gives the key a reader asks for.
 */
interface KeyRetriever {

    /**
     * Throws BleException when no key can be given for these params.
     */
    @Throws(BleException::class)
    fun retrieve(params: DigitalKeyRetrieveParams): DigitalKey
}
