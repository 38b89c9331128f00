/*
 * Compares two lists as sets, so order and duplicates are ignored: [a, a, b] and [b, a] count as
 * equal.
 */
package justin.ble;

import java.util.HashSet;
import java.util.List;

public final class CollectionUtils {
    public static final CollectionUtils INSTANCE = new CollectionUtils();

    private CollectionUtils() {
    }

    /**
     * Each list is copied into a HashSet and the sets are compared, so a null list throws
     * NullPointerException from the HashSet constructor.
     */
    public final <E> boolean haveSameElements(List<? extends E> list1, List<? extends E> list2) {
        return new HashSet<>(list1).equals(new HashSet<>(list2));
    }
}
