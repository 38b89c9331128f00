/*
 * Decodes a byte range into Tlv frames, or encodes frames to bytes, with a new TlvCodec for each
 * call.
 */
package justin.ble;

import java.util.List;

public final class FrameCodecKt {
    public static final List<Tlv> decodeFrames(byte[] bytes, int offset, int length) {
        return new TlvCodec().decodeAll(bytes, offset, length);
    }

    public static final byte[] encodeFrames(List<Tlv> frames) {
        return new TlvCodec().encodeAll(frames);
    }
}
