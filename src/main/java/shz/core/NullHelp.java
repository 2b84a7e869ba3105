/*
 * Emptiness test across null, text, collections, maps and arrays.
 */
package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 空值判断
 */
public final class NullHelp {
    private NullHelp() {
        throw new IllegalStateException();
    }

    /**
     * null、空字符序列、空集合、空Map或长度为0的数组
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other non-null object counts as non-empty; Array.getLength also handles primitive
        // arrays, so new int[0] is empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}
