package justin.ble;

import java.util.Arrays;
import java.util.HashMap;

/**
 * One AD structure of a scan record: its type and its data.
 */
public final class AdvertisementField {
    public static final Parser parser = new Parser();

    private final int type;
    private final byte[] data;

    private AdvertisementField(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        // The type is shown as two hex digits, so type 10 prints as "0x0A:" followed by the data.
        return String.format("0x%02X:", type) + ByteUtilsKt.bytesToHex(data);
    }

    public static final class Parser {
        private Parser() {
        }

        /**
         * Reads length, type and data of each field until a zero length or the end of the record;
         * a field that runs past the end is dropped. A type seen twice keeps its last field.
         */
        public HashMap<Integer, AdvertisementField> parse(byte[] scanRecord) {
            HashMap<Integer, AdvertisementField> fields = new HashMap<>();
            if (scanRecord == null) {
                return fields;
            }
            int index = 0;
            while (index < scanRecord.length) {
                // The length byte counts the type byte plus the data and is read unsigned.
                int length = scanRecord[index] & 0xFF;
                if (length == 0 || index + 1 + length > scanRecord.length) {
                    break;
                }
                int type = scanRecord[index + 1] & 0xFF;
                // Bytes 02 0A F4 give length 2, type 0x0A and data F4, and the next field starts
                // at index 3.
                byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
                fields.put(type, new AdvertisementField(type, data));
                index += 1 + length;
            }
            return fields;
        }

        // The transmit power (type 0x0A) as a signed byte, in dBm
        public int getTxPower(AdvertisementField field) {
            // The byte is sign-extended, so 0xF4 gives -12, and empty data gives 0.
            return field.data.length > 0 ? field.data[0] : 0;
        }

        // The data of the 128-bit service UUID list (type 0x07), least significant byte first
        public byte[] getLegacyUuid(AdvertisementField field) {
            return field.data.clone();
        }

        /**
         * The manufacturer data (type 0xFF) as a status frame, or null when it is too short for
         * one.
         */
        public StatusFrame parseStatusFrame(AdvertisementField field) {
            try {
                // The data is cloned, so the frame never shares this field's array.
                return new StatusFrame(field.data.clone());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
