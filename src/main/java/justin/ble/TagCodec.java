/*
 * Converts between a key's tag records and their TLV byte form. encodeTags sorts the records by
 * TagId and skips the known tags. It writes each enabled record as a plain TLV, and wraps every
 * other record, with its OR-ed permission byte, in a TLV under the three code. It then hex-encodes
 * the whole list. parseTags works the other way. It seeds the map with empty ten and eleven
 * records, keeps top-level zero, one and two tags as enabled records, and unwraps each three-code
 * TLV into a record with decoded permissions. It fails with error 402 when decoding fails or a
 * required tag is missing. removeUnknownTags and addUnlockingModeTag change a DigitalKey's tags in
 * place.
 */
package justin.ble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import params.UnlockingMode;
import errors.BleException;
import keys.DigitalKey;
import logging.Logger;
import logging.LoggerFactory;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class TagCodec {
    /**
     * The static methods call the private isKnownTag through this instance.
     */
    public static final TagCodec INSTANCE = new TagCodec();
    private static final Logger LOG = LoggerFactory.getLogger(TagCodec.class);
    // Tags managed by the SDK; they are skipped when encoding and parsing records.
    private static final List<byte[]> knownTags = CollectionsKt.listOf(
            OperationCodes.instance.getTenCode(),
            OperationCodes.instance.getElevenCode(),
            OperationCodes.instance.getSixteenCode()
    );

    private TagCodec() {
    }

    public static final String encodeTags(Map<TagId, FileRecord> records) {
        // A null map throws here, and the message names the parameter "key".
        Intrinsics.checkNotNullParameter(records, "key");
        TlvCodec tlvCodec = new TlvCodec();

        // sorted needs TagId to be Comparable. The output order then follows that ordering, not
        // the map's iteration order, so equal inputs encode to the same string.
        List<TagId> sortedKeys = CollectionsKt.sorted(new ArrayList(records.keySet()));
        List<Tlv> tlvList = new ArrayList<>();

        // Process each tag ID
        for (TagId tagId : sortedKeys) {
            FileRecord tagData = records.get(tagId);
            TagCodec tagCodec = INSTANCE;
            // The key was taken from the map's own key set, so the record is present unless the
            // map changed during the loop.
            Intrinsics.checkNotNull(tagData);
            // Known tags (ten, eleven and sixteen codes) are left out of the encoded string
            // entirely.
            if (!tagCodec.isKnownTag(tagData.getIdentifier().getBytes())) {
                Tlv tlv;
                // Create a TLV for the tag data
                if (tagData.isEnabled()) {
                    tlv = new Tlv(
                            ByteUtilsKt.bytesToLong(tagData.getIdentifier().getBytes()),
                            tagData.getRawData()
                    );
                } else {
                    Tlv tlv2 = new Tlv(
                            ByteUtilsKt.bytesToLong(tagData.getIdentifier().getBytes()),
                            tagData.getRawData()
                    );
                    // The disabled record is encoded as a standalone TLV first, so that it can be
                    // framed behind its permission byte.
                    byte[] encoded = tlvCodec.encodeAll(CollectionsKt.listOf(tlv2));
                    byte permissionBits = 0;
                    List<FileRecord.Permission> permissions = tagData.getPermissions();
                    // A record with a null permission list throws here and aborts the whole
                    // encoding.
                    Intrinsics.checkNotNull(permissions);
                    Iterator<FileRecord.Permission> it = permissions.iterator();
                    while (it.hasNext()) {
                        // OR-ing the permission values builds a bitmask. For example, permissions
                        // with values 1 and 4 give 5, and an empty list gives 0.
                        permissionBits = (byte) ((it.next().getValue())|permissionBits);
                    }
                    byte[] frame = FrameEncoder.encode(permissionBits, encoded);

                    // The wrapper uses the three code, which parseTags recognises and unwraps back
                    // into a record with these permissions.
                    tlv = new Tlv(
                            ByteUtilsKt.bytesToLong(OperationCodes.instance.getThreeCode()),
                            frame
                    );
                }
                tlvList.add(tlv);
            }
        }

        // Use the tlvCodec to encode the TLV list
        byte[] encodedData = tlvCodec.encodeAll(tlvList);
        // An empty records map gives the hex form of an empty TLV encoding.
        return ByteUtilsKt.bytesToHex(encodedData);
    }

    public static final List getKnownTags() {
        return knownTags;
    }

    public static final Map<TagId, FileRecord> parseTags(byte[] tagBytes) throws BleException {
        // ConcurrentHashMap rejects null keys and values, so every record put here must be
        // non-null.
        Map<TagId, FileRecord> parsedRecords = new ConcurrentHashMap<>();

        // Parse the tag bytes into TLV objects
        TlvCodec tlvCodec = new TlvCodec();
        List<Tlv> tlvList;
        try {
            Intrinsics.checkNotNull(tagBytes);
            // A null input fails the null check, and like any decoding exception it turns into
            // error 402.
            tlvList = tlvCodec.decodeAll(tagBytes, 0, 0);
        } catch (Exception e) {
            throw new BleException(402);
        }

        // create the two writable known tags and add them to the map
        List<FileRecord.Permission> permissions = new ArrayList<>();
        permissions.add(FileRecord.Permission.WRITABLE);
        permissions.add(FileRecord.Permission.WRITE_WITHOUT_SECURITY);
        TagId elevenTag = new TagId(OperationCodes.instance.getElevenCode());
        parsedRecords.put(elevenTag, new FileRecord(elevenTag, new byte[0], permissions,false));

        List<FileRecord.Permission> tenPermissions = new ArrayList<>();
        tenPermissions.add(FileRecord.Permission.WRITABLE);
        tenPermissions.add(FileRecord.Permission.WRITE_WITHOUT_SECURITY);
        TagId tenTag = new TagId(OperationCodes.instance.getTenCode());
        parsedRecords.put(tenTag, new FileRecord(tenTag, new byte[0], tenPermissions,false));

        // Process each TLV object
        for (int i = 0, size = tlvList.size(); i < size; i++) {
            Tlv tlv = tlvList.get(i);
            List<FileRecord.Permission> tmpPermissions = new ArrayList<>();

            // Convert the TLV tag to a TagId or byte array
            byte[] tagIdBytes = ByteUtilsKt.stripLeadingZeros(LongToBytes.toBytes(tlv.getTag()));
            TagCodec tagCodec = INSTANCE;

            // Known tags at the top level are dropped and their seeded entries stay unchanged.
            if (tagCodec.isKnownTag(tagIdBytes)) {
                continue;
            }
            FileRecord newFileRecord;
            TagId tagId;

            // Handle different types of tags
            if (Arrays.equals(tagIdBytes, OperationCodes.instance.getZeroCode())) {
                tagId = new TagId(OperationCodes.instance.getZeroCode());
                newFileRecord = new FileRecord(tagId, tlv.getValue(), tmpPermissions,true);
            } else if (Arrays.equals(tagIdBytes, OperationCodes.instance.getOneCode())) {
                tagId = new TagId(OperationCodes.instance.getOneCode());
                newFileRecord = new FileRecord(tagId, tlv.getValue(), tmpPermissions,true);
            } else if (Arrays.equals(tagIdBytes, OperationCodes.instance.getTwoCode())) {
                tagId = new TagId(OperationCodes.instance.getTwoCode());
                newFileRecord = new FileRecord(tagId, tlv.getValue(), tmpPermissions,true);
            } else if (Arrays.equals(tagIdBytes, OperationCodes.instance.getThreeCode())) {
                // The value holds a permissions byte followed by a single nested TLV.
                // Create a FileRecord from the nested TLV and add it to the parsedRecords map
                byte[] rawTagBytes = tlv.getValue();
                try {
                    // An empty wrapper value throws here. The outer catch only logs it, so the
                    // wrapper is skipped and the parse does not fail.
                    byte permissionsByte = rawTagBytes[0];

                    // A permission is added only when all of its bits are set in the byte. The
                    // cast keeps both sides of the comparison as signed bytes.
                    if ((byte) (FileRecord.Permission.WRITE_WITHOUT_SECURITY.getValue()&permissionsByte) == FileRecord.Permission.WRITE_WITHOUT_SECURITY.getValue()) {
                        tmpPermissions.add(FileRecord.Permission.WRITE_WITHOUT_SECURITY);
                    }
                    if ((byte) (FileRecord.Permission.READ_WITHOUT_SECURITY.getValue()&permissionsByte) == FileRecord.Permission.READ_WITHOUT_SECURITY.getValue()) {
                        tmpPermissions.add(FileRecord.Permission.READ_WITHOUT_SECURITY);
                    }
                    if ((byte) (FileRecord.Permission.WRITABLE.getValue()&permissionsByte) == FileRecord.Permission.WRITABLE.getValue()) {
                        tmpPermissions.add(FileRecord.Permission.WRITABLE);
                    }
                    if ((byte) (FileRecord.Permission.READABLE.getValue()&permissionsByte) == FileRecord.Permission.READABLE.getValue()) {
                        tmpPermissions.add(FileRecord.Permission.READABLE);
                    }
                    if ((byte) (FileRecord.Permission.REMOVE_IF_ABSENT.getValue()&permissionsByte) == FileRecord.Permission.REMOVE_IF_ABSENT.getValue()) {
                        tmpPermissions.add(FileRecord.Permission.REMOVE_IF_ABSENT);
                    }
                    if ((byte) (permissionsByte&FileRecord.Permission.OVERWRITE_IF_PRESENT.getValue()) == FileRecord.Permission.OVERWRITE_IF_PRESENT.getValue()) {
                        tmpPermissions.add(FileRecord.Permission.OVERWRITE_IF_PRESENT);
                    }

                    List<Tlv> payloadTlvList;
                    try {
                        // Decoding starts after the permission byte. The 402 thrown here is caught
                        // by the outer catch and only logged, so a bad nested TLV skips this
                        // wrapper instead of failing the parse.
                        payloadTlvList = tlvCodec.decodeAll(rawTagBytes, 1, 0);
                    } catch (Exception exp) {
                        throw new BleException(402);
                    }

                    // A wrapper with zero nested TLVs, or with two or more, is ignored.
                    if (payloadTlvList.size() != 1) {
                        continue;
                    }

                    Tlv payloadTlv = payloadTlvList.get(0);

                    tagId = new TagId(ByteUtilsKt.stripLeadingZeros(LongToBytes.toBytes(payloadTlv.getTag())));
                    // Known tags are skipped even when they are nested in a wrapper, so the seeded
                    // ten and eleven records are never replaced.
                    if (tagCodec.isKnownTag(ByteUtilsKt.stripLeadingZeros(LongToBytes.toBytes(payloadTlv.getTag())))) {
                        continue;
                    }

                    boolean tagExists = false;
                    Set<TagId> keys = parsedRecords.keySet();
                    // Linear scan relying on TagId equality, the same test containsKey would use.
                    if (!(keys instanceof Collection) || !keys.isEmpty()) {
                        for (TagId existKey : keys) {
                            if (Intrinsics.areEqual(existKey, tagId)) {
                                tagExists = true;
                                break;
                            }
                        }
                    }
                    // A wrapped record can never provide or replace a required tag or any earlier
                    // entry, so the first wrapper for a given tag wins.
                    if (Arrays.equals(tagId.getBytes(), OperationCodes.instance.getZeroCode())
                            || Arrays.equals(tagId.getBytes(), OperationCodes.instance.getOneCode())
                            || Arrays.equals(tagId.getBytes(), OperationCodes.instance.getTwoCode())
                            || tagExists) {
                        // required tags and tags already in the map are not overwritten
                        continue;
                    } else {
                        newFileRecord = new FileRecord(tagId, payloadTlv.getValue(), tmpPermissions, false);
                    }

                    // store the nested TLV as a FileRecord
                    parsedRecords.put(tagId, newFileRecord);

                } catch (Exception e) {
                    // The error is logged and parsing goes on with the next top-level TLV.
                    LOG.error("Error adding general purpose tags", e);
                }
                continue;
            } else {
                // other tags are only stored when nested in the permissions tag
                continue;
            }
            // Reached only from the zero, one and two branches. The other branches continue before
            // this point.
            parsedRecords.put(tagId, newFileRecord);
        }

        // The three required tags must be present
        if (!parsedRecords.containsKey(new TagId(OperationCodes.instance.getZeroCode()))
                || !parsedRecords.containsKey(new TagId(OperationCodes.instance.getOneCode()))
                || !parsedRecords.containsKey(new TagId(OperationCodes.instance.getTwoCode()))) {
            throw new BleException(402);
        }

        return parsedRecords;
    }

    // checks whether the tag is one of the SDK-managed known tags
    private boolean isKnownTag(byte[] tagId) {
        // Linear scan over the known codes, comparing by content.
        List<byte[]> tags = knownTags;
        if (!(tags instanceof Collection) || !tags.isEmpty()) {
            for (byte[] knownTag : tags) {
                if (Arrays.equals(knownTag, tagId)) {
                    return true;
                }
            }
        }
        return false;
    }

    // removes every tag of the digital key that is in the known tag list
    public final void removeUnknownTags(DigitalKey digitalKey) {
        Intrinsics.checkNotNullParameter(digitalKey, "digitalKey");
        // removeAll edits, in place, the list that getTagIds returns, dropping every id that
        // KnownTagPredicate matches.
        CollectionsKt.removeAll(digitalKey.getTagIds(), KnownTagPredicate.INSTANCE);
    }

    public final void addUnlockingModeTag(DigitalKey digitalKey, UnlockingMode unlockingModePreference) {
        Intrinsics.checkNotNullParameter(digitalKey, "digitalKey");
        Intrinsics.checkNotNullParameter(unlockingModePreference, "unlockingMode");
        // Only office mode adds a tag. Any other mode leaves the key unchanged.
        if (unlockingModePreference != UnlockingMode.OFFICE_MODE) {
            return;
        }

        List<FileRecord.Permission> permissions = new ArrayList<>();
        permissions.add(FileRecord.Permission.READABLE);

        TagId tagId = new TagId(OperationCodes.instance.getSixteenCode());

        // The sixteen-code record carries the one-byte mode code and is readable only. Sixteen is
        // a known tag, so encodeTags leaves it out of the encoded string.
        digitalKey.addTag(new FileRecord(
                tagId,
                new byte[]{unlockingModePreference.getCode()},
                permissions,
                false
        ));
    }
}
