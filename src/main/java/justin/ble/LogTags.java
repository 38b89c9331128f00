/*
 * Builds log tags from class simple names, truncating names longer than maxLength minus
 * reservedLength characters and putting prefix in front.
 */
package justin.ble;

import kotlin.jvm.internal.Intrinsics;

public final class LogTags {
    public static final String forClass(Class<?> cls) {
        Intrinsics.checkNotNullParameter(cls, "cls");
        String simpleName = cls.getSimpleName();
        Intrinsics.checkNotNullExpressionValue(simpleName, "cls.simpleName");
        return truncate(simpleName);
    }

    public static final String truncate(String str) {
        Intrinsics.checkNotNullParameter(str, "str");
        String tag;
        // For example, a 30-character name exceeds 23, so only its first 22 characters are kept; a
        // name of 23 or fewer characters is kept whole.
        if (str.length() > maxLength - reservedLength) {
            String tagPrefix = prefix;
            String truncated = str.substring(0, maxLength - reservedLength - 1);
            Intrinsics.checkNotNullExpressionValue(truncated, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            tag = tagPrefix + truncated;
        } else {
            tag = prefix + str;
        }

        return tag;
    }

    private static final String prefix = "";
    private static final int reservedLength = 0;
    private static final int maxLength = 23;
    public static final LogTags instance = new LogTags();

    private LogTags() {
    }
}
