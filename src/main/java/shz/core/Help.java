/*
 * Text form of any value, with arrays spelled out by their contents.
 */
package shz.core;

import java.util.Arrays;

/**
 * 通用辅助
 */
public final class Help {
    private Help() {
        throw new IllegalStateException();
    }

    /**
     * 值的字符串形式，数组按其内容
     */
    public static String toString(Object obj) {
        if (obj != null && obj.getClass().isArray()) {
            // Wrapping the array in a one-element array lets deepToString handle primitive and
            // nested arrays alike; int[]{1, 2} gives "[[1, 2]]", which is trimmed to "[1, 2]".
            String s = Arrays.deepToString(new Object[]{obj});
            return s.substring(1, s.length() - 1);
        }
        return String.valueOf(obj);
    }
}
