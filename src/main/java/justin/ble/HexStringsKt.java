/*
 * Static entry points that null-check their argument and delegate hex parsing and validation to
 * HexCodec; hexToBytes calls a static HexCodec method, while the other two use its INSTANCE.
 */
package justin.ble;

import kotlin.jvm.internal.Intrinsics;

public final class HexStringsKt {
    public static final byte hexToByte(String hex) {
        Intrinsics.checkNotNullParameter(hex, "hex");
        return HexCodec.INSTANCE.hexToByte(hex);
    }

    public static final boolean isHexString(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        return HexCodec.INSTANCE.isHexString(text);
    }

    public static final byte[] hexToBytes(String hex) {
        Intrinsics.checkNotNullParameter(hex, "hex");
        return HexCodec.hexToBytes(hex);
    }
}
