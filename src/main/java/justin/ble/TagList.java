/*
 * Parses a hex string with TagCodec into a mutable map from TagId to FileRecord, lets callers look
 * up and add records, and re-encodes the current map with TagCodec. isValid checks that two tags,
 * selected through OperationCodes, carry hex data, one of exactly 32 characters. Equality and
 * hashing use only the concrete class and the set of tag ids, never record contents.
 */
package justin.ble;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import errors.BleException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class TagList {
    private final Map<TagId, FileRecord> tags;
    private final byte blockLength;

    public TagList(String hexData) throws BleException {
        Intrinsics.checkNotNullParameter(hexData, "hexData");
        this.blockLength = 32;

        byte[] hexDataByte;
        try {
            // Malformed hex is reported as BleException 402; exceptions thrown by
            // TagCodec.parseTags are not caught here.
            hexDataByte = HexStringsKt.hexToBytes(hexData);
        } catch (IllegalArgumentException e) {
            throw new BleException(402);
        }

        // The parsed map is copied into a mutable map so that addTag can insert into it.
        this.tags = MapsKt.toMutableMap(TagCodec.parseTags(hexDataByte));
    }

    public String toHexString() {
        return TagCodec.encodeTags(this.tags);
    }

    public boolean hasTag(TagId tagId) {
        Intrinsics.checkNotNullParameter(tagId, "tagId");
        return this.tags.containsKey(tagId);
    }

    public FileRecord getTag(TagId tagId) {
        Intrinsics.checkNotNullParameter(tagId, "tagId");
        return this.tags.get(tagId);
    }

    public Set<TagId> getTagIds() {
        // The key set is a live view of the map, so ids added later by addTag appear in it.
        return this.tags.keySet();
    }

    public boolean isValid() {
        TagId pk = new TagId(OperationCodes.instance.getTwoCode());
        TagId kit = new TagId(OperationCodes.instance.getOneCode());
        // True only when the tag for getTwoCode has non-empty hex data of exactly blockLength (32)
        // characters and the tag for getOneCode is present with non-empty hex data of any length;
        // a missing tag or a failed check gives false.
        if (this.tags.containsKey(pk)) {
            FileRecord pkT = this.tags.get(pk);
            Intrinsics.checkNotNull(pkT);
            if (!TextUtils.isEmpty(pkT.getDataHex())) {
                if (HexStringsKt.isHexString(pkT.getDataHex())) {
                    if (pkT.getDataHex().length() == this.blockLength && this.tags.containsKey(kit)) {
                        FileRecord kitT = this.tags.get(kit);
                        Intrinsics.checkNotNull(kitT);
                        if (!TextUtils.isEmpty(kitT.getDataHex())) {
                            if (HexStringsKt.isHexString(kitT.getDataHex())) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The runtime classes must match exactly, so two different subclasses with the same ids
        // are never equal.
        if (other != null && Intrinsics.areEqual(this.getClass(), other.getClass())) {
            TagList that = (TagList) other;
            return Intrinsics.areEqual(this.tags.keySet(), that.tags.keySet());
        }
        return false;
    }

    public void addTag(FileRecord tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        // A record whose identifier already exists replaces the old one.
        this.tags.put(tag.getIdentifier(), tag);
    }

    @Override
    public int hashCode() {
        Iterable<TagId> tagIds = this.tags.keySet();
        ArrayList<Integer> hashes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tagIds, 10));
        for (TagId tagId : tagIds) {
            hashes.add(tagId.hashCode());
        }
        Iterator<Integer> iterator = hashes.iterator();
        // An empty tag list throws here rather than returning a hash.
        if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
        }
        int result = iterator.next();
        while (iterator.hasNext()) {
            // Hashes are folded in key-set iteration order as result * 17 + next, so ids hashing
            // to 2 and 3 give 2 * 17 + 3 = 37.
            result = result * 17 + iterator.next();
        }
        return result;
    }
}
