package keys;

import errors.BleException;
import justin.ble.TagList;

/**
 * A digital key: the tags parsed from its hex form.
 */
public class DigitalKey extends TagList {
    /**
     * The BleException is declared by the TagList parsing of hexData.
     */
    public DigitalKey(String hexData) throws BleException {
        super(hexData);
    }

    /**
     * The id follows the content, so it changes whenever a tag is written.
     */
    public String getId() {
        return toHexString();
    }
}
