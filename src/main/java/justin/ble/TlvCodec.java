package justin.ble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Encodes and decodes ASN.1 BER-style tag/length/value sequences.
 */
public final class TlvCodec {
    public static final Companion Companion;

    private final int ceilPowerOfTwo(int base) {
        // Rounds up to a power of two; for example 3 becomes 4 and 5 becomes 8.
        double pow = Math.pow(2.0d, Math.ceil(Math.log(base) / Math.log(2.0d)));
        return (int) pow;
    }

    /**
     * Masks for the 7-bit groups of a tag number, from the lowest group upward; they are used by
     * encodeTagNumber.
     */
    private static final List<byte[]> masks = CollectionsKt.listOf(
        new byte[]{0, 0, 0, Byte.MAX_VALUE},
        new byte[]{0, 0, 63, Byte.MIN_VALUE},
        new byte[]{0, 31, -64, 0},
        new byte[]{15, -32, 0, 0}
    );

    /**
     * Left-pads [bytes] with zeros up to the next power of two and converts them to a long.
     */
    private final long toLongPadded(byte[] bytes) {
        // Pads on the left to a power-of-two size; for example {0x01, 0x02, 0x03} becomes {0,
        // 0x01, 0x02, 0x03}.
        int missing = ceilPowerOfTwo(bytes.length) - bytes.length;
        if (missing > 0) {
            byte[] padded = new byte[bytes.length + missing];
            System.arraycopy(bytes, 0, padded, missing, bytes.length);
            bytes = padded;
        }
        return ByteUtils.INSTANCE.toLong(bytes);
    }

    public static List<byte[]> getMasks() {
        return masks;
    }

    private final EncodingType getTagForm(byte tag) {
        // Bit 5 of the first tag byte selects the form: 0 means primitive and 1 means constructed.
        return ((tag >> 5) & 1) == 0 ? EncodingType.Primitive : EncodingType.Constructed;
    }

    private final Asn1TagClass getTagClass(byte tag) {
        // The top two bits of the first tag byte give the class, a value from 0 to 3.
        int i = (tag >> 6) & 3;
        if (i == 0) {
            return Asn1TagClass.Universal;
        } else if (i == 1) {
            return Asn1TagClass.Application;
        } else if (i == 2) {
            return Asn1TagClass.ContextSpecific;
        } else if (i == 3) {
            return Asn1TagClass.Private;
        }

        throw new IllegalArgumentException("this should never happen.");
    }

    /**
     * @param data   raw bytes stream to decode.
     * @param cursor the offset from where to start reading.
     * @return a pair with the [ByteArray] decoded from the [data] and the new [cursor] value.
     */
    private final Pair<byte[], Integer> readLength(byte[] data, int cursor) {
        if (cursor < 0 || cursor >= data.length) {
            throw new IllegalArgumentException("TLV length field exceeds data bounds");
        }
        int length = data[cursor++];

        // Short form when bit 7 is clear: the byte itself is the length, from 0 to 127.
        if (((byte) (length & ~127) >> 7) == 0) {
            return new Pair<>(new byte[]{
                (byte) (length & 127)
            }, cursor);
        }

        // Long form: the low seven bits count the length bytes that follow; for example 0x82 means
        // two bytes follow.
        length = length & 127;

        if (length > data.length - cursor) {
            throw new IllegalArgumentException("TLV length field exceeds data bounds");
        }

        byte[] value = new byte[length];
        for (int idx = 0; idx < length; idx++) {
            byte b = data[cursor++];
            value[idx] = b;
        }

        return new Pair<>(value, cursor);
    }

    /**
     * @param data   raw bytes stream to decode.
     * @param length length to read.
     * @param cursor the offset from where to start reading.
     * @return a pair with the [ByteArray] decoded from the [data] and the new [cursor] value.
     */
    private final Pair<byte[], Integer> readValue(byte[] data, long length, int cursor) {
        // Rejects values that would run past the end of the data; this also covers lengths above
        // the int range.
        if (cursor < 0 || cursor > data.length || length < 0 || length > data.length - cursor) {
            throw new IllegalArgumentException("TLV value length exceeds data bounds");
        }
        int value = (int) length;

        byte[] bytes = ArraysKt.copyOfRange(data, cursor, cursor + value);
        return new Pair<>(bytes, Integer.valueOf(value + cursor));
    }

