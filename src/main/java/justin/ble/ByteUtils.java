/*
 * Singleton set of byte-array helpers: big-endian number conversion, hex formatting, prepending
 * and concatenation, bytewise AND/OR, bit shifts across a whole array, one-position rotation and
 * stripping leading zero bytes. Arrays are read with element 0 as the most significant byte. Apart
 * from one-byte rotation, which hands back its input, the array results are new arrays.
 */
package justin.ble;

import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

final public class ByteUtils {
    public static final ByteUtils INSTANCE = new ByteUtils();

    private ByteUtils() {
    }

    /**
     * Reads the array as a big-endian unsigned number; & 0xFF stops negative bytes from
     * sign-extending. For {0x01, 0x02} the result is 1 * 256 + 2 = 258; an empty array gives 0,
     * and bytes before the last eight are shifted out of the long.
     */
    public final long toLong(byte[] byteArray) {
        Intrinsics.checkNotNullParameter(byteArray, "byteArray");
        long result = 0;
        int length = byteArray.length;
        for (int i = 0; i < length; ++i) {
            result = (result << 8) + (byteArray[i] & 0xFF);
        }
        return result;
    }

    public final String toHexByte(byte value) {
        // Masking with 255 makes negative bytes print as two uppercase digits, so -1 becomes "FF"
        // rather than a sign-extended value.
        String format = String.format("%02X", value & 255);
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        return format;
    }

