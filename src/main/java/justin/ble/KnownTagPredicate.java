/*
 * Kotlin function object that reports whether a tag's bytes equal any of TagCodec's known tag
 * codes. TagCodec.removeUnknownTags passes the single INSTANCE to removeAll, so the tags that
 * match are the ones dropped from a key.
 */
package justin.ble;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

// Matches tags that are in TagCodec's known tag list
final class KnownTagPredicate extends Lambda<Boolean> implements Function1<TagId, Boolean> {
    public static final KnownTagPredicate INSTANCE = new KnownTagPredicate();

    KnownTagPredicate() {
        super(1);
    }

    @Override
    public final Boolean invoke(TagId tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        List knownTags = TagCodec.getKnownTags();
        boolean known = false;
        // Returns false at once for an empty list. TagCodec builds the list with three entries, so
        // this path only matters if that list changes.
        if ((knownTags instanceof Collection) && knownTags.isEmpty()) {
            return false;
        }
        Iterator it = knownTags.iterator();
        while (it.hasNext()) {
            // Arrays.equals compares contents. Plain equals on byte arrays would compare identity,
            // so no tag would ever match.
            if (Arrays.equals((byte[]) it.next(), tag.getBytes())) {
                known = true;
                break;
            }
        }
        return known;
    }
}
