/*
 * Null-tolerant equality: two nulls are equal, null never equals a non-null, otherwise
 * first.equals(second) decides.
 */
package com.mivorio.dev459376.app636508;

/**
 * Null-safe equality for fields that may be unset.
 */
public final class EqualityHelper {

    private EqualityHelper() {
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