    public final String toHexString(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte contributes exactly two characters; an empty array yields an empty string.
            sb.append(this.toHexByte(b));
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "sb.toString()");
        return string;
    }

    public final byte[] prepend(byte first, byte[] second) {
        Intrinsics.checkNotNullParameter(second, "second");
        int secondSize = second.length;
        int resultSize = secondSize + 1;
        byte[] result = new byte[resultSize];
        // The result is one element longer than second, with first at index 0.
        System.arraycopy(second, 0, result, 1, secondSize);
        result[0] = first;
        return result;
    }

    public final byte[] intToBytes(int n) {
        // ByteBuffer writes big-endian by default, so 258 becomes {0, 0, 1, 2}.
        byte[] byteArray = ByteBuffer.allocate(4).putInt(n).array();
        Intrinsics.checkNotNullExpressionValue(byteArray, "allocate(4).putInt(n).array()");
        return byteArray;
    }

    public final byte[] longToBytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // Same big-endian layout as intToBytes, always 8 bytes.
        buffer.putLong(value);

        byte[] buf = buffer.array();
        Intrinsics.checkNotNullExpressionValue(buf, "buffer.array()");

        return buf;
    }

    public final byte[] copyOf(byte[] array) {
        // clone copies the elements, so the result can be changed without touching the input; null
        // passes through.
        return array != null ? array.clone() : null;
    }

    /**
     * Applies a <em>left</em> bitwise shift to the given byte array (whose MSB is in the first element).
     *
     * @param byteArray the byte array
     * @param shiftBits the number of positions to shift
     * @return the shifted byte array
     */
    public final byte[] shiftLeftBits(byte[] byteArray, int shiftBits) {
        Intrinsics.checkNotNull(byteArray);
        byte[] shifted = new byte[byteArray.length];
        // A shift that is a nonzero multiple of 8 becomes whole bytes plus a full 8-bit shift; for
        // example 8 gives byteShift 1 and bitShift 8, and the source offset below drops back to 0.
        int byteShift = shiftBits / Byte.SIZE;
        int bitShift = shiftBits % Byte.SIZE;

        if (shiftBits == 0) {
            bitShift = 0;
        } else if (bitShift == 0) {
            bitShift = Byte.SIZE;
        }

        // bitsLeftMask keeps the low bitShift bits carried in from nextByte, and bitsRightMask
        // keeps the high bits that remain of currentByte. With bitShift 8 these are 0xFF and 0, so
        // each output byte is just the next source byte.
        byte bitsLeftMask = (byte) ((1 << bitShift) - 1);
        byte bitsRightMask = (byte) ~bitsLeftMask;

        for (int j = 0; j < byteShift; j++) {
            shifted[shifted.length - j - 1] = (byte) 0;
        }

        // A full 8-bit shift already moves one byte, so read one byte less ahead
        int sourceOffset = byteShift != 0 && bitShift == 8 ? byteShift - 1 : byteShift;

        // Walks from the last output byte that still receives source bits down to index 0; indexes
        // past the end read as 0, so zeros enter from the right. Example: {0x01, 0x80} shifted by
        // 3 gives {0x0C, 0x00}, because at i = 0 the value 0x01 << 3 = 0x08 is combined with the
        // top three bits of 0x80, which are 4.
        for (int i = shifted.length - byteShift - 1; -1 < i; i--) {
            byte currentByte = getOrDefault(byteArray, i + sourceOffset, (byte) 0);
            byte nextByte = getOrDefault(byteArray, i + sourceOffset + 1, (byte) 0);

            int b1 = currentByte;
            int left = b1 << bitShift;

            // The mask is widened with & 0xFF so that only the bits still fitting in this byte
            // survive the shift.
            int b2 = bitsRightMask & 0xFF;
            left = left & b2;

            int b3 = nextByte;
            // nextByte was sign-extended to int, so the unsigned shift is followed by a mask that
            // keeps only the bitShift bits taken from its top.
            int right = b3 >>> (Byte.SIZE - bitShift);
            right = right & bitsLeftMask;

            int or = left | right;
            shifted[i] = (byte) or;
        }

        return shifted;
    }

    /**
     * Indexes outside the array, negative or past the end, read as defaultValue, so both shift
     * loops treat bytes beyond the edges as zero.
     */
    private final byte getOrDefault(byte[] arr, int i, byte defaultValue) {
        if (i < 0 || i >= arr.length) {
            return defaultValue;
        }
        return arr[i];
    }

    /**
     * Applies a <em>right</em> bitwise shift to the given byte array (whose MSB is in the first element).
     *
     * @param byteArray the byte array
     * @param shiftBits the number of positions to shift
     * @return the shifted byte array
     */
    public final byte[] shiftRightBits(byte[] byteArray, int shiftBits) {
        Intrinsics.checkNotNullParameter(byteArray, "data");
        byte[] shifted = new byte[byteArray.length];

        int byteShift = shiftBits / Byte.SIZE;
        int bitShift = shiftBits % Byte.SIZE;

        if (shiftBits == 0) {
            bitShift = 0;
        } else if (bitShift == 0) {
            bitShift = Byte.SIZE;
        }

        // The mask names are the reverse of shiftLeftBits: here bitsLeftMask keeps the low 8 -
        // bitShift bits that stay from currentByte, and bitsRightMask the high bitShift bits
        // brought in from the byte on its left.
        byte bitsLeftMask = (byte) ((1 << (Byte.SIZE - bitShift)) - 1);
        byte bitsRightMask = (byte) ~bitsLeftMask;

        for (int j = 0; j < byteShift; j++) {
            shifted[j] = (byte) 0;
        }

        // A full 8-bit shift already moves one byte, so read one byte less behind
        int sourceOffset = byteShift != 0 && bitShift == 8 ? byteShift - 1 : byteShift;

        // Example: {0x01, 0x80} shifted right by 3 gives {0x00, 0x30}; at i = 1, 0x01 << 5 gives
        // 0x20 and 0x80 >> 3 masked to five bits gives 0x10. The mask removes the sign fill of the
        // arithmetic shift, and the byte cast drops the upper mask bits.
        for (int i = byteShift; i < shifted.length; i++) {
            byte leftByte = getOrDefault(byteArray, i - sourceOffset - 1, (byte) 0);
            byte currentByte = getOrDefault(byteArray, i - sourceOffset, (byte) 0);

            int left = (leftByte << (Byte.SIZE - bitShift)) & bitsRightMask; // Taken from bits from left byte
            int right = (currentByte >> bitShift) & bitsLeftMask;

            int result = left | right;
            shifted[i] = (byte) result;
        }

        return shifted;
    }

    /**
     * Rotate the given array to the <em>left</em> or <em>right</em>. <br>
     *
     * @param arr       the byte array
     * @param direction either <b>LEFT</b> for left rotation or <b>RIGHT</b> for right rotation
     * @return the rotated byte array
     */
    public final byte[] rotate(byte[] arr, Side direction) {
        Intrinsics.checkNotNullParameter(arr, "arr");
        Intrinsics.checkNotNullParameter(direction, "direction");

        // An empty array gives null, and a one-byte array is returned as is, not copied. Longer
        // arrays produce a new array moved by one position, and any direction other than Side.LEFT
        // rotates right: for {1, 2, 3}, LEFT gives {2, 3, 1} and RIGHT gives {3, 1, 2}.
        if (arr.length == 0) {
            return null;
        } else if (arr.length == 1) {
            return arr;
        } else {
            return direction == Side.LEFT ? rotateLeft(arr) : rotateRight(arr);
        }
    }

    private final byte[] rotateLeft(byte[] arr) {
        byte[] rotated = new byte[arr.length];
        byte first = arr[0];
        System.arraycopy(arr, 1, rotated, 0, rotated.length - 1);
        rotated[rotated.length - 1] = first;
        return rotated;
    }

    private final byte[] rotateRight(byte[] arr) {
        byte[] rotated = new byte[arr.length];
        byte last = arr[arr.length - 1];
        System.arraycopy(arr, 0, rotated, 1, rotated.length - 1);
        rotated[0] = last;
        return rotated;
    }

    /**
     * Concatenates 2 array of bytes.
     */
    public final byte[] concat(byte[] data, byte[] that) {
        // A null on either side returns a copy of the other side, so two nulls give null;
        // otherwise the result is a new array of both lengths combined.
        if (data == null) {
            return this.copyOf(that);
        } else if (that == null) {
            return this.copyOf(data);
        } else {
            byte[] arr = java.util.Arrays.copyOf(data, data.length + that.length);
            System.arraycopy(that, 0, arr, data.length, that.length);
            return arr;
        }
    }

    public final byte[] and(byte[] data, byte[] that) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(that, "that");

        // Arrays of different lengths give null instead of throwing; otherwise each result byte is
        // the AND of the bytes at the same index.
        if (data.length != that.length) {
            return null;
        }

        byte[] arr = new byte[data.length];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (byte) (data[i] & that[i]);
        }

        return arr;
    }

    public final byte[] or(byte[] data, byte[] that) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(that, "that");

        // Same length rule as in and: a mismatch gives null.
        if (data.length != that.length) {
            return null;
        }

        byte[] arr = new byte[data.length];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (byte) (data[i] | that[i]);
        }

        return arr;
    }

    public final byte[] stripLeadingZeros(byte[] input) {
        Intrinsics.checkNotNullParameter(input, "input");

        // index stays -1 when no nonzero byte is found, which includes an empty input.
        int index = -1;
        int i = 0;
        int length = input.length;
        while (true) {
            if (i >= length) {
                break;
            } else if (input[i] != 0) {
                index = i;
                break;
            } else {
                i++;
            }
        }

        byte[] byteArray;
        if (index == -1) { // all elements are zero
            byteArray = new byte[]{0};
        } else {
            // The copy starts at the first nonzero byte, so {0, 0, 5, 0} becomes {5, 0}; the
            // branch above means the result is never empty.
            byteArray = new byte[input.length - index];
            System.arraycopy(input, index, byteArray, 0, byteArray.length);
        }

        return byteArray;
    }
}
