/*
 * Turns raw bytes into a DigitalKey with a flag, and supplies a record.
 */
package justin.ble;

import keys.DigitalKey;
import kotlin.Pair;

public interface RecordCodec {

    DigitalKey getRecord();

    Pair<DigitalKey, Boolean> decode(byte[] rawData );
}
