/*
 * Robolectric tests of the key model and its encoders. A key parsed from hex must give back each
 * tag's value and permissions, and must encode to the same hex. TagCodec must add and drop tags
 * according to the unlocking mode. Bad hex must fail with 402. TlvCodec must produce the expected
 * tag and length forms, and FileRecord equality must not depend on permission order.
 */
package justin.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import errors.BleException;
import keys.DigitalKey;
import params.UnlockingMode;

@RunWith(RobolectricTestRunner.class)
public class DigitalKeyTest {
    /**
     * Each constant is a tag byte, a length byte and the value; the first test reads back TAG1 as
     * 0102030405060708 and TAG2 as the 16 bytes 00 to 0F.
     */
    private static final String TAG0 = "C00101";
    private static final String TAG1 = "C1080102030405060708";
    private static final String TAG2 = "C210000102030405060708090A0B0C0D0E0F";

    private static String repeat(String hex, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(hex);
        }
        return sb.toString();
    }

    /** Tag 200 of 300 bytes, readable and writable, wrapped in tag 3: C3 len, 0x0C, DF 81 48 82 01 2C value. */
    private static final String GENERAL = "C3820133" + "0C" + "DF8148" + "82012C" + repeat("5A", 300);

    @Test
    public void keyFromHexReadsBackEveryTagAndEncodesTheSameHex() throws BleException {
        String hex = TAG0 + TAG1 + TAG2 + GENERAL;
        DigitalKey key = new DigitalKey(hex);

        assertEquals("01", key.getTag(new TagId(new byte[]{0})).getDataHex());
        assertEquals("0102030405060708", key.getTag(new TagId(new byte[]{1})).getDataHex());
        assertEquals("000102030405060708090A0B0C0D0E0F", key.getTag(new TagId(new byte[]{2})).getDataHex());
        FileRecord general = key.getTag(new TagId(new byte[]{(byte) 200}));
        assertEquals(repeat("5A", 300), general.getDataHex());
        assertEquals(Arrays.asList(FileRecord.Permission.WRITABLE, FileRecord.Permission.READABLE),
                general.getPermissions());
        assertTrue(key.isValid());
        // Encoding must reproduce the input exactly, including the long length form in GENERAL.
        assertEquals(hex, key.toHexString());
    }

    @Test
    public void officeModeAddsTagSixteenAndRemovingSdkTagsDropsIt() throws BleException {
        DigitalKey key = new DigitalKey(TAG0 + TAG1 + TAG2);
        TagCodec.INSTANCE.addUnlockingModeTag(key, UnlockingMode.STANDARD_MODE);
        assertFalse(key.hasTag(new TagId(new byte[]{16})));

        // OFFICE_MODE adds tag 16 holding its code, 01, and tag 11 appears along with it.
        TagCodec.INSTANCE.addUnlockingModeTag(key, UnlockingMode.OFFICE_MODE);
        assertEquals("01", key.getTag(new TagId(new byte[]{16})).getDataHex());
        assertTrue(key.hasTag(new TagId(new byte[]{11})));

        // removeUnknownTags keeps only tags 0, 1 and 2, dropping both 16 and 11.
        TagCodec.INSTANCE.removeUnknownTags(key);
        assertEquals(new HashSet<>(Arrays.asList(new TagId(new byte[]{0}), new TagId(new byte[]{1}),
                new TagId(new byte[]{2}))), key.getTagIds());
    }

    @Test
    public void hexThatIsNotAKeyThrows402() {
        // One input lacks tag 1 and the other holds non-hex characters; both fail with 402.
        for (String hex : new String[]{TAG0 + TAG2, "C0010ZZ1"}) {
            try {
                new DigitalKey(hex);
                fail("no error for " + hex);
            } catch (BleException e) {
                assertEquals(402, e.getCode());
            }
        }
    }

    @Test
    public void tlvTagAndLengthFormsSurviveEncodeAndDecode() {
        byte[] shortValue = new byte[]{7};
        byte[] longValue = new byte[300];
        Arrays.fill(longValue, (byte) 1);
        TlvCodec codec = new TlvCodec();
        // Tag 5 with one byte, tag 31 with 300 bytes and tag 200 exercise different tag and length
        // encodings.
        byte[] encoded = codec.encodeAll(Arrays.asList(
                new Tlv(5, shortValue), new Tlv(31, longValue), new Tlv(200, shortValue)));

        // Tag 5 fits in one byte, C5, followed by length 01 and value 07.
        assertEquals("C50107", ByteUtilsKt.bytesToHex(Arrays.copyOf(encoded, 3)));
        // Tag 31 takes two bytes, DF 1F. 300 bytes need the long length form 82 01 2C, since
        // 0x012C is 300.
        assertEquals("DF1F82012C", ByteUtilsKt.bytesToHex(Arrays.copyOfRange(encoded, 3, 8)));
        List<Tlv> decoded = codec.decodeAll(encoded, 0, 0);
        assertEquals(3, decoded.size());
        assertEquals(5, decoded.get(0).getTag());
        assertEquals(31, decoded.get(1).getTag());
        assertArrayEquals(longValue, decoded.get(1).getValue());
        assertEquals(200, decoded.get(2).getTag());
        assertArrayEquals(shortValue, decoded.get(2).getValue());
    }

    @Test
    public void recordsWithTheSamePermissionsInAnotherOrderAreEqualAndHashAlike() {
        TagId id = new TagId(new byte[]{(byte) 200});
        FileRecord readWrite = new FileRecord(id, new byte[]{1}, Arrays.asList(
                FileRecord.Permission.READABLE, FileRecord.Permission.WRITABLE), false);
        FileRecord writeRead = new FileRecord(id, new byte[]{1}, Arrays.asList(
                FileRecord.Permission.WRITABLE, FileRecord.Permission.READABLE), false);

        // Equality and hash code treat the permission lists as unordered.
        assertEquals(readWrite, writeRead);
        assertEquals(readWrite.hashCode(), writeRead.hashCode());
    }
}
