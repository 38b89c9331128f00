package justin.ble;

/**
 * Hex text to bytes: two hex digits a byte, either case.
 */
public final class HexCodec {
    public static final HexCodec INSTANCE = new HexCodec();

    private HexCodec() {
    }

    public final byte hexToByte(String hex) {
        // Only the first byte of a longer string is returned; an empty string has no byte and the
        // index throws.
        return hexToBytes(hex)[0];
    }

    public final boolean isHexString(String text) {
        // The empty string matches as zero pairs; an odd length never matches.
        return text.matches("([0-9A-Fa-f]{2})*");
    }

    /**
     * Throws IllegalArgumentException on an odd length or a character that is not hex.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            // "a5" gives high 10 and low 5, so 0xA5; values above 0x7F become negative bytes.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
