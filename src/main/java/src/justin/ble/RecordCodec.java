package justin.ble;

import keys.DigitalKey;
import rd.l_2;

public interface RecordCodec {

    DigitalKey getRecord();

    /**
     * Decodes raw bytes into a key paired with a Boolean flag.
     */
    l_2<DigitalKey, Boolean> decode(byte[] rawData );
}