    private final byte[] toBytes(int length) {
        return ByteUtils.INSTANCE.intToBytes(length);
    }

    private final byte[] concat(List<byte[]> list) {
        Iterator<byte[]> iterator = list.iterator();
        // An empty list throws, so encodeAll needs at least one Tlv.
        if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
        }
        byte[] accumulator = iterator.next();
        while (iterator.hasNext()) {
            byte[] b = iterator.next();
            accumulator = ArraysKt.plus(accumulator, b);
        }
        return accumulator;
    }


    /**
     * This function obtains the size of the [TLV] to insert into the encoded array.
     * @property tlv [TLV]
     * @return [ByteArray] encoded length of the [TLV]
     */
    private final byte[] encodeLength(Tlv tlv) {
        return encodeLengthField(toBytes(getValue(tlv).length));
    }

    private final byte[] encodeLengthField(byte[] fieldBytes) {
        byte[] correctArray = Companion.stripLeadingZeros(fieldBytes);
        boolean isEmpty = correctArray.length == 0;

        if (isEmpty) {
            return new byte[]{
                (byte) 0
            };
        }

        boolean minimumOfOneByte = correctArray.length == 1;
        // One byte below 128 fits the short form; larger values need the 0x80|n header.
        boolean upperLimit = Byte.toUnsignedInt(correctArray[0]) < 128;

        if (minimumOfOneByte && upperLimit) {
            return new byte[]{
                correctArray[0]
            };
        }

        // For example, a length of 300 (0x01 0x2C) is written as 0x82 0x01 0x2C.
        byte headerSize = (byte) (0x80 | correctArray.length);

        return ByteUtils.INSTANCE.concat(
            new byte[]{headerSize},
            correctArray
        );
    }

    /**
     * Packs the bytes of a tag number into a long.
     * @param bytes [ByteArray]
     * @return [Long] tag number.
     */
    private final long bytesToLong(byte[] bytes) {
        byte[] arr = new byte[bytes.length];
        int i = bytes.length - 1;
        int idx = 0;

        while (idx < bytes.length) {
            byte[] single = new byte[bytes.length];
            single[i] = bytes[i];
            if (arr != null) {
                arr = ByteUtils.INSTANCE.or(
                    ByteUtils.INSTANCE.shiftRightBits(single, idx),
                    arr
                );
            } else {
                arr = null;
            }
            idx++;
            i--;
        }
        Intrinsics.checkNotNull(arr);

        int size = ceilPowerOfTwo(arr.length);
        int missing = size - arr.length;

        if (missing > 0) {
            byte[] newArr = new byte[arr.length + missing];
            System.arraycopy(arr, 0, newArr, missing, arr.length);
            arr = newArr;
        }

        return ByteUtils.INSTANCE.toLong(arr);
    }


    /**
     * Decodes the TLV starting at [cursor].
     * @return a pair with the decoded [Tlv] and the number of bytes read.
     */
    private final Pair<Tlv, Integer> decodeTlv(byte[] data, int cursor) {
        // Class and form come from the first byte before readTag advances the cursor.
        Asn1TagClass tagClass = getTagClass(data[cursor]);
        EncodingType form = getTagForm(data[cursor]);
        Pair<byte[], Integer> tag = readTag(data, cursor);
        long t = bytesToLong(tag.getFirst());
        Pair<byte[], Integer> length = readLength(data, tag.getSecond());
        long l = toLongPadded(length.getFirst());
        Pair<byte[], Integer> value = readValue(data, l, length.getSecond());
        Tlv tlv = new Tlv(tagClass, form, t, value.getFirst());
        // The second value is the number of bytes consumed, not an absolute offset.
        return new Pair<>(tlv, value.getSecond() - cursor);
    }

    /**
     * Serializes a [Tlv] into ASN.1 bytes.
     * @property tlv [TLV]  the input TLV data to serialize into bytes.
     * @return [ByteArray] the [tlv] serialized into bytes.
     */
    private final byte[] encodeTlv(Tlv tlv) {
        byte[] header = Companion.encodeHeader(tlv);
        byte[] lengthBytes = encodeLength(tlv);
        byte[] valueBytes = getValue(tlv);

        int resultSize = header.length + lengthBytes.length + valueBytes.length;
        byte[] result = Companion.newZeroedBytes(resultSize);
        int idx = 0;

        System.arraycopy(header, 0, result, idx, header.length);
        idx += header.length;

        System.arraycopy(lengthBytes, 0, result, idx, lengthBytes.length);
        idx += lengthBytes.length;

        System.arraycopy(valueBytes, 0, result, idx, valueBytes.length);

        return result;
    }

    /**
     * @param data   raw bytes stream to decode.
     * @param cursor the offset from where to start reading.
     * @return a pair with the [ByteArray] decoded from the [data] and the new [cursor] value.
     */
    private final Pair<byte[], Integer> readTag(byte[] data, int cursor) {
        int currentCursor = cursor;
        byte number = (byte) (data[currentCursor] & 0x1f);
        currentCursor++;
        // Tag numbers 0 to 30 fit in the low five bits; 31 means the number continues in the
        // following bytes.
        if (number != 31) {
            return new Pair<>(new byte[]{number}, currentCursor);
        }
        List<Byte> tagBytes = new ArrayList<>();
        while (true) {
            if (currentCursor >= data.length) {
                throw new IllegalArgumentException("TLV tag field exceeds data bounds");
            }
            tagBytes.add((byte) (data[currentCursor] & 0x7f));
            int nextCursor = currentCursor + 1;
            // A clear top bit marks the last byte of the tag number.
            if (((data[currentCursor] >> 7) & 1) != 1) {
                byte[] tag = new byte[tagBytes.size()];
                for (int idx = 0; idx < tag.length; idx++) {
                    tag[idx] = tagBytes.get(idx).byteValue();
                }
                return new Pair<>(tag, nextCursor);
            }
            currentCursor = nextCursor;
        }
    }


    private final byte[] getValue(Tlv tlv) {
        return tlv.getValue();
    }


    private final Pair<Boolean, Pair<Tlv, Integer>> decodeNext(byte[] rawBytes, int offset) {
        Pair<Tlv, Integer> decoded;
        // Decoding ends when the offset reaches the end of the data.
        boolean validContent = offset < rawBytes.length;
        if (validContent) {
            decoded = decodeTlv(rawBytes, offset);
        } else {
            decoded = new Pair<>(null, 0);
        }
        return new Pair<>(Boolean.valueOf(validContent), decoded);
    }

    /**
     * Decodes each element into the chunk
     * @property data [ByteArray] with all the elements
     * @property offset [Int] offset in the bytearray
     * @property limit [Int] number of elements to decode
     * @return [List] of the decoded [Tlv] elements.
     */
    public final List<Tlv> decodeAll(byte[] data, int offset, int limit) {
        Intrinsics.checkNotNullParameter(data, "data");

        ArrayList<Tlv> accumulator = new ArrayList<>();

        // A limit of zero or less decodes every element up to the end of the data.
        while (limit <= 0 || accumulator.size() != limit) {
            Pair<Boolean, Pair<Tlv, Integer>> decodedNext = decodeNext(data, offset);
            if (!decodedNext.getFirst()) break;

            Integer bytesRead = decodedNext.getSecond().getSecond();
            int bytesReadInt = bytesRead.intValue();

            Tlv tlv = decodedNext.getSecond().getFirst();
            offset += bytesReadInt;

            if (tlv != null) {
                accumulator.add(tlv);
            }
        }

        return accumulator;
    }

    /**
     * Takes a list of [TLV] and maps them into a [ByteArray] where every TLV is encoded into
     * ASN.1 format.
     */
    public final byte[] encodeAll(List<Tlv> tlvs) {
        Intrinsics.checkNotNullParameter(tlvs, "tlvs");

        Collection<byte[]> collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tlvs, 10));
        Iterator<Tlv> iterator = tlvs.iterator();

        while (iterator.hasNext()) {
            byte[] it = encodeTlv(iterator.next());
            collection.add(it);
        }

        return concat((List<byte[]>) collection);
    }

    public static final class Companion {

        /**
         * Encodes the form bit of the TLV header.
         * @param type [EncodingType]
         * @return [Byte]
         */
        private final byte encodeForm(EncodingType type) {
            int amountToShift = 5;
            int formMask = 0x20;
            byte result = (byte) ((type.getCode() << amountToShift) & formMask);
            return result;
        }

        /**
         * Encodes the class bits of the TLV header.
         * @param tagClass [Asn1TagClass]
         * @return [Byte]
         */
        private final byte encodeClass(Asn1TagClass tagClass) {
            int amountToShift = 6;
            int andedMask = 0xc0;
            byte result = (byte) ((tagClass.getBits() << amountToShift) & andedMask);
            return result;
        }

        /**
         * Gets a byte array and sets the bytes to 0
         * @param length [Int]
         * @return [ByteArray]
         */
        private final byte[] newZeroedBytes(int length) {
            byte[] result = new byte[length];
            ArraysKt.fill(result, (byte) 0, 0, result.length);
            return result;
        }

        /**
         * Spreads the tag number into 7-bit groups using [getMasks].
         * @param tag [Long]
         * @return [ByteArray] resulting transformation, or null if combining fails.
         */
        private final byte[] encodeTagNumber(long tag) {
            byte[] bytes = ByteUtils.INSTANCE.intToBytes((int) tag);
            byte[] bArr = newZeroedBytes(bytes.length);

            for (int i = 0; i < bytes.length; i++) {
                byte[] andedBytes = ByteUtils.INSTANCE.and(bytes, getMasks().get(i));

                int amountToShift = i;
                byte[] shiftedBytes = ByteUtils.INSTANCE.shiftLeftBits(andedBytes, amountToShift);

                byte[] accumulator = ByteUtils.INSTANCE.or(shiftedBytes, bArr);
                if (accumulator == null) {
                    return null;
                }
                bArr = accumulator;
            }

            return bArr;
        }


        private final byte[] encodeHeader(Tlv tlv) {
            byte tlvClass = encodeClass(tlv.getTlvClass());
            byte tlvForm = encodeForm(tlv.getContentType());
            byte[] encodedTag = encodeTagNumber(tlv.getTag());
            byte[] header = encodeTagNumberBytes(encodedTag);

            header[0] = (byte) (tlvClass | header[0]);

            header[0] = (byte) (tlvForm | header[0]);
            return header;
        }


        /**
         * Encodes data into the following format: the next 7 bits of the actual ‘tag’ code.
         * @property tag [ByteArray]
         * @return [ByteArray]
         */
        private final byte[] encodeTagNumberBytes(byte[] tag) {
            byte[] resultTag;
            byte[] strippedTag = stripLeadingZeros(tag);

            boolean isEmptyTag = strippedTag.length == 0;
            byte[] dataAsByteArray = new byte[]{(byte) 0};

            if (isEmptyTag) {
                return dataAsByteArray;
            }

            int singleByteLengthLimit = 30;
            if (strippedTag.length == 1 && (strippedTag[0]) <= singleByteLengthLimit) {
                return new byte[]{
                    strippedTag[0]
                };
            }

            for (int idx = 0; idx < (strippedTag.length - 1); idx++) {
                // Sets the continuation bit on every byte except the last.
                strippedTag[idx] = (byte) (strippedTag[idx] | 0xffffff80);
            }

            byte lastByte = (byte) (strippedTag[strippedTag.length - 1] & 127);

            strippedTag[strippedTag.length - 1] = (byte) (lastByte);

            resultTag = strippedTag;
            // Prepends the 31 marker for tag numbers above 30.
            return FrameEncoder.encode((byte) 31, resultTag);
        }

        /**
         * Returns the bytes from the first non-zero byte to the end, or an empty array if all
         * bytes are zero.
         * @property data [ByteArray]
         * @return [ByteArray]
         */
        private final byte[] stripLeadingZeros(byte[] data) {
            // Scans from the start, so the result starts at the first non-zero byte; all zeros give
            // an empty array.
            int startNonZeroIndex = -1;

            int i = 0;
            if (i < data.length) {
                while (true) {
                    if (data[i] != 0) {
                        startNonZeroIndex = i;
                        break;
                    } else {
                        if (i == data.length - 1) {
                            break;
                        }
                        else {
                            i++;
                        }
                    }
                }
            }

            if (startNonZeroIndex == -1) {
                return new byte[0];
            }

            return ArraysKt.copyOfRange(data, startNonZeroIndex, data.length);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        Companion = new Companion(null);
    }
}
