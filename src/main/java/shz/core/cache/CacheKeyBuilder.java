/*
 * Turns collections, arrays and string maps into cache-key text.
 */
package shz.core.cache;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import shz.core.Help;

/**
 * 缓存key生成
 */
public final class CacheKeyBuilder {
    private CacheKeyBuilder() {
        throw new IllegalStateException();
    }

    /**
     * 按元素顺序生成key
     */
    public static String generateKey(Collection<?> collection) {
        // Example: [1, "a"] gives "[1,a]"; elements pass through Help.toString, so nested arrays
        // show their contents.
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (Object element : collection) {
            joiner.add(Help.toString(element));
        }
        return joiner.toString();
    }

    public static String generateKey(Object[] array) {
        // Only object arrays fit here; a primitive array does not match Object[].
        return generateKey(Arrays.asList(array));
    }

    /**
     * 按keys的顺序追加name=value，keys为空时按名称排序追加所有条目
     */
    public static void generateKey(StringBuilder sb, Map<String, String> map, String... keys) {
        StringJoiner joiner = new StringJoiner(",");
        if (keys.length == 0) {
            // TreeMap sorts by name, so {name=a, age=1} gives "age=1,name=a" in any input order.
            new TreeMap<>(map).forEach((k, v) -> joiner.add(k + "=" + v));
        } else {
            for (String key : keys) {
                // A requested key that is absent from the map appends "key=null".
                joiner.add(key + "=" + map.get(key));
            }
        }
        sb.append(joiner);
    }
}
