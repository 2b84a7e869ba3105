/*
 * Bounded cache that counts reads and writes per key in a side map. When a new key arrives while
 * the cache is full, it evicts the key with the lowest count. The LinkedHashMap keeps insertion
 * order, so ties go to the earliest key.
 */
package shz.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最不经常使用缓存，满时放入新key移除读写次数最少的条目，次数相同时移除最早放入的
 */
public final class LfuCache extends MapCache {
    private final int capacity;
    private final Map<String, Integer> counts = new HashMap<>();

    public LfuCache(int capacity, RefType refType) {
        super(new LinkedHashMap<>(capacity), refType);
        this.capacity = capacity;
    }

    @Override
    public synchronized Object get(String key) {
        // computeIfPresent leaves misses uncounted, so reading an absent key creates no count.
        counts.computeIfPresent(key, (k, count) -> count + 1);
        return super.get(key);
    }

    @Override
    public synchronized void put(String key, Object value) {
        // Rewriting an existing key does not evict; only a new key arriving at capacity does.
        if (!counts.containsKey(key) && counts.size() >= capacity) {
            String least = null;
            // map keeps insertion order, so the first key with the fewest uses is the oldest of them
            for (String k : map.keySet()) {
                if (least == null || counts.get(k) < counts.get(least)) {
                    least = k;
                }
            }
            map.remove(least);
            counts.remove(least);
        }
        // A new key starts at 1, and each rewrite adds 1.
        counts.merge(key, 1, Integer::sum);
        super.put(key, value);
    }
}
