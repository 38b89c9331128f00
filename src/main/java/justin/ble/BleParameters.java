package justin.ble;

import kotlin.jvm.internal.Intrinsics;

/**
 * Splits a hex parameter string into a two-character prefix, a four-character key and an optional
 * trailing token.
 */
public final class BleParameters {
    private final String data;
    private final String prefix;
    private KeyData token;
    private String key = "";

    public BleParameters(String data, ProtocolVersion protocolVersion) {
        // Store original data
        this.data = data;

        // Validate incoming data by protocol version
        if ((protocolVersion == ProtocolVersion.VERSION_BLE_1 && data.length() != 6) ||
            (protocolVersion == ProtocolVersion.VERSION_BLE_2 && data.length() < 6)) {
            // BLE_1 needs exactly six characters and BLE_2 at least six; other versions skip this
            // length check.
            throw new IllegalArgumentException(
                "Invalid BLE parameters size, expected " +
                (protocolVersion == ProtocolVersion.VERSION_BLE_1 ? "6" : "6 or more") +
                " bytes and got " + data.length()
            );
        }

        // First two characters: prefix
        this.prefix = data.substring(0, 2);

        // Next four characters: key
        String substring = data.substring(2, 6);
        // Characters 2 to 5 hold the key, so "AB12CD" gives the key "12CD".
        Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");

        // Remaining characters: token (optional)
        String substringToEnd = data.substring(6);
        // Empty when data is exactly six characters long, and then no token is set.
        Intrinsics.checkNotNullExpressionValue(substringToEnd, "this as java.lang.String).substring(startIndex)");

        // Parse key into a hexadecimal string and token into KeyData
        // Any failure while parsing the key or the token is caught and rethrown as
        // IllegalArgumentException after the try block.
        try {
            byte[] hexStringToByteArrayOrEmpty = HexStringsKt.hexToBytes(substring);

            // Store key as hexadecimal string
            this.key = ByteUtilsKt.bytesToHex(hexStringToByteArrayOrEmpty);

            // Parse token if present
            // The token stays null when nothing follows the key; the zero-byte fallback below
            // cannot be reached because of this check.
            if (substringToEnd.length() > 0) {
                // Token found - create KeyData from its bytes
                KeyData tokenData = new KeyData(
                    substringToEnd.length() == 0
                        ? new byte[]{0}
                        : HexStringsKt.hexToBytes(substringToEnd),
                    protocolVersion == ProtocolVersion.VERSION_BLE_1
                        ? ProtocolVersion.VERSION_BLE_1
                        : ProtocolVersion.VERSION_BLE_2
                );

                this.token = tokenData;
            }
        } catch (Throwable exception) {
            // An IllegalArgumentException is rethrown as is; any other failure is wrapped in one.
            throw ((exception instanceof IllegalArgumentException) ? (IllegalArgumentException) exception : new IllegalArgumentException(exception));
        }
    }

    public final String getPrefix() {
        return this.prefix;
    }

    public final KeyData getToken() {
        return this.token;
    }

    public final String getKey() {
        return this.key;
    }
}
