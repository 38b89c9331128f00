package justin.ble;

import errors.BleException;
import keys.DigitalKey;
import model.DigitalKeyRetrieveParams;

/**
 * Retrieves a DigitalKey for the given parameters.
 */
public interface DigitalKeyProvider {

    /**
     * @param digitalKeyRetrieveParams the parameters used to retrieve the key
     * @return the retrieved key
     * @throws BleException when a retrieval error occurs
     */
    DigitalKey retrieveKey(DigitalKeyRetrieveParams digitalKeyRetrieveParams) throws BleException;
}
