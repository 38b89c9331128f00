package justin.ble;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wrapper class that is able to encode a message
 */
public final class FrameEncoder {

    /**
     * The output is the command byte followed by the data, so it is one byte longer than data.
     */
    public static final byte[] encode(byte command, byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");

        return ByteUtils.INSTANCE.prepend(command, data);
    }
}
