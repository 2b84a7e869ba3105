/*
 * Bounded cache on an access-ordered LinkedHashMap: each get or put moves its key to the end, and
 * a put that exceeds capacity drops the first entry.
 */
package shz.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最近最少使用缓存，超出容量时移除最久未读写的条目
 */
public final class LruCache extends MapCache {

    public LruCache(int capacity, RefType refType) {
        super(new LinkedHashMap<>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                // containsKey in MapCache also calls map.get, so a presence check counts as a use
                // too.
                return size() > capacity;
            }
        }, refType);
    }
}
