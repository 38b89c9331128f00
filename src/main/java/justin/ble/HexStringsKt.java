package justin.ble;

import kotlin.jvm.internal.Intrinsics;

/**
 * Static hex helpers that only check for null and then delegate to HexCodec.
 */
public final class HexStringsKt {
    public static final byte hexToByte(String $this$hexToByte) {
        Intrinsics.checkNotNullParameter($this$hexToByte, "<this>");
        return HexCodec.INSTANCE.hexToByte($this$hexToByte);
    }

    public static final boolean isHexString(String $this$isHexString) {
        Intrinsics.checkNotNullParameter($this$isHexString, "<this>");
        return HexCodec.INSTANCE.isHexString($this$isHexString);
    }

    /**
     * Array form of the conversion. Example: "0A1B" gives {0x0A, 0x1B}.
     */
    public static final byte[] hexToBytes(String $this$hexToBytes) {
        Intrinsics.checkNotNullParameter($this$hexToBytes, "<this>");
        return HexCodec.hexToBytes($this$hexToBytes);
    }
}
