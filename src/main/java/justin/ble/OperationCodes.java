/*
 * Holds seven constant one-byte arrays, each exposed through a getter on the one shared instance.
 */
package justin.ble;

public final class OperationCodes {
    /**
     * The private constructor makes this the only instance, so callers reach the static arrays
     * through it, as with getElevenCode() when a tag id is built.
     */
    public static final OperationCodes instance = new OperationCodes();

    private OperationCodes() {
    }

    public final byte[] getSixteenCode() {
        return sixteenCode;
    }

    private static final byte[] sixteenCode;

    public final byte[] getThreeCode() {
        return threeCode;
    }

    private static final byte[] threeCode;

    public final byte[] getTwoCode() {
        return twoCode;
    }

    private static final byte[] twoCode;

    public final byte[] getOneCode() {
        return oneCode;
    }

    private static final byte[] oneCode;

    public final byte[] getElevenCode() {
        return elevenCode;
    }

    private static final byte[] elevenCode;

    public final byte[] getZeroCode() {
        return zeroCode;
    }

    private static final byte[] zeroCode;

    public final byte[] getTenCode() {
        return tenCode;
    }

    private static final byte[] tenCode;

    static {
        zeroCode = new byte[]{0};
        oneCode = new byte[]{1};
        twoCode = new byte[]{2};
        threeCode = new byte[]{3};
        tenCode = new byte[]{10};
        elevenCode = new byte[]{11};
        sixteenCode = new byte[]{16};
    }
}
